/*
 * Exercises the finance page: the @Before method builds MainActivity, switches the bottom
 * navigation to the finance item, and waits until the transaction list exists. Tests add, edit and
 * delete transactions through the alert dialog opened by the add button or by a row, filled in by
 * save. They then poll until the rows and the balance, income and expense texts show the expected
 * amounts.
 */
package com.calvivex.log.ui.fragments;

import static com.calvivex.log.TestSupport.shownText;
import static com.calvivex.log.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.log.R;
import com.calvivex.log.TestSupport;
import com.calvivex.log.ui.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FinanceFragmentTest {
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void showLedger() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_finance);
        // The fragment's views appear only after the navigation change is processed, so their
        // presence is polled before list is read.
        waitFor(() -> main.findViewById(R.id.transaction_recycler_view) != null);
        list = main.findViewById(R.id.transaction_recycler_view);
    }

    @Rule
    public final TestRule freshDatabase = TestSupport.freshDatabase();

    private String shown(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Fills the open transaction dialog and saves it; returns the dialog. */
    private AlertDialog save(boolean income, String amount, String category) {
        // Works on whatever alert dialog is latest, so the caller must have opened the transaction
        // dialog first. The dialog is returned so callers can check validation state.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CompoundButton) dialog.findViewById(R.id.check_income)).setChecked(income);
        ((EditText) dialog.findViewById(R.id.edit_transaction_amount)).setText(amount);
        Spinner categories = dialog.findViewById(R.id.spinner_transaction_category);
        // Selects by shown text and does not stop at the first match. The assertion after the loop
        // fails if the category is missing from the spinner.
        for (int i = 0; i < categories.getCount(); i++) {
            if (categories.getItemAtPosition(i).toString().equals(category)) {
                categories.setSelection(i);
            }
        }
        assertEquals(category, categories.getSelectedItem().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void transactionsAreListedWithTheMonthsTotals() {
        main.findViewById(R.id.fab_add_transaction).performClick();
        save(false, "12.50", "餐饮");
        main.findViewById(R.id.fab_add_transaction).performClick();
        save(true, "100", "工资");
        // The balance is income minus expense: 100 − 12.50 = 87.50.
        waitFor(() -> list.getChildCount() == 2 && shown(R.id.text_balance).contains("87.50"));
        String rows = shownText(list);
        // Expenses are shown with a minus sign and income with a plus sign, both with two
        // decimals: 100 becomes +100.00.
        assertTrue(rows, rows.contains("-12.50") && rows.contains("+100.00") && rows.contains("餐饮"));
        assertTrue(shown(R.id.text_total_income).contains("100.00"));
        assertTrue(shown(R.id.text_total_expense).contains("12.50"));
        assertTrue(shown(R.id.text_expense).contains("餐饮 12.50"));

        // Edit the expense, found by its amount, to 20.
        int expenseRow = shownText(list.getChildAt(0)).contains("-12.50") ? 0 : 1;
        list.getChildAt(expenseRow).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // Opening a row must prefill the dialog with the stored amount.
        assertEquals("12.50", ((EditText) edit.findViewById(R.id.edit_transaction_amount)).getText().toString());
        save(false, "20", "餐饮");
        // After the edit, 100 − 20 = 80.00.
        waitFor(() -> shownText(list).contains("-20.00") && shown(R.id.text_balance).contains("80.00"));
        assertTrue(shown(R.id.text_total_expense).contains("20.00"));

        // Delete it after confirmation.
        list.getChildAt(expenseRow).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 1 && shown(R.id.text_balance).contains("100.00"));
    }

    @Test
    public void emptyAmountIsRefused() {
        main.findViewById(R.id.fab_add_transaction).performClick();
        // An empty amount must keep the dialog open with an error on the amount field.
        AlertDialog dialog = save(false, "", "交通");
        assertTrue(dialog.isShowing());
        assertEquals("请输入有效的金额",
                ((EditText) dialog.findViewById(R.id.edit_transaction_amount)).getError().toString());
        waitFor(() -> true);
        // No row may have been saved by the refused attempt.
        assertEquals(0, list.getChildCount());
    }
}
