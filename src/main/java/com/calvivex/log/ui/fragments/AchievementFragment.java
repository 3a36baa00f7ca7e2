/*
 * Shows the achievement list with a tab filter and an unlock summary, fed by AchievementViewModel.
 * Each emission of the full list is copied into allAchievements. filterAchievements then derives
 * the visible subset from the selected tab, submits it to the adapter, and recomputes the counts
 * and the overall progress bar from that same subset. Unlock events from the view model open a
 * congratulation dialog, and tapping a row opens a detail dialog. checkAchievements is triggered
 * when the view is created and again on every resume.
 */
package com.calvivex.log.ui.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.log.R;
import com.calvivex.log.adapter.AchievementAdapter;
import com.calvivex.log.model.Achievement;
import com.calvivex.log.viewmodel.AchievementViewModel;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class AchievementFragment extends Fragment {

    private RecyclerView recyclerView;
    private AchievementAdapter adapter;
    private AchievementViewModel viewModel;
    /**
     * textTotalCount is set to null in onCreateView, so updateAchievementProgress always writes
     * the combined unlocked/total text into textUnlockCount.
     */
    private TextView textUnlockCount, textTotalCount;
    private ProgressBar progressOverall;
    private TabLayout tabLayout;
    /**
     * The last full list from the view model. It stays null until the first emission, and
     * filterAchievements returns early while it is null.
     */
    private List<Achievement> allAchievements;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_achievement, container, false);
        
        recyclerView = view.findViewById(R.id.achievement_recycler_view);
        textUnlockCount = view.findViewById(R.id.text_achievement_count);
        progressOverall = view.findViewById(R.id.progress_bar_achievement);
        tabLayout = view.findViewById(R.id.tab_layout);
        // 不使用单独的总数控件，总数与解锁数一起显示
        textTotalCount = null;
        
        // 设置TabLayout
        setupTabs();
        
        // 设置RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Row taps call showAchievementDetail with the tapped achievement.
        adapter = new AchievementAdapter(this::showAchievementDetail);
        recyclerView.setAdapter(adapter);
        
        return view;
    }

    private void setupTabs() {
        // TabLayout selects the first tab added, so position 0 is already selected before the
        // listener below is attached, and no filtering runs during setup.
        tabLayout.addTab(tabLayout.newTab().setText("全部"));
        tabLayout.addTab(tabLayout.newTab().setText("日记"));
        tabLayout.addTab(tabLayout.newTab().setText("财务"));
        
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab positions follow the insertion order above: 0 all, 1 diary, 2 finance.
                filterAchievements(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }
    
    private void filterAchievements(int tabPosition) {
        if (allAchievements == null) return;
        
        List<Achievement> filteredList;
        
        // Categories are matched by substrings of the achievement name. For example, a name
        // containing "记账" appears under tab 2, and a name containing neither keyword appears only
        // under tab 0.
        switch (tabPosition) {
            case 1: // 日记
                filteredList = allAchievements.stream()
                    .filter(achievement -> achievement.getName().contains("日记"))
                    .collect(Collectors.toList());
                break;
            case 2: // 财务
                filteredList = allAchievements.stream()
                    .filter(achievement -> 
                        achievement.getName().contains("记账") || 
                        achievement.getName().contains("财务")
                    )
                    .collect(Collectors.toList());
                break;
            case 0: // 全部
            default:
                // Every branch builds a new list, so the adapter never receives the
                // allAchievements instance itself.
                filteredList = new ArrayList<>(allAchievements);
                break;
        }
        
        adapter.submitList(filteredList);
        // Counts and progress describe the filtered list, so the summary changes with the selected
        // tab.
        updateAchievementProgress(filteredList);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Observers are bound to the view lifecycle owner, so they stop when the view is destroyed
        // and are not stacked up when the view is recreated.
        super.onViewCreated(view, savedInstanceState);

        // 初始化ViewModel
        viewModel = new ViewModelProvider(this).get(AchievementViewModel.class);
        
        // 观察所有成就
        viewModel.getAllAchievements().observe(getViewLifecycleOwner(), achievements -> {
            // The list is copied so that filtering works on a fragment-owned list. The current tab
            // is then re-applied, so a new emission keeps the user's filter.
            this.allAchievements = new ArrayList<>(achievements);
            // 按当前选中的标签过滤
            filterAchievements(tabLayout.getSelectedTabPosition());
        });
        
        // 观察解锁事件
        viewModel.getUnlockEvent().observe(getViewLifecycleOwner(), this::showUnlockNotification);
        
        // 触发一次成就检查
        viewModel.checkAchievements();
    }
    
    private void updateAchievementProgress(List<Achievement> achievements) {
        int total = achievements.size();
        int unlocked = 0;
        int totalProgress = 0;
        int maxProgress = 0;

        for (Achievement achievement : achievements) {
            if (achievement.isUnlocked()) {
                unlocked++;
            }
            // Progress is summed across achievements rather than averaged per item, so 3/10 and
            // 12/30 together give 15/40.
            totalProgress += achievement.getProgress();
            maxProgress += achievement.getMaxProgress();
        }
        
        if (textTotalCount == null) {
            // 如果文本总数控件不存在，则在单个TextView中显示
            textUnlockCount.setText(String.format("已解锁: %d/%d", unlocked, total));
        } else {
            // 分别在两个TextView中显示
            textUnlockCount.setText(String.valueOf(unlocked));
            textTotalCount.setText(String.valueOf(total));
        }

        if (maxProgress > 0) {
            // Integer division truncates, so 15 * 100 / 40 = 1500 / 40 = 37. The maxProgress > 0
            // guard avoids dividing by zero for an empty list, which shows 0.
            int progressPercentage = (totalProgress * 100) / maxProgress;
            progressOverall.setProgress(progressPercentage);
        } else {
            progressOverall.setProgress(0);
        }
    }

    private void showAchievementDetail(Achievement achievement) {
        // The message combines the description, progress as "progress / max" and the unlock
        // status, with a single button that only dismisses it.
        new AlertDialog.Builder(getContext())
                .setTitle(achievement.getName())
                .setMessage(achievement.getDescription() +
                        "\n\n进度: " + achievement.getProgress() + " / " + achievement.getMaxProgress() +
                        "\n状态: " + (achievement.isUnlocked() ? "已解锁" : "未解锁"))
                .setPositiveButton("确定", null)
                .create()
                .show();
    }

    private void showUnlockNotification(Achievement achievement) {
        // Opens each time the unlock event emits, naming the unlocked achievement and its
        // description.
        new AlertDialog.Builder(getContext())
                .setTitle("成就解锁!")
                .setMessage("恭喜您解锁了成就: " + achievement.getName() + "\n\n" + achievement.getDescription())
                .setPositiveButton("太棒了!", null)
                .create()
                .show();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // 当返回此Fragment时，确保数据是最新的
        if (viewModel != null) {
            // On first display this follows right after the call in onViewCreated, so
            // checkAchievements runs twice.
            viewModel.checkAchievements();
        }
    }
}
