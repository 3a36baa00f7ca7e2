/*
 * onCreate binds the views and reads the id and password extras. For an existing entry, it fills
 * the form once from the stored row. The date picker and media buttons then change the date field
 * and the diary object in place. saveDiary validates the text, writes every form value back into
 * that same object, inserts or updates it through DiaryViewModel and closes with RESULT_OK.
 */
package com.calvivex.log.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.calvivex.log.R;
import com.calvivex.log.model.Diary;
import com.calvivex.log.ui.fragments.DiaryFragment.DiaryEncryptionUtil;
import com.calvivex.log.viewmodel.DiaryViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 写日记或编辑日记（extra "diary_id"）；加密的日记用 extra "password" 解密后编辑，保存时再用它加密
 * A picked image or video is copied into the app's pictures or movies folder, the folders that
 * BackupHelper packs, and the diary keeps the copy's path.
 */
public class AddDiaryActivity extends AppCompatActivity {
    /**
     * Intent extra keys; a missing diary id reads as -1, which means a new entry.
     */
    public static final String EXTRA_DIARY_ID = "diary_id";
    public static final String EXTRA_PASSWORD = "password";
    /**
     * Request codes that let onActivityResult tell an image pick from a video pick.
     */
    private static final int REQUEST_IMAGE_PICK = 1001;
    private static final int REQUEST_VIDEO_PICK = 1002;

    private DiaryViewModel diaryViewModel;
    private EditText editTitle;
    private EditText editContent;
    private EditText editDate;
    private Spinner spinnerMood;
    private Spinner spinnerWeather;
    private View frameImage;
    private View frameVideo;
    private ImageView imageSelected;
    private VideoView videoSelected;

