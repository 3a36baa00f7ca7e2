/*
 * Lists local backup files and lets the user create, share, delete or restore them through
 * BackupHelper, which is built from the diary, transaction and achievement repositories.
 * createBackup and restoreFromUri report through callbacks, and this fragment moves that work onto
 * the UI thread before touching views. showProgress and hideProgress bracket every operation.
 * Restores from the system file picker and from a list row both pass through restoreBackup, so a
 * confirmation dialog always comes first. The inner BackupAdapter binds one row per File from
 * getBackupFiles and is refreshed on resume and after a create or delete.
 */
package com.calvivex.log.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.log.R;
import com.calvivex.log.model.AchievementRepository;
import com.calvivex.log.model.DiaryRepository;
import com.calvivex.log.model.TransactionRepository;
import com.calvivex.log.util.BackupHelper;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BackupRestoreFragment extends Fragment {
    
    /**
     * Identifies the picker result in onActivityResult. Results carrying any other request code
     * are ignored there.
     */
    private static final int REQUEST_CODE_PICK_BACKUP = 1001;
    
    /**
     * Created in onCreateView, so it already exists when onResume lists files.
     */
    private BackupHelper backupHelper;
    private RecyclerView recyclerBackups;
    private MaterialButton buttonCreateBackup, buttonRestoreBackup;
    private ProgressBar progressBar;
    private TextView textProgress;
    private BackupAdapter adapter;
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, 
                           @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_backup_restore, container, false);
        
        // 初始化UI组件
        buttonCreateBackup = view.findViewById(R.id.button_create_backup);
        buttonRestoreBackup = view.findViewById(R.id.button_restore_backup);
        recyclerBackups = view.findViewById(R.id.recycler_backups);
        progressBar = view.findViewById(R.id.progress_bar);
        textProgress = view.findViewById(R.id.text_progress);
        
        // 初始化备份助手
        backupHelper = new BackupHelper(requireContext(), 
                                      new DiaryRepository(requireActivity().getApplication()),
                                      new TransactionRepository(requireActivity().getApplication()),
                                      new AchievementRepository(requireActivity().getApplication()));
        
        // Listeners and the adapter are set before the view is returned, and the list itself is
        // first filled in onResume.
        setupClickListeners();
        setupBackupList();
        
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the file picker or the share chooser, so
        // files added or removed in the meantime show up.
        refreshBackupList();
    }
    
    private void setupClickListeners() {
        buttonCreateBackup.setOnClickListener(v -> showBackupConfirmation());
        buttonRestoreBackup.setOnClickListener(v -> openFilePicker());
    }
    
    private void setupBackupList() {
        recyclerBackups.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new BackupAdapter();
        recyclerBackups.setAdapter(adapter);
    }
    
    private void refreshBackupList() {
        List<File> backupFiles = backupHelper.getBackupFiles();
        // The adapter keeps this list reference and redraws every row.
        adapter.setBackupFiles(backupFiles);
    }
    
    private void showBackupConfirmation() {
        new AlertDialog.Builder(getContext())
                .setTitle("创建备份")
                .setMessage("确定要创建数据备份吗？这将包括你的所有日记、记账和成就数据。")
                .setPositiveButton("确定", (dialog, which) -> createBackup())
                .setNegativeButton("取消", null)
                .show();
    }
    
    private void createBackup() {
        // Both buttons stay disabled until one of the callbacks below calls hideProgress.
        showProgress("正在创建备份...");
        
        backupHelper.createBackup(new BackupHelper.BackupCallback() {
            @Override
            public void onBackupSuccess(File backupFile) {
                // Callbacks arrive off the main thread, so view work is posted with
                // runOnUiThread, which drops it if the user has left this page meanwhile.
                runOnUiThread(() -> {
                    hideProgress();
                    refreshBackupList();
                    
                    // The snackbar's share action sends the new file right away, without going
                    // through the list.
                    Snackbar.make(requireView(), 
                                "备份已创建: " + backupFile.getName(), 
                                Snackbar.LENGTH_LONG)
                            .setAction("分享", v -> shareBackupFile(backupFile))
                            .show();
                });
            }
            
            @Override
            public void onBackupFailure(Exception e) {
                runOnUiThread(() -> {
                    hideProgress();
                    Toast.makeText(getContext(), 
                                 "备份失败: " + e.getMessage(), 
                                 Toast.LENGTH_LONG).show();
                });
            }
        });
    }
    
    /**
     * Posts a callback's view work to the UI thread, and drops it once the user has left this
     * page: the fragment is then detached, or its view is gone.
     */
    private void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (getView() != null) {
                    action.run();
                }
            });
        }
    }
    
    private void openFilePicker() {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream, and the
        // type limits it to zip files. The chosen URI comes back in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        startActivityForResult(intent, REQUEST_CODE_PICK_BACKUP);
    }
    
    private void showProgress(String message) {
        progressBar.setVisibility(View.VISIBLE);
        textProgress.setVisibility(View.VISIBLE);
        textProgress.setText(message);
        // Disabling both buttons keeps a second backup or restore from starting while one is in
        // progress.
        buttonCreateBackup.setEnabled(false);
        buttonRestoreBackup.setEnabled(false);
    }
    
    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        textProgress.setVisibility(View.GONE);
        buttonCreateBackup.setEnabled(true);
        buttonRestoreBackup.setEnabled(true);
    }
    
    private void updateProgress(int current, int total, String message) {
        // Only the text is replaced with the message; the bar is left as showProgress set it.
        textProgress.setText(message);
    }
    
    private void restoreBackup(Uri backupUri) {
        // Both restore entry points call this, so nothing is overwritten before the user confirms.
        showRestoreConfirmation(backupUri);
    }
    
    private void showRestoreConfirmation(Uri backupUri) {
        new AlertDialog.Builder(getContext())
                .setTitle("恢复备份")
                .setMessage("确定要恢复数据吗？这将覆盖当前的所有数据，且无法撤销。")
                .setPositiveButton("确定", (dialog, which) -> performRestore(backupUri))
                .setNegativeButton("取消", null)
                .show();
    }
    
    private void performRestore(Uri backupUri) {
        showProgress("准备恢复...");
        
        backupHelper.restoreFromUri(backupUri, new BackupHelper.RestoreCallback() {
            @Override
            public void onRestoreSuccess() {
                runOnUiThread(() -> {
                    // Success only hides the progress UI and shows a toast. The backup list is not
                    // refreshed here.
                    hideProgress();
                    Toast.makeText(getContext(), "恢复成功", Toast.LENGTH_LONG).show();
                });
            }
            
            @Override
            public void onRestoreFailure(Exception e) {
                runOnUiThread(() -> {
                    hideProgress();
                    Toast.makeText(getContext(), 
                                 "恢复失败: " + e.getMessage(), 
                                 Toast.LENGTH_LONG).show();
                });
            }
            
            @Override
            public void onProgress(int current, int total, String message) {
                // onProgress may fire many times before success or failure, and each call is
                // forwarded to updateProgress on the UI thread.
                runOnUiThread(() -> 
                    updateProgress(current, total, message));
            }
        });
    }
    
    private void shareBackupFile(File backupFile) {
        // The authority must match a FileProvider declared as package name plus ".fileprovider",
        // and the file must lie under one of its configured paths. Otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri fileUri = FileProvider.getUriForFile(
            requireContext(),
            requireContext().getPackageName() + ".fileprovider",
            backupFile);
        
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType("application/zip");
        // Grants the app chosen in the chooser temporary read access to the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        
        // createChooser makes the system show a target list each time instead of using a default
        // app.
        startActivity(Intent.createChooser(shareIntent, "分享备份文件"));
    }
    
    private void deleteBackupFile(File backupFile) {
        new AlertDialog.Builder(getContext())
                .setTitle("删除备份")
                .setMessage("确定要删除此备份文件吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    // delete returns false instead of throwing when the file cannot be removed,
                    // and the list is refreshed only on success.
                    if (backupFile.delete()) {
                        refreshBackupList();
                        Toast.makeText(getContext(), "备份已删除", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Cancelled picks and other request codes fall through, and a missing intent or URI is
        // ignored as well.
        if (requestCode == REQUEST_CODE_PICK_BACKUP && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                restoreBackup(data.getData());
            }
        }
    }
    
    // 备份文件列表适配器
    private class BackupAdapter extends RecyclerView.Adapter<BackupAdapter.BackupViewHolder> {
        
        /**
         * Holds the list passed in rather than a copy. It is null until the first refresh, during
         * which getItemCount reports 0.
         */
        private List<File> backupFiles;
        /**
         * Renders lastModified as year-month-day hour:minute in the device's default locale.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        
        public void setBackupFiles(List<File> backupFiles) {
            this.backupFiles = backupFiles;
            // Every row is rebound, since the whole list may have changed.
            notifyDataSetChanged();
        }
        
        @NonNull
        @Override
        public BackupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows are inflated without attaching to the parent, leaving that to the RecyclerView.
            View view = LayoutInflater.from(parent.getContext())
                                    .inflate(R.layout.item_backup_file, parent, false);
            return new BackupViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(@NonNull BackupViewHolder holder, int position) {
            File backupFile = backupFiles.get(position);
            holder.bind(backupFile);
        }
        
        @Override
        public int getItemCount() {
            return backupFiles != null ? backupFiles.size() : 0;
        }
        
        /**
         * An inner, non-static class, so row buttons can call the fragment's restoreBackup,
         * shareBackupFile, deleteBackupFile and requireContext.
         */
        class BackupViewHolder extends RecyclerView.ViewHolder {
            
            private final TextView textFileName, textDate, textSize;
            private final ImageButton buttonRestore, buttonShare, buttonDelete;
            
            public BackupViewHolder(@NonNull View itemView) {
                super(itemView);
                textFileName = itemView.findViewById(R.id.text_backup_filename);
                textDate = itemView.findViewById(R.id.text_backup_date);
                textSize = itemView.findViewById(R.id.text_backup_size);
                buttonRestore = itemView.findViewById(R.id.button_restore);
                buttonShare = itemView.findViewById(R.id.button_share);
                buttonDelete = itemView.findViewById(R.id.button_delete);
            }
            
            public void bind(File backupFile) {
                textFileName.setText(backupFile.getName());
                
                // lastModified is in milliseconds since the epoch and is 0 when the file is
                // missing.
                Date date = new Date(backupFile.lastModified());
                textDate.setText(dateFormat.format(date));
                
                // formatFileSize turns the byte count into a localized size string, for example
                // 1258291 bytes as roughly "1.2 MB".
                String size = Formatter.formatFileSize(itemView.getContext(), backupFile.length());
                textSize.setText(size);
                
                // Listeners are reset on every bind because holders are recycled; otherwise a
                // reused row would act on the file it showed before.
                buttonRestore.setOnClickListener(v -> {
                    // 通过FileProvider获取文件URI用于恢复
                    Uri fileUri = FileProvider.getUriForFile(
                        requireContext(),
                        requireContext().getPackageName() + ".fileprovider",
                        backupFile);
                    // The row's file becomes a FileProvider content URI, so it follows the same
                    // restoreFromUri path as a picked document.
                    restoreBackup(fileUri);
                });
                
                buttonShare.setOnClickListener(v -> shareBackupFile(backupFile));
                
                buttonDelete.setOnClickListener(v -> deleteBackupFile(backupFile));
            }
        }
    }
}
