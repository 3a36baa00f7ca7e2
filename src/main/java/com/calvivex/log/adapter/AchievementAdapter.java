/*
 * Displays achievements in a RecyclerView, each row showing a name, a description, progress as
 * text and as a bar, an icon, and styling that depends on whether the achievement is unlocked.
 * Lists are submitted through ListAdapter, and DIFF_CALLBACK matches rows by id and decides
 * whether a matched row needs rebinding. Each AchievementViewHolder looks up its child views once.
 * Its bind() then sets every styled property on each call, so a recycled row never keeps the
 * previous achievement's colors, icon or alpha. Row taps reach the listener with the item at the
 * holder's current adapter position.
 */
package com.calvivex.log.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.log.R;
import com.calvivex.log.model.Achievement;
import com.google.android.material.card.MaterialCardView;

/**
 * 成就适配器
 * 用于显示成就列表
 */
public class AchievementAdapter extends ListAdapter<Achievement, AchievementAdapter.AchievementViewHolder> {

    private static final DiffUtil.ItemCallback<Achievement> DIFF_CALLBACK = new DiffUtil.ItemCallback<Achievement>() {
        @Override
        public boolean areItemsTheSame(@NonNull Achievement oldItem, @NonNull Achievement newItem) {
            return oldItem.getId() == newItem.getId();
        }

        @Override
        public boolean areContentsTheSame(@NonNull Achievement oldItem, @NonNull Achievement newItem) {
            // Contents count as equal only when all five compared fields match. A false result
            // makes the adapter rebind the matched row in place, while areItemsTheSame alone
            // decides whether two items are the same row.
            return oldItem.getName().equals(newItem.getName()) &&
                    oldItem.getDescription().equals(newItem.getDescription()) &&
                    oldItem.isUnlocked() == newItem.isUnlocked() &&
                    oldItem.getProgress() == newItem.getProgress() &&
                    oldItem.getMaxProgress() == newItem.getMaxProgress();
        }
    };

    /**
     * The listener may be null, and the click handler checks for that before calling it.
     */
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(Achievement achievement);
    }

    public AchievementAdapter(OnItemClickListener listener) {
        super(DIFF_CALLBACK);
        this.listener = listener;
    }

    @NonNull
    @Override
    public AchievementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing the parent
        // still lets the layout parameters from the XML take effect.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_achievement, parent, false);
        return new AchievementViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AchievementViewHolder holder, int position) {
        Achievement achievement = getItem(position);
        holder.bind(achievement);
    }

    class AchievementViewHolder extends RecyclerView.ViewHolder {
        private final TextView textName;
        private final TextView textDescription;
        private final TextView textProgress;
        private final ProgressBar progressBar;
        private final ImageView imageIcon;
        private final View cardBackground;

        public AchievementViewHolder(@NonNull View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.text_achievement_name);
            textDescription = itemView.findViewById(R.id.text_achievement_description);
            textProgress = itemView.findViewById(R.id.text_achievement_progress);
            progressBar = itemView.findViewById(R.id.progress_bar);
            imageIcon = itemView.findViewById(R.id.image_achievement);
            // The root item view doubles as the card, so the background color in bind() is applied
            // only when the layout's root is a MaterialCardView.
            cardBackground = itemView;

            itemView.setOnClickListener(v -> {
                // The position is read at click time rather than captured in bind(), so it follows
                // moves caused by list diffs. It is NO_POSITION while the row is being removed or
                // has not been laid out, and such clicks are dropped.
                int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(getItem(position));
                }
            });
        }

        public void bind(Achievement achievement) {
            textName.setText(achievement.getName());
            textDescription.setText(achievement.getDescription());
            
            // 设置进度
            int progress = achievement.getProgress();
            int maxProgress = achievement.getMaxProgress();
            // For example, progress 3 with max 10 gives the text "3 / 10". The bar's max is set
            // before its progress because ProgressBar clamps progress to the current max. If the
            // previous row had max 5, setting progress 8 first would clamp it to 5.
            String progressText = progress + " / " + maxProgress;
            textProgress.setText(progressText);
            progressBar.setMax(maxProgress);
            progressBar.setProgress(progress);
            

            
            // 根据解锁状态设置不同的样式
            Context context = itemView.getContext();
            // Both branches set the name color and the card color, because a reused holder would
            // otherwise keep the style of the last achievement bound to it.
            if (achievement.isUnlocked()) {
                // 解锁后显示彩色
                textName.setTextColor(ContextCompat.getColor(context, R.color.primary));
                
                // 设置卡片背景色
                if (cardBackground instanceof MaterialCardView) {
                    ((MaterialCardView) cardBackground)
                        .setCardBackgroundColor(ContextCompat.getColor(context, R.color.achievement_unlocked));
                }
            } else {
                // 未解锁显示灰色
                textName.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
                
                // 设置卡片背景色
                if (cardBackground instanceof MaterialCardView) {
                    ((MaterialCardView) cardBackground)
                        .setCardBackgroundColor(ContextCompat.getColor(context, R.color.achievement_locked));
                }
            }
            
            // 设置成就图标
            setAchievementIcon(achievement);
        }
        
        /**
         * 设置成就图标
         * @param achievement 成就对象
         */
        private void setAchievementIcon(Achievement achievement) {
            Context context = itemView.getContext();
            String iconPath = achievement.getIconPath();
            
            // A null or empty path skips the lookup and shows the placeholder.
            if (iconPath != null && !iconPath.isEmpty()) {
                // 尝试获取资源ID
                int resourceId = context.getResources().getIdentifier(
                    iconPath, 
                    "drawable", 
                    context.getPackageName()
                );
                
                // getIdentifier treats iconPath as a bare drawable resource name in this app's
                // package, not as a file path. It returns 0 when no such drawable exists, which
                // sends this branch to the placeholder.
                if (resourceId != 0) {
                    // 成功获取到资源ID，加载图标
                    imageIcon.setImageResource(resourceId);
                } else {
                    // 无法获取资源ID，使用默认图标
                    imageIcon.setImageResource(R.drawable.ic_image_placeholder);
                }
            } else {
                // 没有图标路径，使用默认图标
                imageIcon.setImageResource(R.drawable.ic_image_placeholder);
            }
            
            // 未解锁的成就图标显示为半透明
            if (!achievement.isUnlocked()) {
                // Alpha is set in both branches so that a recycled row showing an unlocked
                // achievement is not left dimmed from an earlier locked one.
                imageIcon.setAlpha(0.5f);
            } else {
                imageIcon.setAlpha(1.0f);
            }
        }
    }
}
