/*
 * Shows the diary list, opens a diary on tap and runs edit, delete and password encrypt or decrypt
 * actions from a long-press menu. The list comes from one LiveData observed in onViewCreated, and
 * search, the date filter and refresh change only what that LiveData holds. Encrypted diaries go
 * through showPasswordDialog, which checks the input and then hands the password and a mode code
 * to handlePasswordOperation. The nested DiaryEncryptionUtil turns the content into Base64
 * ciphertext and back. Adding and editing happen in AddDiaryActivity, and its OK result triggers a
 * refresh.
 */
package com.calvivex.log.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calvivex.log.R;
import com.calvivex.log.adapter.DiaryAdapter;
import com.calvivex.log.model.Diary;
import com.calvivex.log.ui.AddDiaryActivity;
import com.calvivex.log.viewmodel.DiaryViewModel;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds views, the view model and the views of the latest password dialog as fields, so callbacks
 * can reach them after onCreateView and onViewCreated have run.
 */
public class DiaryFragment extends Fragment {
    /**
     * Only REQUEST_ADD_DIARY and REQUEST_EDIT_DIARY are passed to startActivityForResult and
     * checked in onActivityResult.
     */
    private static final int REQUEST_ADD_DIARY = 3000;
    private static final int REQUEST_EDIT_DIARY = 3001;
    /**
     * REQUEST_ENCRYPT, REQUEST_DECRYPT and REQUEST_VIEW never start an activity; they are mode
     * codes for showPasswordDialog and handlePasswordOperation. REQUEST_EDIT_DIARY also serves as
     * the edit mode code.
     */
    private static final int REQUEST_ENCRYPT = 4001;
    private static final int REQUEST_DECRYPT = 4002;
    private static final int REQUEST_VIEW = 4003;
    private static final int REQUEST_IMAGE_PICK = 1001;
    private static final int REQUEST_VIDEO_PICK = 1002;
    private static final int REQUEST_IMAGE_CAPTURE = 1003;
    private static final int REQUEST_VIDEO_CAPTURE = 1004;
    private static final int PERMISSION_REQUEST_CAMERA = 2001;
    private static final int PERMISSION_REQUEST_STORAGE = 2002;