    /**
     * Starts as an unsaved entry with id 0 and is replaced by the stored row once it loads. Its id
     * decides between insert and update in saveDiary.
     */
    private Diary diary = new Diary();
    /**
     * Null unless passed; used only when the loaded diary is encrypted.
     */
    private String password;
    /**
     * The entry's day, starting at now. The picker changes only year, month and day, so the time
     * of day stays.
     */
    private final Calendar date = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_diary);

        editTitle = findViewById(R.id.edit_diary_title);
        editContent = findViewById(R.id.edit_diary_content);
        editDate = findViewById(R.id.edit_diary_date);
        spinnerMood = findViewById(R.id.spinner_diary_mood);
        spinnerWeather = findViewById(R.id.spinner_diary_weather);
        frameImage = findViewById(R.id.frame_selected_image);
        frameVideo = findViewById(R.id.frame_selected_video);
        imageSelected = findViewById(R.id.image_selected);
        videoSelected = findViewById(R.id.video_selected);

        diaryViewModel = new ViewModelProvider(this).get(DiaryViewModel.class);

        long diaryId = getIntent().getLongExtra(EXTRA_DIARY_ID, -1);
        password = getIntent().getStringExtra(EXTRA_PASSWORD);
        if (diaryId != -1) {
            setTitle(R.string.edit_diary);
            diaryViewModel.getDiaryById(diaryId).observe(this, stored -> {
                // Filled in once: later emissions must not overwrite what is being typed.
                if (stored != null && diary.getId() == 0) {
                    diary = stored;
                    showDiary();
                }
            });
        } else {
            setTitle(R.string.new_diary);
        }
        showDate();

        editDate.setOnClickListener(v -> new DatePickerDialog(this, (view, year, month, day) -> {
            // DatePickerDialog's month is zero-based like Calendar.MONTH, so it is passed straight
            // through.
            date.set(year, month, day);
            showDate();
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show());
        findViewById(R.id.button_add_image).setOnClickListener(v -> pickMedia("image/*", REQUEST_IMAGE_PICK));
        findViewById(R.id.button_add_video).setOnClickListener(v -> pickMedia("video/*", REQUEST_VIDEO_PICK));
        // Removing only clears the path on the in-memory diary; the row changes when the entry is
        // saved.
        findViewById(R.id.button_remove_image).setOnClickListener(v -> {
            diary.setImagePath(null);
            showMedia();
            Toast.makeText(this, R.string.media_removed, Toast.LENGTH_SHORT).show();
        });
        findViewById(R.id.button_remove_video).setOnClickListener(v -> {
            diary.setVideoPath(null);
            showMedia();
            Toast.makeText(this, R.string.media_removed, Toast.LENGTH_SHORT).show();
        });
        findViewById(R.id.button_save_diary).setOnClickListener(v -> saveDiary());
    }

    private void showDiary() {
        editTitle.setText(diary.getTitle());
        // For encrypted entries, decrypts with the password extra, so the editor always shows
        // plain text.
        editContent.setText(diary.isEncrypted()
                ? DiaryEncryptionUtil.decrypt(diary.getContent(), password) : diary.getContent());
        if (diary.getDate() != null) {
            date.setTime(diary.getDate());
        }
        showDate();
        select(spinnerMood, diary.getMood());
        select(spinnerWeather, diary.getWeather());
        showMedia();
    }

    private void select(Spinner spinner, String value) {
        // Assumes the spinner holds an ArrayAdapter of text items. getPosition returns -1 for null
        // or a value not in it, and then the current selection stays.
        @SuppressWarnings("unchecked")
        ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>) spinner.getAdapter();
        int position = adapter.getPosition(value);
        if (position >= 0) {
            spinner.setSelection(position);
        }
    }

    private void showDate() {
        editDate.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date.getTime()));
    }

    private void showMedia() {
        frameImage.setVisibility(diary.hasImage() ? View.VISIBLE : View.GONE);
        if (diary.hasImage()) {
            // Glide loads from the file path and shows ic_broken_image if the file cannot be read.
            Glide.with(this).load(new File(diary.getImagePath())).centerCrop()
                    .error(R.drawable.ic_broken_image).into(imageSelected);
        }
        frameVideo.setVisibility(diary.hasVideo() ? View.VISIBLE : View.GONE);
        if (diary.hasVideo()) {
            videoSelected.setVideoPath(diary.getVideoPath());
        }
    }

    private void pickMedia(String type, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        // CATEGORY_OPENABLE asks for content that can be opened as a stream, which copyToAppFolder
        // reads.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.media_chooser_title)), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a URI, leaves the diary unchanged.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            if (requestCode == REQUEST_IMAGE_PICK) {
                // A new copy replaces the stored path. The form shows it at once, but the row
                // changes only on save.
                diary.setImagePath(copyToAppFolder(data.getData(), Environment.DIRECTORY_PICTURES, "IMG_", ".jpg"));
            } else if (requestCode == REQUEST_VIDEO_PICK) {
                diary.setVideoPath(copyToAppFolder(data.getData(), Environment.DIRECTORY_MOVIES, "VID_", ".mp4"));
            } else {
                return;
            }
            showMedia();
            Toast.makeText(this, R.string.media_added, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, R.string.media_load_error, Toast.LENGTH_SHORT).show();
        }
    }

    private String copyToAppFolder(Uri uri, String folder, String prefix, String extension) throws IOException {
        // getExternalFilesDir returns null when shared storage is unavailable; that case and a
        // failed mkdirs both raise IOException.
        File dir = getExternalFilesDir(folder);
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            throw new IOException("无法创建媒体目录");
        }
        // The name is the prefix, then a yyyyMMdd_HHmmss_SSS timestamp, then the extension. The
        // milliseconds keep two picks in the same second apart, and the extension is fixed
        // whatever format was picked.
        String name = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA).format(new Date()) + extension;
        File target = new File(dir, name);
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            // openInputStream can return null for some providers; that case is reported as an
            // IOException too.
            if (in == null) {
                throw new IOException("无法读取所选文件");
            }
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream; each pass writes only the number of bytes
            // just read.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return target.getAbsolutePath();
    }

    private void saveDiary() {
        String title = editTitle.getText().toString().trim();
        String content = editContent.getText().toString().trim();
        // Both fields were trimmed, so text made only of spaces counts as empty. The title is
        // checked first, so only one error shows at a time.
        if (title.isEmpty()) {
            editTitle.setError(getString(R.string.error_empty_title));
            return;
        }
        if (content.isEmpty()) {
            editContent.setError(getString(R.string.error_empty_content));
            return;
        }
        diary.setTitle(title);
        // Re-encrypts with the same password that showDiary used. New entries are not encrypted,
        // so their text is stored as typed.
        diary.setContent(diary.isEncrypted() ? DiaryEncryptionUtil.encrypt(content, password) : content);
        diary.setDate(date.getTime());
        // Stores the spinner's label text, which select matches again when the entry is edited.
        diary.setMood(spinnerMood.getSelectedItem().toString());
        diary.setWeather(spinnerWeather.getSelectedItem().toString());
        // Id 0 means the entry was never stored, so it is inserted; a loaded row has its generated
        // id, so it is updated.
        if (diary.getId() == 0) {
            diaryViewModel.insert(diary);
            Toast.makeText(this, R.string.diary_saved, Toast.LENGTH_SHORT).show();
        } else {
            diaryViewModel.update(diary);
            Toast.makeText(this, R.string.diary_updated, Toast.LENGTH_SHORT).show();
        }
        setResult(RESULT_OK);
        finish();
    }
}
