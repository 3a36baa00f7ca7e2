/*
 * Shows goals in one RecyclerView that swaps between two adapters as the user switches tabs. The
 * view model's two LiveData lists fill the adapters and record their sizes, and those sizes decide
 * whether the empty text shows for the selected tab. Item callbacks for check-in, status toggle
 * and the overflow menu go to the view model, most of them with a copy of the goal. One dialog
 * both creates and edits goals and has a date picker. onCreateView must run before onViewCreated,
 * because the observers use the adapters and the tab layout it sets up.
 */
package com.calvivex.log.ui.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.log.R;
import com.calvivex.log.adapter.GoalAdapter;
import com.calvivex.log.model.Goal;
import com.calvivex.log.viewmodel.GoalViewModel;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 目标页面：进行中与已暂停两个标签，各用一个 GoalAdapter
 */
public class GoalFragment extends Fragment implements GoalAdapter.GoalListener {

    private GoalViewModel viewModel;
    private GoalAdapter activeAdapter;
    private GoalAdapter completedAdapter;
    private RecyclerView recyclerView;
    private TextView textEmpty;
    private TabLayout tabLayout;
    /**
     * Latest list sizes from the observers, kept so showEmptyText can decide for either tab
     * without asking the adapters.
     */
    private int activeCount;
    private int completedCount;
    /**
     * Formats the target date as year-month-day for the dialog label.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_goal, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        textEmpty = view.findViewById(R.id.text_empty);
        tabLayout = view.findViewById(R.id.tab_layout);

        // Both adapters report their clicks back to this fragment; only the boolean argument tells
        // them apart.
        activeAdapter = new GoalAdapter(this, true);
        completedAdapter = new GoalAdapter(this, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The active adapter goes first to match tab 0, which TabLayout selects on its own when
        // the first tab is added.
        recyclerView.setAdapter(activeAdapter);

        tabLayout.addTab(tabLayout.newTab().setText(R.string.active_goals));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.completed_goals));
        // The listener is registered after both tabs exist, so the automatic selection of the
        // first tab fires no callback; the adapter set above covers that case.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each adapter keeps its own submitted list, so switching tabs only swaps the
                // adapter. The empty text is then worked out again because the two counts differ.
                recyclerView.setAdapter(tab.getPosition() == 0 ? activeAdapter : completedAdapter);
                showEmptyText();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Null tells the dialog to create a new goal.
        view.findViewById(R.id.fab_add_goal).setOnClickListener(v -> showGoalDialog(null));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observers are tied to the view lifecycle, so they are removed when the view is destroyed
        // and added again when a new view is built.
        viewModel = new ViewModelProvider(this).get(GoalViewModel.class);
        viewModel.getActiveGoals().observe(getViewLifecycleOwner(), goals -> {
            activeAdapter.submitList(goals);
            // The count is stored before showEmptyText reads it. An update to the hidden tab's
            // list can leave the text unchanged: with 3 active goals shown, an empty completed
            // list still leaves the text hidden.
            activeCount = goals.size();
            showEmptyText();
        });
        viewModel.getCompletedGoals().observe(getViewLifecycleOwner(), goals -> {
            completedAdapter.submitList(goals);
            completedCount = goals.size();
            showEmptyText();
        });
        // Errors and newly earned achievements appear only as toasts; the achievement name is
        // appended to a fixed prefix.
        viewModel.getErrorMessage().observe(getViewLifecycleOwner(),
                message -> Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show());
        viewModel.getNewAchievement().observe(getViewLifecycleOwner(), achievement ->
                Toast.makeText(getContext(), "获得成就：" + achievement.getName(), Toast.LENGTH_LONG).show());
    }

    private void showEmptyText() {
        // Position 0 uses the active count. Any other value, including -1 when no tab is selected,
        // uses the completed count.
        int count = tabLayout.getSelectedTabPosition() == 0 ? activeCount : completedCount;
        textEmpty.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    // The view model changes the goal it is given before saving it, so it gets a copy: the list
    // then sees the saved row as changed and binds it again.
    @Override
    public void onCheckInClicked(Goal goal) {
        viewModel.checkInGoal(copyOf(goal));
    }

    @Override
    public void onToggleStatusClicked(Goal goal) {
        // Passes a copy, the same way check-in does.
        viewModel.toggleGoalStatus(copyOf(goal));
    }

    @Override
    public void onMenuClicked(Goal goal, View view) {
        // The popup is anchored to the view the adapter passed in, normally the row's menu button.
        PopupMenu popupMenu = new PopupMenu(requireContext(), view);
        popupMenu.inflate(R.menu.menu_goal_item);
        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_edit_goal) {
                showGoalDialog(goal);
                return true;
            } else if (item.getItemId() == R.id.action_delete_goal) {
                // Deletion runs only from the confirm button, and the view model gets the original
                // goal, not a copy.
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.delete_goal)
                        .setMessage(R.string.confirm_delete_message)
                        .setPositiveButton(R.string.delete, (dialog, which) -> viewModel.deleteGoal(goal))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return true;
            }
            // Returning false leaves menu items other than these two unhandled.
            return false;
        });
        popupMenu.show();
    }

    /**
     * 新建（existing 为 null）或编辑目标
     */
    private void showGoalDialog(@Nullable Goal existing) {
        View view = getLayoutInflater().inflate(R.layout.dialog_add_goal, null);
        EditText editTitle = view.findViewById(R.id.edit_goal_title);
        EditText editDescription = view.findViewById(R.id.edit_goal_description);
        TextView textTargetDate = view.findViewById(R.id.text_target_date);

        // A one-element array lets the picker and save lambdas replace the date, since a captured
        // local cannot be reassigned.
        Date[] targetDate = {existing == null ? null : existing.getTargetDate()};
        if (existing != null) {
            editTitle.setText(existing.getTitle());
            editDescription.setText(existing.getDescription());
        }
        showTargetDate(textTargetDate, targetDate[0]);
        textTargetDate.setOnClickListener(v -> {
            // The picker opens on the chosen date, or on today when none is set yet.
            Calendar calendar = Calendar.getInstance();
            if (targetDate[0] != null) {
                calendar.setTime(targetDate[0]);
            }
            new DatePickerDialog(requireContext(), (picker, year, month, day) -> {
                // The month is zero-based in both DatePicker and Calendar, so it passes straight
                // through. The time-of-day fields remain those of the earlier date, or of the
                // moment the picker opened.
                calendar.set(year, month, day);
                targetDate[0] = calendar.getTime();
                showTargetDate(textTargetDate, targetDate[0]);
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        });

        new AlertDialog.Builder(getContext())
                .setTitle(existing == null ? R.string.add_new_goal : R.string.edit_goal)
                .setView(view)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    String title = editTitle.getText().toString().trim();
                    String description = editDescription.getText().toString().trim();
                    // A new goal goes to addGoal as separate fields. An edit changes a copy, so
                    // the goal held by the list stays as it was until new data arrives. Cancel
                    // drops the picked date.
                    if (existing == null) {
                        viewModel.addGoal(title, description, targetDate[0]);
                    } else {
                        Goal goal = copyOf(existing);
                        goal.setTitle(title);
                        goal.setDescription(description);
                        goal.setTargetDate(targetDate[0]);
                        viewModel.updateGoal(goal);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Label resource followed directly by either the formatted date or the not-set text.
     */
    private void showTargetDate(TextView textView, @Nullable Date date) {
        textView.setText(getString(R.string.target_completion_date)
                + (date == null ? getString(R.string.not_set) : dateFormat.format(date)));
    }

    /**
     * Builds through the constructor, then carries over id, target date, total days, last
     * check-in, completed flag and completed date. A Goal field not named here keeps the value the
     * constructor gives it.
     */
    private static Goal copyOf(Goal goal) {
        Goal copy = new Goal(goal.getTitle(), goal.getDescription(), goal.getCreatedDate());
        copy.setId(goal.getId());
        copy.setTargetDate(goal.getTargetDate());
        copy.setTotalDays(goal.getTotalDays());
        copy.setLastCheckInDate(goal.getLastCheckInDate());
        copy.setCompleted(goal.isCompleted());
        copy.setCompletedDate(goal.getCompletedDate());
        return copy;
    }
}