    private RecyclerView recyclerView;
    private DiaryViewModel diaryViewModel;
    private DiaryAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EditText editTextSearch;
    private Button buttonFilter;
    private ExtendedFloatingActionButton fabAddDiary;
    /**
     * Reassigned each time showPasswordDialog inflates a dialog, so the confirm handler always
     * reads the views of the most recently shown password dialog.
     */
    private TextInputEditText editPassword;
    private TextInputEditText editConfirmPassword;
    private LinearLayout layoutConfirmPassword;
    /**
     * Kept in a field so the confirm click handler can dismiss the dialog itself once the input
     * passes its checks.
     */
    private AlertDialog passwordDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diary, container, false);
        
        // 初始化视图组件
        recyclerView = view.findViewById(R.id.diary_recycler_view);
        fabAddDiary = view.findViewById(R.id.fab_add_diary);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        editTextSearch = view.findViewById(R.id.edit_text_search);
        buttonFilter = view.findViewById(R.id.button_filter);

        // 设置搜索功能
        setupSearchListener();
        setupFilterButton();

        // 设置下拉刷新
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // diaryViewModel is only assigned in onViewCreated, which runs before any refresh
            // gesture can fire. The spinner is stopped at once rather than when new data arrives.
            diaryViewModel.refreshDiaries();
            swipeRefreshLayout.setRefreshing(false);
        });

        // 设置刷新颜色
        swipeRefreshLayout.setColorSchemeResources(
                R.color.primary,
                R.color.accent,
                R.color.primary_dark
        );

        // 设置RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The long-press callback's anchor view is dropped, because showOptions shows a plain
        // dialog. Image and video taps on list items open the same full-screen viewers used by the
        // detail dialog.
        adapter = new DiaryAdapter(
                diary -> showDiaryDetail(diary),
                (diary, anchorView) -> showOptions(diary),
                new DiaryAdapter.OnMediaClickListener() {
                    @Override
                    public void onImageClick(Diary diary, String imagePath) {
                        showImageFullScreen(imagePath);
                    }

                    @Override
                    public void onVideoClick(Diary diary, String videoPath) {
                        playVideo(videoPath);
                    }
                }
        );
        recyclerView.setAdapter(adapter);

        // 设置添加按钮
        fabAddDiary.setOnClickListener(v -> startAddDiaryActivity());

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to this fragment, so the same view model instance survives configuration changes
        // while the fragment lives.
        diaryViewModel = new ViewModelProvider(this).get(DiaryViewModel.class);
        // Tied to the view lifecycle owner so the observer is removed when the view is destroyed.
        // Every later list change, from search, filter, refresh, insert, update or delete, arrives
        // through this single observer.
        diaryViewModel.getAllDiaries().observe(getViewLifecycleOwner(), diaries -> {
            adapter.submitList(diaries);
        });
    }

    private void setupSearchListener() {
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including programmatic setText calls, so setting the
                // search box text also re-runs the search.
                searchDiaries(s.toString());
            }
        });
    }

    private void setupFilterButton() {
        buttonFilter.setOnClickListener(v -> showDateFilterDialog());
    }

    private void showDateFilterDialog() {
        // The calendar opens the picker on today and is then reused to build the picked date.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getContext(),
                (view, selectedYear, selectedMonth, selectedDay) -> {
                    // DatePickerDialog reports the month zero-based, matching Calendar.set, so the
                    // month is passed through without adjustment.
                    calendar.set(selectedYear, selectedMonth, selectedDay);
                    filterDiariesByDate(calendar.getTime());
                },
                year, month, day
        );

        // Clearing the text fires the watcher with an empty string, and searchDiaries then
        // switches the shared LiveData back to all diaries.
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, "全部", (dialog, which) -> {
            // 清除日期过滤，显示所有日记
            diaryViewModel.getAllDiaries();
            editTextSearch.setText("");
        });

        datePickerDialog.show();
    }

    private void filterDiariesByDate(Date date) {
        // Month and day are zero-padded to two digits with the Chinese year, month and day
        // markers, so the search only matches diary text written in this same form.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
        String searchQuery = sdf.format(date);
        searchDiaries(searchQuery);
        // The text is filled in so the user sees the active filter. Because the watcher also
        // fires, the same query is searched a second time.
        editTextSearch.setText(searchQuery);
    }

    /**
     * A null, empty or whitespace-only query such as three spaces counts as no filter and loads
     * all diaries.
     */
    private void searchDiaries(String query) {
        // 列表和搜索共用 onViewCreated 观察的同一个 LiveData，这里只换查询条件，不再添加观察者
        if (query == null || query.trim().isEmpty()) {
            diaryViewModel.getAllDiaries();
        } else {
            diaryViewModel.searchDiaries(query);
        }
    }

    private void startAddDiaryActivity() {
        Intent intent = new Intent(getActivity(), AddDiaryActivity.class);
        // The result comes back to onActivityResult with this code, which triggers a refresh on
        // RESULT_OK.
        startActivityForResult(intent, REQUEST_ADD_DIARY);
    }

    private void startEditDiaryActivity(Diary diary, String password) {
        Intent intent = new Intent(getActivity(), AddDiaryActivity.class);
        intent.putExtra(AddDiaryActivity.EXTRA_DIARY_ID, diary.getId());
        // The password is null for unencrypted diaries; for encrypted ones it has already passed
        // diary.checkPassword in handlePasswordOperation.
        intent.putExtra(AddDiaryActivity.EXTRA_PASSWORD, password);
        startActivityForResult(intent, REQUEST_EDIT_DIARY);
    }

    private void showDiaryDetail(Diary diary) {
        // Encrypted diaries must go through the password dialog in view mode, since their stored
        // content is Base64 ciphertext.
        if (diary.isEncrypted()) {
            showPasswordDialog(diary, REQUEST_VIEW);
        } else {
            showDiaryDetailDialog(diary);
        }
    }

    private void showDiaryDetailDialog(Diary diary) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = getLayoutInflater().inflate(R.layout.dialog_diary_detail, null);

        // 设置日记信息
        TextView titleView = view.findViewById(R.id.text_diary_title);
        TextView contentView = view.findViewById(R.id.text_diary_content);
        TextView dateView = view.findViewById(R.id.text_diary_date);
        TextView moodView = view.findViewById(R.id.text_diary_mood);
        TextView weatherView = view.findViewById(R.id.text_diary_weather);
        ImageView imageView = view.findViewById(R.id.image_diary);
        VideoView videoView = view.findViewById(R.id.video_diary);
        ImageButton playVideoButton = view.findViewById(R.id.button_play_video);

        // 设置文本内容
        titleView.setText(diary.getTitle());
        contentView.setText(diary.getContent());
        dateView.setText(diary.getDateString());
        moodView.setText(diary.getMood());
        weatherView.setText(diary.getWeather());

        // 处理图片
        if (diary.getImagePath() != null && !diary.getImagePath().isEmpty()) {
            imageView.setVisibility(View.VISIBLE);
            
            try {
                // 尝试加载图片
                File imageFile = new File(diary.getImagePath());
                // A readable local file is loaded directly. Anything else is handed to Glide as a
                // string, which it can resolve as a URI, with a broken-image placeholder if that
                // fails.
                if (imageFile.exists() && imageFile.canRead()) {
                    Glide.with(this)
                        .load(imageFile)
                        .into(imageView);
                } else {
                    // 尝试作为URI加载
                    Glide.with(this)
                        .load(diary.getImagePath())
                        .error(R.drawable.ic_broken_image)
                        .into(imageView);
                }
            } catch (Exception e) {
                // Catches errors thrown while setting up the load, such as a File that cannot be
                // built from the path; failures during the asynchronous load use the error
                // drawable instead.
                imageView.setImageResource(R.drawable.ic_broken_image);
            }
            
            // 点击图片查看大图
            imageView.setOnClickListener(v -> showImageFullScreen(diary.getImagePath()));
        } else {
            imageView.setVisibility(View.GONE);
        }

        // 处理视频
        if (diary.getVideoPath() != null && !diary.getVideoPath().isEmpty()) {
            videoView.setVisibility(View.VISIBLE);
            playVideoButton.setVisibility(View.VISIBLE);
            
            try {
                // 检查视频文件是否存在
                File videoFile = new File(diary.getVideoPath());
                // The inline VideoView is only given its source here and does not start playback;
                // playing happens in the full-screen dialog opened by the button.
                if (videoFile.exists() && videoFile.canRead()) {
                    videoView.setVideoPath(diary.getVideoPath());
                } else {
                    // 尝试作为URI播放
                    try {
                        videoView.setVideoURI(Uri.parse(diary.getVideoPath()));
                    } catch (Exception e) {
                        // If the path cannot be used as either a file or a URI, the play button
                        // stays visible but disabled.
                        playVideoButton.setEnabled(false);
                    }
                }
            } catch (Exception e) {
                playVideoButton.setEnabled(false);
            }
            
            // 播放视频按钮点击事件
            playVideoButton.setOnClickListener(v -> playVideo(diary.getVideoPath()));
        } else {
            videoView.setVisibility(View.GONE);
            playVideoButton.setVisibility(View.GONE);
        }

        // A null listener on the close button just dismisses the dialog.
        builder.setView(view)
               .setPositiveButton(R.string.close, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showOptions(Diary diary) {
        // The array order must match the switch cases below: edit is 0, delete is 1, and encrypt
        // or decrypt is 2, with the third label chosen by the diary's current state.
        String[] options = {
            getString(R.string.edit),
            getString(R.string.delete),
            getString(diary.isEncrypted() ? R.string.decrypt : R.string.encrypt)
        };

        new AlertDialog.Builder(getContext())
            .setTitle(R.string.diary_options)
            .setItems(options, (dialog, which) -> {
                // Both edit and decrypt on an encrypted diary ask for the password first; only
                // unencrypted diaries go straight to editing or to setting a new password.
                switch (which) {
                    case 0: // 编辑
                        if (diary.isEncrypted()) {
                            showPasswordDialog(diary, REQUEST_EDIT_DIARY);
                        } else {
                            startEditDiaryActivity(diary, null);
                        }
                        break;
                    case 1: // 删除
                        confirmDeleteDiary(diary);
                        break;
                    case 2: // 加密/解密
                        if (diary.isEncrypted()) {
                            showPasswordDialog(diary, REQUEST_DECRYPT);
                        } else {
                            showEncryptDialog(diary);
                        }
                        break;
                }
            })
            .show();
    }

    private void confirmDeleteDiary(Diary diary) {
        new AlertDialog.Builder(getContext())
            .setTitle(R.string.confirm_delete)
            .setMessage(R.string.confirm_delete_message)
            .setPositiveButton(R.string.delete, (dialog, which) -> {
                // The deletion is handed to the view model, and the list updates through the
                // LiveData observer; the toast appears without waiting for the delete to finish.
                diaryViewModel.delete(diary);
                Toast.makeText(getContext(), R.string.diary_deleted, Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private void showEncryptDialog(Diary diary) {
        // Encrypting uses the same dialog in encrypt mode, which shows and requires the confirm
        // field.
        showPasswordDialog(diary, REQUEST_ENCRYPT);
    }

    private void showPasswordDialog(Diary diary, int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // A new view is inflated per call, and the shared fields below are pointed at it.
        View view = getLayoutInflater().inflate(R.layout.dialog_password, null);
        
        editPassword = view.findViewById(R.id.edit_password);
        editConfirmPassword = view.findViewById(R.id.edit_confirm_password);
        layoutConfirmPassword = view.findViewById(R.id.layout_confirm_password);
        
        String title;
        // Only encrypt mode shows the confirm field. Decrypt, view and edit modes differ only in
        // title.
        if (requestCode == REQUEST_ENCRYPT) {
            title = getString(R.string.encrypt_diary);
            layoutConfirmPassword.setVisibility(View.VISIBLE);
        } else if (requestCode == REQUEST_DECRYPT) {
            title = getString(R.string.decrypt_diary);
            layoutConfirmPassword.setVisibility(View.GONE);
        } else {
            title = getString(R.string.enter_password);
            layoutConfirmPassword.setVisibility(View.GONE);
        }
        
        // The positive button gets a null listener here and a real one after show(), because
        // getButton returns null until the dialog is shown. Replacing the listener also stops the
        // default auto-dismiss, so failed checks keep the dialog open.
        builder.setView(view)
               .setTitle(title)
               .setPositiveButton(R.string.confirm, null)
               .setNegativeButton(R.string.cancel, null);
        
        passwordDialog = builder.create();
        passwordDialog.show();
        
        // 设置确认按钮的点击事件
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Both fields are trimmed, so a password with surrounding spaces matches its trimmed
            // form, and a password of only spaces counts as empty.
            String password = editPassword.getText().toString().trim();
            
            // 验证密码
            if (password.isEmpty()) {
                editPassword.setError(getString(R.string.error_empty_password));
                return;
            }
            
            // Confirmation is only checked when encrypting; other modes check the password later
            // against the stored diary.
            if (requestCode == REQUEST_ENCRYPT) {
                String confirmPassword = editConfirmPassword.getText().toString().trim();
                if (confirmPassword.isEmpty()) {
                    editConfirmPassword.setError(getString(R.string.error_empty_confirm_password));
                    return;
                }
                
                // For example, "abc" and "abd" fail here and leave the dialog open with an error
                // on the confirm field.
                if (!password.equals(confirmPassword)) {
                    editConfirmPassword.setError(getString(R.string.error_password_mismatch));
                    return;
                }
            }
            
            // 处理密码操作
            handlePasswordOperation(diary, password, requestCode);
            // Dismissal happens after handlePasswordOperation returns, so the dialog also closes
            // on a wrong password, after its toast.
            passwordDialog.dismiss();
        });
    }

    /**
     * Returns early when the fragment is detached, since both the dialog and Glide need a context.
     */
    private void showImageFullScreen(String imagePath) {
        // 确保上下文有效
        if (getContext() == null) {
            return;
        }

        // 创建对话框
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_media_fullscreen, null);
        ImageView imageView = dialogView.findViewById(R.id.image_fullscreen);
        ImageButton closeButton = dialogView.findViewById(R.id.button_close_fullscreen);
        
        // 视频视图设为不可见
        dialogView.findViewById(R.id.video_fullscreen).setVisibility(View.GONE);
        
        // 设置图片视图可见
        imageView.setVisibility(View.VISIBLE);

        // 创建全屏对话框
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.FullScreenDialogTheme)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        // 设置对话框窗口标志，使其全屏显示
        if (dialog.getWindow() != null) {
            // The flags are changed before show(), so they take effect when the window is first
            // laid out.
            dialog.getWindow().getAttributes().flags |= 
                    android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }

        // 设置关闭按钮
        closeButton.setOnClickListener(v -> dialog.dismiss());

        // 显示对话框
        dialog.show();

        // 显示加载提示
        Toast.makeText(getContext(), R.string.loading_image, Toast.LENGTH_SHORT).show();

        // 加载图片
        try {
            Uri imageUri;
            // A null path makes the File constructor throw NullPointerException, which the outer
            // catch turns into an error toast and the broken-image icon.
            File imageFile = new File(imagePath);
            // Both branches request the full-size image, skip the disk cache but keep the memory
            // cache, and fit it to the view. They differ only in whether the source is a File or a
            // parsed Uri.
            if (imageFile.exists() && imageFile.canRead()) {
                // 使用文件加载
                Glide.with(requireContext())
                    .load(imageFile)
                    .override(Target.SIZE_ORIGINAL)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(false)
                    .fitCenter()
                    .error(R.drawable.ic_broken_image)
                    .listener(new RequestListener<android.graphics.drawable.Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<android.graphics.drawable.Drawable> target, boolean isFirstResource) {
                            // 加载失败时显示错误信息
                            Toast.makeText(getContext(), R.string.error_loading_image, Toast.LENGTH_SHORT).show();
                            // Returning false lets Glide go on to show the error drawable after
                            // this toast.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(android.graphics.drawable.Drawable resource, Object model, Target<android.graphics.drawable.Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(imageView);
            } else {
                // 尝试使用URI加载
                try {
                    // A string that is not a URI still parses; a bad source only shows up later as
                    // a load failure through the listener.
                    imageUri = Uri.parse(imagePath);
                    Glide.with(requireContext())
                        .load(imageUri)
                        .override(Target.SIZE_ORIGINAL)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(false)
                        .fitCenter()
                        .error(R.drawable.ic_broken_image)
                        .listener(new RequestListener<android.graphics.drawable.Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<android.graphics.drawable.Drawable> target, boolean isFirstResource) {
                                // 加载失败时显示错误信息
                                Toast.makeText(getContext(), R.string.error_loading_image, Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(android.graphics.drawable.Drawable resource, Object model, Target<android.graphics.drawable.Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(imageView);
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.error_loading_image, Toast.LENGTH_SHORT).show();
                    imageView.setImageResource(R.drawable.ic_broken_image);
                }
            }
        } catch (Exception e) {
            // Errors thrown while building or starting the request end here. Load failures arrive
            // asynchronously through the listener instead.
            Toast.makeText(getContext(), R.string.error_loading_image, Toast.LENGTH_SHORT).show();
            imageView.setImageResource(R.drawable.ic_broken_image);
        }
    }

    private void playVideo(String videoPath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = getLayoutInflater().inflate(R.layout.dialog_media_fullscreen, null);
        VideoView videoView = view.findViewById(R.id.video_fullscreen);
        ImageButton closeButton = view.findViewById(R.id.button_close_fullscreen);
        
        // 设置视频视图可见
        videoView.setVisibility(View.VISIBLE);
        
        // 尝试加载视频
        try {
            File videoFile = new File(videoPath);
            if (videoFile.exists() && videoFile.canRead()) {
                // A readable local file is played by path; anything else is parsed as a URI. A bad
                // source usually shows up later through the error listener rather than an
                // exception here.
                videoView.setVideoPath(videoPath);
            } else {
                try {
                    videoView.setVideoURI(Uri.parse(videoPath));
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.error_loading_video, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.error_loading_video, Toast.LENGTH_SHORT).show();
        }
        
        // 设置播放器监听器
        videoView.setOnPreparedListener(mp -> {
            // Playback starts only once the media is prepared, and plays once without looping.
            mp.setLooping(false);
            videoView.start();
        });
        
        videoView.setOnErrorListener((mp, what, extra) -> {
            Toast.makeText(getContext(), R.string.error_loading_video, Toast.LENGTH_SHORT).show();
            // Returning true marks the error as handled, so VideoView shows only this toast and
            // not its own error dialog.
            return true;
        });
        
        AlertDialog dialog = builder.setView(view)
                .setCancelable(true)
                .create();
        
        // 关闭按钮点击事件
        closeButton.setOnClickListener(v -> dialog.dismiss());
        
        dialog.show();
    }

    private void handlePasswordOperation(Diary diary, String password, int requestCode) {
        // Called only from the password dialog after its checks. Any mode code outside these four
        // cases does nothing.
        switch (requestCode) {
            case REQUEST_ENCRYPT:
                // 加密日记内容
                String encryptedContent = DiaryEncryptionUtil.encrypt(diary.getContent(), password);
                // The diary object is changed in place before being saved, so the instance held by
                // the list already carries the ciphertext and the flag.
                diary.setContent(encryptedContent);
                diary.setEncrypted(true);
                // An exception from DiaryEncryptionUtil.encrypt is not caught here, so it would
                // propagate out of the click handler.
                diaryViewModel.update(diary);
                Toast.makeText(getContext(), R.string.diary_encrypted, Toast.LENGTH_SHORT).show();
                break;
            
            case REQUEST_DECRYPT:
                try {
                    // The decrypted text is only shown. update is not called, so the stored
                    // content and encrypted flag stay as they were.
                    if (diary.checkPassword(password)) {
                        // 显示解密后的内容
                        String decryptedContent = DiaryEncryptionUtil.decrypt(diary.getContent(), password);
                        showEncryptedDiaryDetail(diary, decryptedContent);
                    } else {
                        Toast.makeText(getContext(), R.string.wrong_password, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.wrong_password, Toast.LENGTH_SHORT).show();
                }
                break;
                
            case REQUEST_VIEW:
                // View mode relies only on decrypt itself: a wrong password fails GCM
                // authentication and throws IllegalArgumentException, which lands in the catch.
                try {
                    // 显示解密后的内容(不修改原数据)
                    String decryptedViewContent = DiaryEncryptionUtil.decrypt(diary.getContent(), password);
                    showEncryptedDiaryDetail(diary, decryptedViewContent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.wrong_password, Toast.LENGTH_SHORT).show();
                }
                break;
                
            case REQUEST_EDIT_DIARY:
                try {
                    // A rejected password is turned into an exception so the wrong-password toast
                    // has a single path in the catch block.
                    if (!diary.checkPassword(password)) {
                        throw new IllegalArgumentException("Wrong password");
                    }
                    // AddDiaryActivity decrypts the stored diary with this password for editing and
                    // encrypts it again with it on save
                    startEditDiaryActivity(diary, password);
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.wrong_password, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    
    private void showEncryptedDiaryDetail(Diary diary, String decryptedContent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = getLayoutInflater().inflate(R.layout.dialog_diary_detail, null);

        // 设置日记信息
        TextView titleView = view.findViewById(R.id.text_diary_title);
        // Matches showDiaryDetailDialog except the body text, which comes from the parameter.
        // Image and video paths are read from the diary unencrypted.
        TextView contentView = view.findViewById(R.id.text_diary_content);
        TextView dateView = view.findViewById(R.id.text_diary_date);
        TextView moodView = view.findViewById(R.id.text_diary_mood);
        TextView weatherView = view.findViewById(R.id.text_diary_weather);
        ImageView imageView = view.findViewById(R.id.image_diary);
        VideoView videoView = view.findViewById(R.id.video_diary);
        ImageButton playVideoButton = view.findViewById(R.id.button_play_video);

        // 设置文本内容
        titleView.setText(diary.getTitle());
        contentView.setText(decryptedContent);  // 使用解密后的内容
        dateView.setText(diary.getDateString());
        moodView.setText(diary.getMood());
        weatherView.setText(diary.getWeather());

        // 处理图片
        if (diary.getImagePath() != null && !diary.getImagePath().isEmpty()) {
            imageView.setVisibility(View.VISIBLE);
            
            try {
                // 尝试加载图片
                File imageFile = new File(diary.getImagePath());
                if (imageFile.exists() && imageFile.canRead()) {
                    Glide.with(this)
                        .load(imageFile)
                        .into(imageView);
                } else {
                    // 尝试作为URI加载
                    Glide.with(this)
                        .load(diary.getImagePath())
                        .error(R.drawable.ic_broken_image)
                        .into(imageView);
                }
            } catch (Exception e) {
                imageView.setImageResource(R.drawable.ic_broken_image);
            }
            
            // 点击图片查看大图
            imageView.setOnClickListener(v -> showImageFullScreen(diary.getImagePath()));
        } else {
            imageView.setVisibility(View.GONE);
        }

        // 处理视频
        if (diary.getVideoPath() != null && !diary.getVideoPath().isEmpty()) {
            videoView.setVisibility(View.VISIBLE);
            playVideoButton.setVisibility(View.VISIBLE);
            
            try {
                // 检查视频文件是否存在
                File videoFile = new File(diary.getVideoPath());
                if (videoFile.exists() && videoFile.canRead()) {
                    videoView.setVideoPath(diary.getVideoPath());
                } else {
                    // 尝试作为URI播放
                    try {
                        videoView.setVideoURI(Uri.parse(diary.getVideoPath()));
                    } catch (Exception e) {
                        playVideoButton.setEnabled(false);
                    }
                }
            } catch (Exception e) {
                playVideoButton.setEnabled(false);
            }
            
            // 播放视频按钮点击事件
            playVideoButton.setOnClickListener(v -> playVideo(diary.getVideoPath()));
        } else {
            videoView.setVisibility(View.GONE);
            playVideoButton.setVisibility(View.GONE);
        }

        builder.setView(view)
               .setPositiveButton(R.string.close, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Cancelled or failed results leave the list as it is; other request codes never reach
        // this method with a refresh.
        if (resultCode == Activity.RESULT_OK) {
            // 处理结果
            if (requestCode == REQUEST_ADD_DIARY || requestCode == REQUEST_EDIT_DIARY) {
                // 刷新日记列表
                diaryViewModel.refreshDiaries();
            }
        }
    }

    // 用密码经 PBKDF2 派生的 AES-GCM 密钥加密内容，存为 Base64(盐 + IV + 密文)；密码不对时校验失败，无法解密
    public static class DiaryEncryptionUtil {
        /**
         * The stored layout starts with 16 salt bytes, then 12 IV bytes, then the ciphertext with
         * its 16-byte GCM tag, which is 28 bytes before the ciphertext.
         */
        private static final int SALT_LENGTH = 16;
        private static final int IV_LENGTH = 12;

        public static String encrypt(String content, String password) {
            try {
                // One random buffer supplies both values: bytes 0 to 15 become the salt and bytes
                // 16 to 27 the IV. Each encryption therefore gets a fresh key and nonce, so the
                // same text and password give different output each time.
                byte[] saltAndIv = new byte[SALT_LENGTH + IV_LENGTH];
                new SecureRandom().nextBytes(saltAndIv);
                // GCM appends a 16-byte tag, so "hi" (2 UTF-8 bytes) becomes 18 bytes, the stored
                // array is 28 + 18 = 46 bytes, and the Base64 text is 64 characters.
                byte[] sealed = cipher(Cipher.ENCRYPT_MODE, password, saltAndIv)
                        .doFinal(content.getBytes(StandardCharsets.UTF_8));
                byte[] stored = Arrays.copyOf(saltAndIv, saltAndIv.length + sealed.length);
                System.arraycopy(sealed, 0, stored, saltAndIv.length, sealed.length);
                return Base64.encodeToString(stored, Base64.NO_WRAP);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        
        public static String decrypt(String encryptedContent, String password) {
            try {
                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // catch below reports as a wrong password.
                byte[] stored = Base64.decode(encryptedContent, Base64.NO_WRAP);
                // The whole stored array goes to cipher(), which reads the salt and IV from its
                // first 28 bytes; only the bytes after them are decrypted. With a wrong key,
                // doFinal fails tag verification with a GeneralSecurityException instead of
                // returning garbage.
                byte[] plain = cipher(Cipher.DECRYPT_MODE, password, stored)
                        .doFinal(stored, SALT_LENGTH + IV_LENGTH, stored.length - SALT_LENGTH - IV_LENGTH);
                return new String(plain, StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                // Bad Base64, input too short for the header, a wrong password and altered data
                // all become the same IllegalArgumentException, so callers cannot tell them apart.
                throw new IllegalArgumentException("Wrong password", e);
            }
        }

        private static Cipher cipher(int mode, String password, byte[] saltAndIv) throws GeneralSecurityException {
            // The key is derived anew on every call with 10000 PBKDF2-HMAC-SHA1 iterations into
            // 256 bits; the work runs on the calling thread, here the UI thread.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Arrays.copyOf(saltAndIv, SALT_LENGTH), 10000, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is taken from offset 16 for 12 bytes of the same array, and the tag length is
            // 128 bits, matching the layout that encrypt writes.
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, saltAndIv, SALT_LENGTH, IV_LENGTH));
            return cipher;
        }
    }
}
