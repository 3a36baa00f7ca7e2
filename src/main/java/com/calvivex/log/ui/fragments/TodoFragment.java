package com.calvivex.log.ui.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.log.R;
import com.calvivex.log.adapter.TodoAdapter;
import com.calvivex.log.model.Todo;
import com.calvivex.log.viewmodel.TodoViewModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 待办页面
 */
public class TodoFragment extends Fragment {

    private TodoViewModel viewModel;
    private TodoAdapter adapter;
    private TextView textNoTodos;
    /**
     * Formats deadlines as year-month-day for the button label.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_todo, container, false);
        textNoTodos = view.findViewById(R.id.text_no_todos);

        RecyclerView recyclerView = view.findViewById(R.id.todo_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Row click opens the edit dialog and the second callback asks before deleting, ignoring
        // its anchor view. The checkbox callback reads the viewModel field only when it fires, so
        // it depends on onViewCreated having already assigned it.
        adapter = new TodoAdapter(this::showTodoDialog, (todo, anchor) -> confirmDelete(todo),
                (todo, isChecked) -> viewModel.updateCompletedStatus(todo.getId(), isChecked));
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.fab_add_todo).setOnClickListener(v -> showTodoDialog(null));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = new ViewModelProvider(this).get(TodoViewModel.class);
        viewModel.getAllTodos().observe(getViewLifecycleOwner(), todos -> {
            adapter.submitList(todos);
            textNoTodos.setVisibility(todos.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * 新建（existing 为 null）或编辑待办
     */
    private void showTodoDialog(@Nullable Todo existing) {
        View view = getLayoutInflater().inflate(R.layout.dialog_add_todo, null);
        EditText editTitle = view.findViewById(R.id.edit_todo_title);
        EditText editDescription = view.findViewById(R.id.edit_todo_description);
        RadioGroup radioGroupPriority = view.findViewById(R.id.radio_group_priority);
        Button buttonDeadline = view.findViewById(R.id.button_todo_deadline);

        // A one-element array lets the picker lambda replace the deadline the save button reads
        // later.
        Date[] deadline = {existing == null ? null : existing.getDeadline()};
        if (existing != null) {
            editTitle.setText(existing.getTitle());
            editDescription.setText(existing.getDescription());
            // A stored "高" selects high and "低" selects low. Any other value, null included,
            // selects medium.
            radioGroupPriority.check("高".equals(existing.getPriority()) ? R.id.radio_high
                    : "低".equals(existing.getPriority()) ? R.id.radio_low : R.id.radio_medium);
        }
        showDeadline(buttonDeadline, deadline[0]);
        buttonDeadline.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            if (deadline[0] != null) {
                calendar.setTime(deadline[0]);
            }
            // The picker starts at the current deadline, or today. The chosen day keeps the
            // calendar's existing time of day.
            new DatePickerDialog(requireContext(), (picker, year, month, day) -> {
                calendar.set(year, month, day);
                deadline[0] = calendar.getTime();
                showDeadline(buttonDeadline, deadline[0]);
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        });

        // The positive button gets no listener here, because the default one would close the
        // dialog on any click.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(existing == null ? R.string.add_todo : R.string.edit)
                .setView(view)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
        // Set after show, so that a refused title keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String title = editTitle.getText().toString().trim();
            // An empty or blank-only title shows an error on the field and returns, leaving the
            // dialog open.
            if (title.isEmpty()) {
                editTitle.setError(getString(R.string.error_empty_title));
                return;
            }
            // A new object, so that the list sees the edited row as changed.
            Todo todo = new Todo();
            todo.setTitle(title);
            todo.setDescription(editDescription.getText().toString().trim());
            int checked = radioGroupPriority.getCheckedRadioButtonId();
            // An unchecked group returns -1, which like any other id maps to "中".
            todo.setPriority(checked == R.id.radio_high ? "高" : checked == R.id.radio_low ? "低" : "中");
            todo.setDeadline(deadline[0]);
            if (existing == null) {
                viewModel.insert(todo);
                Toast.makeText(getContext(), R.string.todo_saved, Toast.LENGTH_SHORT).show();
            } else {
                todo.setId(existing.getId());
                todo.setCompleted(existing.isCompleted());
                viewModel.update(todo);
                Toast.makeText(getContext(), R.string.todo_updated, Toast.LENGTH_SHORT).show();
            }
            // Closes only after the save path has run.
            dialog.dismiss();
        });
    }

    private void showDeadline(Button button, @Nullable Date deadline) {
        // Label, a full-width colon, then the date or the not-set text.
        button.setText(getString(R.string.todo_deadline) + "："
                + (deadline == null ? getString(R.string.not_set) : dateFormat.format(deadline)));
    }

    private void confirmDelete(Todo todo) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.confirm_delete)
                .setMessage(R.string.confirm_delete_message)
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    // The toast follows the delete call directly.
                    viewModel.delete(todo);
                    Toast.makeText(getContext(), R.string.todo_deleted, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
