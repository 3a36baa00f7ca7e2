/*
 * Hosts a bottom navigation bar and shows one fragment at a time in R.id.fragment_container,
 * chosen by the selected item. The activity is its own selection listener:
 * onNavigationItemSelected maps the item id to a new fragment and a feature name, reports the name
 * through UmengManager.onFeatureUse, and hands the fragment to loadFragment for the replace
 * transaction. Page start and end events bracket the visible period in onResume and onPause.
 */
package com.calvivex.log.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calvivex.log.R;
import com.calvivex.log.ui.fragments.DiaryFragment;
import com.calvivex.log.ui.fragments.FinanceFragment;
import com.calvivex.log.ui.fragments.GoalFragment;
import com.calvivex.log.ui.fragments.ProfileFragment;
import com.calvivex.log.ui.fragments.TodoFragment;
import com.calvivex.log.utils.UmengManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * 应用主Activity
 * 负责管理底部导航和主要Fragment的切换
 */
public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    private BottomNavigationView bottomNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 初始化底部导航
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);

        // 默认显示日记页面
        if (savedInstanceState == null) {
            // Runs only on a fresh start. After recreation the fragment manager restores the
            // previous fragment itself, so loading here would replace it and record an extra diary
            // event.
            loadFragment(new DiaryFragment());
            UmengManager.onFeatureUse(this, "diary");
        }
    }

    /**
     * 加载指定的Fragment
     */
    private boolean loadFragment(Fragment fragment) {
        // A null fragment means no menu id matched, and returning false then tells the navigation
        // view not to select that item.
        if (fragment != null) {
            // A sub-page that ProfileFragment put on the back stack is dropped first, so Back can't
            // bring it back over the new page.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // replace removes whatever fragment is already in the container before adding the new
            // one, so the container holds one page at a time.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
            return true;
        }
        return false;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Fragment fragment = null;
        String featureName = "";

        int itemId = item.getItemId();
        if (itemId == R.id.navigation_diary) {
            fragment = new DiaryFragment();
            featureName = "diary";
        } else if (itemId == R.id.navigation_finance) {
            fragment = new FinanceFragment();
            featureName = "finance";
        } else if (itemId == R.id.navigation_voice) {
            // The voice menu item opens GoalFragment and is counted as "goal".
            fragment = new GoalFragment();
            featureName = "goal";
        } else if (itemId == R.id.navigation_todo) {
            fragment = new TodoFragment();
            featureName = "todo";
        } else if (itemId == R.id.navigation_profile) {
            fragment = new ProfileFragment();
            featureName = "profile";
        }

        // 统计底部导航使用
        if (!featureName.isEmpty()) {
            UmengManager.onFeatureUse(this, featureName);
        }

        return loadFragment(fragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 页面统计
        UmengManager.onPageStart("MainActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 页面统计
        UmengManager.onPageEnd("MainActivity");
    }
}
