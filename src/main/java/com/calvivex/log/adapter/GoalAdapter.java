/*
 * Lists goals with their title, description, total days and last check-in date, plus action
 * buttons. The adapter runs in one of two modes fixed at construction: an active list with
 * check-in and pause buttons, or a paused list with only an activate button. GoalDiffCallback
 * matches goals by id and compares the fields shown, with a null-aware date check. The static
 * holder receives the listener and the mode through bind() on every call. bind() also reattaches
 * the button click handlers to the goal currently being shown.
 */
package com.calvivex.log.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.log.R;
import com.calvivex.log.model.Goal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 目标适配器，用于显示目标列表
 */
public class GoalAdapter extends ListAdapter<Goal, GoalAdapter.GoalViewHolder> {

    private final GoalListener listener;
    /**
     * Fixed for the adapter's lifetime, so showing both active and paused goals takes two adapter
     * instances.
     */
    private final boolean isActiveList;
    
    /**
     * 目标操作监听器
     */
    public interface GoalListener {
        void onCheckInClicked(Goal goal);
        void onToggleStatusClicked(Goal goal);
        void onMenuClicked(Goal goal, View view);
    }
    
    public GoalAdapter(GoalListener listener, boolean isActiveList) {
        super(new GoalDiffCallback());
        this.listener = listener;
        this.isActiveList = isActiveList;
    }

    @NonNull
    @Override
    public GoalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_goal, parent, false);
        return new GoalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GoalViewHolder holder, int position) {
        Goal goal = getItem(position);
        holder.bind(goal, listener, isActiveList);
    }
    
    /**
     * 用于DiffUtil的回调类
     */
    static class GoalDiffCallback extends DiffUtil.ItemCallback<Goal> {
        @Override
        public boolean areItemsTheSame(@NonNull Goal oldItem, @NonNull Goal newItem) {
            return oldItem.getId() == newItem.getId();
        }

        @Override
        public boolean areContentsTheSame(@NonNull Goal oldItem, @NonNull Goal newItem) {
            // Equal only when title, description, total days, the active flag and the last
            // check-in date all match.
            return oldItem.getTitle().equals(newItem.getTitle()) &&
                   oldItem.getDescription().equals(newItem.getDescription()) &&
                   oldItem.getTotalDays() == newItem.getTotalDays() &&
                   oldItem.isActive() == newItem.isActive() &&
                   areLastCheckInDatesEqual(oldItem.getLastCheckInDate(), newItem.getLastCheckInDate());
        }

        /**
         * The same null pattern as elsewhere: two nulls are equal, one null differs, and otherwise
         * Date.equals compares the millisecond times.
         */
        private boolean areLastCheckInDatesEqual(Date date1, Date date2) {
            if (date1 == null && date2 == null) {
                return true;
            }
            if (date1 == null || date2 == null) {
                return false;
            }
            return date1.equals(date2);
        }
    }
    
    /**
     * 目标项视图持有者
     */
    static class GoalViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;
        private final TextView descriptionText;
        private final TextView daysCountText;
        private final TextView lastCheckInText;
        private final Button checkInButton;
        private final Button toggleStatusButton;
        private final ImageButton menuButton;

        public GoalViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.text_goal_title);
            descriptionText = itemView.findViewById(R.id.text_goal_description);
            daysCountText = itemView.findViewById(R.id.text_days_count);
            lastCheckInText = itemView.findViewById(R.id.text_last_checkin);
            checkInButton = itemView.findViewById(R.id.button_checkin);
            toggleStatusButton = itemView.findViewById(R.id.button_toggle_status);
            menuButton = itemView.findViewById(R.id.button_menu);
        }

        public void bind(Goal goal, GoalListener listener, boolean isActiveList) {
            Context context = itemView.getContext();
            
            // 设置目标基本信息
            titleText.setText(goal.getTitle());
            descriptionText.setText(goal.getDescription());
            // The total is shown as a bare number; any label comes from the layout.
            daysCountText.setText(String.valueOf(goal.getTotalDays()));
            
            // 设置最后打卡时间
            if (goal.getLastCheckInDate() != null) {
                // 使用SimpleDateFormat格式化日期
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                // The last_check_in string is prefixed to the date formatted as yyyy-MM-dd in the
                // default locale. A new formatter is built on each bind, so none is shared between
                // rows.
                String lastCheckIn = context.getString(R.string.last_check_in) + 
                        sdf.format(goal.getLastCheckInDate());
                lastCheckInText.setText(lastCheckIn);
            } else {
                // With no check-in date, the same label is followed by the not_set string.
                lastCheckInText.setText(context.getString(R.string.last_check_in) + 
                        context.getString(R.string.not_set));
            }
            
            // 根据目标状态设置按钮
            if (isActiveList) {
                // 进行中列表
                checkInButton.setVisibility(View.VISIBLE);
                // In active mode the toggle button always reads as pause, and only the check-in
                // button's state depends on the goal.
                toggleStatusButton.setVisibility(View.VISIBLE);
                toggleStatusButton.setText(R.string.pause_goal);
                
                // 检查是否已打卡
                if (goal.isCheckedInToday()) {
                    checkInButton.setText(R.string.checked_in_today);
                    // A disabled button ignores taps, so the same day's check-in cannot be
                    // triggered again from this row.
                    checkInButton.setEnabled(false);
                } else {
                    checkInButton.setText(R.string.check_in);
                    checkInButton.setEnabled(true);
                }
            } else {
                // 暂停列表
                checkInButton.setVisibility(View.GONE);
                // GONE hides check-in without leaving a gap. Its click handler is still set below
                // but cannot be reached while the button is hidden.
                toggleStatusButton.setVisibility(View.VISIBLE);
                toggleStatusButton.setText(R.string.activate_goal);
            }
            
            // 设置按钮点击事件
            checkInButton.setOnClickListener(v -> listener.onCheckInClicked(goal));
            toggleStatusButton.setOnClickListener(v -> listener.onToggleStatusClicked(goal));
            menuButton.setOnClickListener(v -> listener.onMenuClicked(goal, v));
        }
    }
}
