/*
 * Profile page whose three rows each open a new instance of another page, which replaces whatever
 * fills the activity's fragment_container.
 */
package com.calvivex.log.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calvivex.log.R;

/**
 * 我的：成就、备份与恢复、数据导出的入口
 */
public class ProfileFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        view.findViewById(R.id.layout_achievements).setOnClickListener(v -> open(new AchievementFragment()));
        view.findViewById(R.id.layout_backup_restore).setOnClickListener(v -> open(new BackupRestoreFragment()));
        view.findViewById(R.id.layout_export).setOnClickListener(v -> open(new ExportFragment()));
        return view;
    }

    /**
     * Back returns to this page.
     */
    private void open(Fragment fragment) {
        // Added to the back stack without a name. Each click creates a fresh fragment, so a page
        // opened again starts over.
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
