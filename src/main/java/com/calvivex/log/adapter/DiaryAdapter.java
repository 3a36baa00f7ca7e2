/*
 * Shows diary entries in a RecyclerView, each row with a title, content, date, mood and weather
 * chips, and a horizontal strip of media previews. Entries are matched by id, and their displayed
 * text and media paths are compared. Each DiaryViewHolder owns its own nested MediaAdapter, which
 * bind() refills with at most one image and one video, together with the diary they belong to.
 * Taps, long presses, the more button and media taps go to the three listeners given to the
 * constructor, and each event resolves its item from the adapter position at the time it fires.
 * Previews load through Glide from a readable local file. Otherwise an image falls back to its
 * path parsed as a URI, and a video falls back to a built-in play icon.
 */
package com.calvivex.log.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvivex.log.R;
import com.calvivex.log.model.Diary;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 日记适配器
 * 用于显示日记列表
 */
public class DiaryAdapter extends ListAdapter<Diary, DiaryAdapter.DiaryViewHolder> {

    private static final DiffUtil.ItemCallback<Diary> DIFF_CALLBACK = new DiffUtil.ItemCallback<Diary>() {
        @Override
        public boolean areItemsTheSame(@NonNull Diary oldItem, @NonNull Diary newItem) {
            return oldItem.getId() == newItem.getId();
        }

        @Override
        public boolean areContentsTheSame(@NonNull Diary oldItem, @NonNull Diary newItem) {
            // Five text fields are compared with equals. The two media paths go through a
            // null-aware check, because an entry may have no image or no video.
            return oldItem.getTitle().equals(newItem.getTitle()) &&
                    oldItem.getContent().equals(newItem.getContent()) &&
                    oldItem.getDateString().equals(newItem.getDateString()) &&
                    oldItem.getMood().equals(newItem.getMood()) &&
                    oldItem.getWeather().equals(newItem.getWeather()) &&
                    areMediaPathsEqual(oldItem.getImagePath(), newItem.getImagePath()) &&
                    areMediaPathsEqual(oldItem.getVideoPath(), newItem.getVideoPath());
        }
        
        // Two nulls count as equal, and exactly one null counts as different; otherwise
        // String.equals decides. For example, null against "a" is false, while null against null
        // is true.
        private boolean areMediaPathsEqual(String path1, String path2) {
            if (path1 == null && path2 == null) {
                return true;
            }
            if (path1 == null || path2 == null) {
                return false;
            }
            return path1.equals(path2);
        }
    };

    private final OnItemClickListener listener;
    private final OnItemLongClickListener longClickListener;
    private final OnMediaClickListener mediaClickListener;
    private final SimpleDateFormat dateFormat;

    public interface OnItemClickListener {
        void onItemClick(Diary diary);
    }

    public interface OnItemLongClickListener {
        /**
         * anchorView is the view the gesture came from: the whole row for a long press, or the
         * more button when that is tapped.
         */
        void onItemLongClick(Diary diary, View anchorView);
    }
    
    public interface OnMediaClickListener {
        void onImageClick(Diary diary, String imagePath);
        void onVideoClick(Diary diary, String videoPath);
    }

    /**
     * Any of the three listeners may be null, and every handler checks before calling.
     */
    public DiaryAdapter(OnItemClickListener listener, OnItemLongClickListener longClickListener, OnMediaClickListener mediaClickListener) {
        super(DIFF_CALLBACK);
        this.listener = listener;
        this.longClickListener = longClickListener;
        this.mediaClickListener = mediaClickListener;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    }

