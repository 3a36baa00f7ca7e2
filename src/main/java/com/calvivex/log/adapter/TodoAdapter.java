package com.calvivex.log.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.log.R;
import com.calvivex.log.model.Todo;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TodoAdapter extends ListAdapter<Todo, TodoAdapter.TodoViewHolder> {

    private final OnTodoClickListener listener;
    private final OnTodoLongClickListener longClickListener;
    private final OnTodoCheckChangeListener checkChangeListener;
    /**
     * One formatter per adapter renders deadlines as a four-digit year, two-digit month and
     * two-digit day joined by hyphens, in the device's default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * Rows are matched by id. A matched row is redrawn only when title, description, completion,
     * priority or deadline differs. equals is called on the old item's title, description and
     * priority, so those must be non-null. The deadline test treats two nulls as equal and one
     * null as different.
     */
    private static final DiffUtil.ItemCallback<Todo> DIFF_CALLBACK = new DiffUtil.ItemCallback<Todo>() {
        @Override
        public boolean areItemsTheSame(@NonNull Todo oldItem, @NonNull Todo newItem) {
            // 当待办事项的ID相同时，视为同一项目
            return oldItem.getId() == newItem.getId();
        }

        @Override
        public boolean areContentsTheSame(@NonNull Todo oldItem, @NonNull Todo newItem) {
            // 当所有属性都相同时，内容相同，不需要更新UI
            return oldItem.getTitle().equals(newItem.getTitle()) &&
                    oldItem.getDescription().equals(newItem.getDescription()) &&
                    oldItem.isCompleted() == newItem.isCompleted() &&
                    oldItem.getPriority().equals(newItem.getPriority()) &&
                    ((oldItem.getDeadline() == null && newItem.getDeadline() == null) ||
                            (oldItem.getDeadline() != null && newItem.getDeadline() != null &&
                                    oldItem.getDeadline().equals(newItem.getDeadline())));
        }
    };

    /**
     * Any of the three listeners may be null; every handler checks for null before calling it.
     */
    public TodoAdapter(OnTodoClickListener listener,
                       OnTodoLongClickListener longClickListener,
                       OnTodoCheckChangeListener checkChangeListener) {
        super(DIFF_CALLBACK);
        this.listener = listener;
        this.longClickListener = longClickListener;
        this.checkChangeListener = checkChangeListener;
    }

    @NonNull
    @Override
    public TodoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params are resolved.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_todo, parent, false);
        return new TodoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TodoViewHolder holder, int position) {
        // ListAdapter使用getItem(position)代替直接访问列表
        holder.bind(getItem(position));
    }

    /**
     * Non-static so its handlers can call the adapter's getItem and reach its listeners.
     */
    class TodoViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox checkboxTodo;
        private final TextView textTitle;
        private final TextView textDescription;
        private final TextView textDeadline;
        private final ImageView imagePriority;
        private final ImageView imageMenu;

        public TodoViewHolder(@NonNull View itemView) {
            super(itemView);
            checkboxTodo = itemView.findViewById(R.id.checkbox_todo);
            textTitle = itemView.findViewById(R.id.text_todo_title);
            textDescription = itemView.findViewById(R.id.text_todo_description);
            textDeadline = itemView.findViewById(R.id.text_todo_deadline);
            imagePriority = itemView.findViewById(R.id.image_todo_priority);
            imageMenu = itemView.findViewById(R.id.image_todo_menu);

            // 设置点击事件
            itemView.setOnClickListener(v -> {
                // getAdapterPosition is NO_POSITION while the row is being removed or the list is
                // not yet laid out; skipping then keeps getItem from reading an invalid index.
                int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onTodoClick(getItem(position));
                }
            });

            // Returns true only when a long-click listener handled the event, which consumes it.
            // Otherwise it returns false and the event is left unconsumed.
            itemView.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                if (longClickListener != null && position != RecyclerView.NO_POSITION) {
                    longClickListener.onTodoLongClick(getItem(position), itemView);
                    return true;
                }
                return false;
            });

            // 设置完成状态复选框
            checkboxTodo.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int position = getAdapterPosition();
                if (checkChangeListener != null && position != RecyclerView.NO_POSITION && buttonView.isPressed()) {
                    checkChangeListener.onTodoCheckChanged(getItem(position), isChecked);
                }
            });
        }

        public void bind(Todo todo) {
            Context context = itemView.getContext();

            // 设置标题
            textTitle.setText(todo.getTitle());

            // 设置描述
            textDescription.setText(todo.getDescription());

            // 设置完成状态
            // 先解绑监听器，防止之前绑定的监听器被触发
            checkboxTodo.setOnCheckedChangeListener(null);
            checkboxTodo.setChecked(todo.isCompleted());

            // 重新绑定监听器
            checkboxTodo.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int position = getAdapterPosition();
                if (checkChangeListener != null && position != RecyclerView.NO_POSITION && buttonView.isPressed()) {
                    checkChangeListener.onTodoCheckChanged(getItem(position), isChecked);
                }
            });

            // 设置截止日期
            if (todo.getDeadline() != null) {
                textDeadline.setVisibility(View.VISIBLE);
                textDeadline.setText(dateFormat.format(todo.getDeadline()));
            } else {
                // GONE rather than INVISIBLE, so a row without a deadline takes no space for it;
                // recycled rows need the explicit VISIBLE above to reappear.
                textDeadline.setVisibility(View.GONE);
            }

            // 设置优先级图标
            int priorityIconResId;

            // The three priority labels select the high, medium and low icons; any other label
            // falls through to the low icon. A null priority would throw, because switch on a
            // String dereferences it.
            switch (todo.getPriority()) {
                case "高":
                    priorityIconResId = R.drawable.ic_priority_high;
                    break;
                case "中":
                    priorityIconResId = R.drawable.ic_priority_medium;
                    break;
                case "低":
                default:
                    priorityIconResId = R.drawable.ic_priority_low;
                    break;
            }

            imagePriority.setImageResource(priorityIconResId);
            imagePriority.setColorFilter(null); // 直接使用资源中定义的颜色

            // 设置已完成项目的视觉效果 - 使用透明度
            if (todo.isCompleted()) {
                textTitle.setAlpha(0.5f);
                textDescription.setAlpha(0.5f);
                textDeadline.setAlpha(0.5f);
            } else {
                textTitle.setAlpha(1.0f);
                textDescription.setAlpha(1.0f);
                textDeadline.setAlpha(1.0f);
            }
        }
    }

    /**
     * Receives the tapped item.
     */
    public interface OnTodoClickListener {
        void onTodoClick(Todo todo);
    }

    /**
     * Receives the item and the row view, e.g. to anchor a popup menu.
     */
    public interface OnTodoLongClickListener {
        void onTodoLongClick(Todo todo, View view);
    }

    /**
     * Receives the item and the new checked state, only for user taps.
     */
    public interface OnTodoCheckChangeListener {
        void onTodoCheckChanged(Todo todo, boolean isChecked);
    }
}