    @NonNull
    @Override
    public DiaryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_diary, parent, false);
        return new DiaryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DiaryViewHolder holder, int position) {
        Diary diary = getItem(position);
        holder.bind(diary);
    }

    class DiaryViewHolder extends RecyclerView.ViewHolder {
        private final TextView textTitle;
        private final TextView textContent;
        private final TextView textDate;
        private final Chip textMood;
        private final Chip textWeather;
        private final MaterialButton buttonMore;
        private final RecyclerView mediaRecyclerView;
        /**
         * Created once per holder and reused across binds, so rebinding replaces its data instead
         * of building a new adapter.
         */
        private MediaAdapter mediaAdapter;

        public DiaryViewHolder(@NonNull View itemView) {
            super(itemView);
            textTitle = itemView.findViewById(R.id.text_diary_title);
            textContent = itemView.findViewById(R.id.text_diary_content);
            textDate = itemView.findViewById(R.id.text_diary_date);
            textMood = itemView.findViewById(R.id.chip_diary_mood);
            textWeather = itemView.findViewById(R.id.chip_diary_weather);
            buttonMore = itemView.findViewById(R.id.button_diary_more);
            mediaRecyclerView = itemView.findViewById(R.id.media_recycler_view);
            
            // 配置媒体 RecyclerView
            mediaRecyclerView.setLayoutManager(
                new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            // Each row gets its own adapter instance, so setData on one row never changes the
            // media shown in another.
            mediaAdapter = new MediaAdapter();
            mediaRecyclerView.setAdapter(mediaAdapter);

            // 设置点击事件
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(getItem(position));
                }
            });

            // 设置长按事件
            itemView.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                if (longClickListener != null && position != RecyclerView.NO_POSITION) {
                    longClickListener.onItemLongClick(getItem(position), itemView);
                    // Returning true consumes the long press so that no click follows it. False is
                    // returned when no listener handled it, so normal touch handling continues.
                    return true;
                }
                return false;
            });

            // 设置更多按钮点击事件
            buttonMore.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (longClickListener != null && position != RecyclerView.NO_POSITION) {
                    // The more button reuses the long-click listener with itself as the anchor. A
                    // long press and a tap on the button therefore reach the same callback.
                    longClickListener.onItemLongClick(getItem(position), buttonMore);
                }
            });
        }

        public void bind(Diary diary) {
            textTitle.setText(diary.getTitle());
            textContent.setText(diary.getContent());
            textDate.setText(diary.getDateString());
            textMood.setText(diary.getMood());
            textWeather.setText(diary.getWeather());
            
            // 根据心情设置不同背景色
            Context context = itemView.getContext();
            // Putting the literal first makes a null mood fall through to the else branch instead
            // of throwing. The two matched mood strings select the happy and sad colors, and any
            // other mood gets the normal color. The chip text is white in every case.
            if ("开心".equals(diary.getMood())) {
                textMood.setChipBackgroundColor(context.getColorStateList(R.color.happy));
                textMood.setTextColor(context.getResources().getColor(R.color.white));
            } else if ("难过".equals(diary.getMood())) {
                textMood.setChipBackgroundColor(context.getColorStateList(R.color.sad));
                textMood.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                textMood.setChipBackgroundColor(context.getColorStateList(R.color.normal));
                textMood.setTextColor(context.getResources().getColor(R.color.white));
            }
            
            // 检查是否有媒体内容
            boolean hasMedia = diary.hasImage() || diary.hasVideo();
            // GONE removes the strip from layout entirely, so entries without media take no extra
            // height.
            mediaRecyclerView.setVisibility(hasMedia ? View.VISIBLE : View.GONE);
            
            // 如果有媒体内容，设置媒体列表
            if (hasMedia) {
                // The image is added before the video, so the list holds one or two items, and
                // position 0 is the image when both exist.
                List<MediaItem> mediaItems = new ArrayList<>();
                if (diary.hasImage()) {
                    mediaItems.add(new MediaItem(diary.getImagePath(), MediaItem.TYPE_IMAGE));
                }
                if (diary.hasVideo()) {
                    mediaItems.add(new MediaItem(diary.getVideoPath(), MediaItem.TYPE_VIDEO));
                }
                mediaAdapter.setData(mediaItems, diary);
            }
        }
    }
    
    /**
     * 媒体项目类
     */
    private static class MediaItem {
        public static final int TYPE_IMAGE = 1;
        public static final int TYPE_VIDEO = 2;
        
        private final String path;
        private final int type;
        
        public MediaItem(String path, int type) {
            this.path = path;
            this.type = type;
        }
        
        public String getPath() {
            return path;
        }
        
        public int getType() {
            return type;
        }
        
        public boolean isImage() {
            return type == TYPE_IMAGE;
        }
        
        public boolean isVideo() {
            return type == TYPE_VIDEO;
        }
    }
    
    /**
     * 媒体适配器
     */
    private class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {
        /**
         * Starts empty, so getItemCount returns 0 until the first setData.
         */
        private List<MediaItem> mediaItems = new ArrayList<>();
        private Diary currentDiary;
        
        /**
         * Replaces the list reference and the owning diary. notifyDataSetChanged then redraws
         * every item, which is at most two, without any diffing.
         */
        public void setData(List<MediaItem> items, Diary diary) {
            this.mediaItems = items;
            this.currentDiary = diary;
            notifyDataSetChanged();
        }
        
        @NonNull
        @Override
        public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_media_preview, parent, false);
            return new MediaViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
            MediaItem item = mediaItems.get(position);
            holder.bind(item);
        }
        
        @Override
        public int getItemCount() {
            return mediaItems.size();
        }
        
        class MediaViewHolder extends RecyclerView.ViewHolder {
            private final ImageView imagePreview;
            private final ImageView iconPlay;
            private final TextView textType;
            
            public MediaViewHolder(@NonNull View itemView) {
                super(itemView);
                imagePreview = itemView.findViewById(R.id.image_media_preview);
                iconPlay = itemView.findViewById(R.id.icon_play);
                textType = itemView.findViewById(R.id.text_media_type);
                
                itemView.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    if (mediaClickListener != null && position != RecyclerView.NO_POSITION) {
                        // The item is looked up at click time from the current list, and
                        // currentDiary is the diary from the latest setData. Any item that is not
                        // an image goes to onVideoClick.
                        MediaItem item = mediaItems.get(position);
                        if (item.isImage()) {
                            mediaClickListener.onImageClick(currentDiary, item.getPath());
                        } else {
                            mediaClickListener.onVideoClick(currentDiary, item.getPath());
                        }
                    }
                });
            }
            
            public void bind(MediaItem item) {
                if (item.isImage()) {
                    iconPlay.setVisibility(View.GONE);
                    textType.setText("图片");
                    
                    // 加载图片
                    try {
                        // 尝试加载图片，如果失败则显示默认图标
                        File imageFile = new File(item.getPath());
                        // A path naming an existing, readable file is loaded as a File. Any other
                        // string, such as a content URI, takes the URI branch.
                        if (imageFile.exists() && imageFile.canRead()) {
                            Glide.with(itemView.getContext())
                                    .load(imageFile)
                                    .centerCrop()
                                    .into(imagePreview);
                        } else {
                            // 尝试按URI加载
                            try {
                                // Uri.parse does not validate the string, so Glide receives it
                                // here. A failed load then happens later inside Glide rather than
                                // in this catch.
                                Uri imageUri = Uri.parse(item.getPath());
                                Glide.with(itemView.getContext())
                                        .load(imageUri)
                                        .centerCrop()
                                        .into(imagePreview);
                            } catch (Exception e) {
                                // 如果都失败了，显示默认图标
                                imagePreview.setImageResource(android.R.drawable.ic_menu_gallery);
                                imagePreview.setScaleType(ImageView.ScaleType.CENTER);
                            }
                        }
                    } catch (Exception e) {
                        // 如果出现任何异常，显示默认图标
                        imagePreview.setImageResource(android.R.drawable.ic_menu_gallery);
                        imagePreview.setScaleType(ImageView.ScaleType.CENTER);
                    }
                } else {
                    // The play overlay shows only for videos, and the image branch hides it again
                    // on a recycled holder.
                    iconPlay.setVisibility(View.VISIBLE);
                    textType.setText("视频");
                    
                    // 尝试加载视频缩略图
                    try {
                        // 使用Glide加载视频缩略图
                        File videoFile = new File(item.getPath());
                        // Glide can decode a frame from a local video file, which serves as the
                        // thumbnail.
                        if (videoFile.exists() && videoFile.canRead()) {
                            Glide.with(itemView.getContext())
                                    .load(videoFile)
                                    .centerCrop()
                                    .into(imagePreview);
                        } else {
                            // 如果文件不存在或无法读取，显示默认播放图标；先取消这个复用视图上未完成的加载
                            Glide.with(itemView.getContext()).clear(imagePreview);
                            imagePreview.setImageResource(android.R.drawable.ic_media_play);
                            imagePreview.setScaleType(ImageView.ScaleType.CENTER);
                        }
                    } catch (Exception e) {
                        // 如果出现异常，显示默认播放图标
                        imagePreview.setImageResource(android.R.drawable.ic_media_play);
                        imagePreview.setScaleType(ImageView.ScaleType.CENTER);
                    }
                }
            }
        }
    }
}
