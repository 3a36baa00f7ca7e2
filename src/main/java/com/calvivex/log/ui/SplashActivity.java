/*
 * Shows a timed launch animation and then routes either to the privacy dialog or straight to
 * MainActivity. onCreate starts a fade on the logo and a scale on the decoration, reveals the name
 * and slogan after short delays, and after SPLASH_DISPLAY_TIME, or when the logo fade ends if that
 * comes first, hands off to processFirstLaunch.
 * That step reads the first-launch flag from MMKVManager and the consent state from
 * PrivacyPolicyManager. Every path ends in navigateToMainActivity or finishApp.
 */
package com.calvivex.log.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvivex.log.R;
import com.calvivex.log.utils.MMKVManager;
import com.calvivex.log.utils.PrivacyPolicyManager;

public class SplashActivity extends AppCompatActivity {

    private static final long SPLASH_DISPLAY_TIME = 800; // 启动动画时间：800毫秒

    private boolean isAnimationFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置全屏
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // The layout flags above draw content behind the status bar, and a transparent bar color
        // lets the splash layout fill the whole screen.
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        setContentView(R.layout.activity_splash);

        // 获取视图元素
        ImageView imageView = findViewById(R.id.imageView);
        TextView appName = findViewById(R.id.app_name);
        TextView appSlogan = findViewById(R.id.app_slogan);
        ImageView inkDecoration = findViewById(R.id.inkDecoration);

        // 创建淡入动画
        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        // The logo fades from fully transparent to opaque over the same 800 ms used for
        // SPLASH_DISPLAY_TIME.
        fadeInAnimation.setDuration(SPLASH_DISPLAY_TIME);

        // 添加减速插值器
        Interpolator interpolator = new DecelerateInterpolator();
        fadeInAnimation.setInterpolator(interpolator);

        // 应用动画到Logo
        imageView.startAnimation(fadeInAnimation);

        // 创建印章缩放动画
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                0.1f, 1.0f, 0.1f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // The decoration grows from 10% to full size in both axes around its own center, because
        // the pivots are 0.5 relative to itself. It runs for 1000 ms, 200 ms longer than the logo
        // fade, and shares the same decelerating interpolator.
        scaleAnimation.setDuration(1000);
        scaleAnimation.setInterpolator(interpolator);

        // 添加动画监听器
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fade's end and the delayed task at the end of onCreate may come in either
                // order, for example under main-thread load; whichever comes first starts the flow.
                if (!isAnimationFinished) {
                    isAnimationFinished = true;
                    processFirstLaunch();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // 顺序显示应用名称和标语
        new Handler().postDelayed(() -> {
            // The no-argument Handler posts to the main thread's looper, so the name appears 100
            // ms after onCreate and the slogan at 200 ms, both on the UI thread.
            appName.setVisibility(View.VISIBLE);
        }, 100);

        new Handler().postDelayed(() -> {
            appSlogan.setVisibility(View.VISIBLE);
        }, 200);

        // 应用印章动画
        inkDecoration.startAnimation(scaleAnimation);

        // 跳转到主应用
        new Handler().postDelayed(() -> {
            // The task continues only while the flag is still false, and it sets the flag before
            // calling processFirstLaunch, so the flow starts at most once.
            if (!isAnimationFinished) {
                isAnimationFinished = true;
                processFirstLaunch();
            }
        }, SPLASH_DISPLAY_TIME);
    }
    
    /**
     * 处理首次启动逻辑
     * 包括首次启动检测和隐私政策显示
     */
    private void processFirstLaunch() {
        // 首次启动检测
        if (MMKVManager.isFirstLaunch()) {
            // 首次启动处理
            showPrivacyPolicyForFirstLaunch();
            // 标记为已启动过，避免后续启动时再次显示
            MMKVManager.setLaunched();
            
            // 提示首次启动
            Toast.makeText(this, "首次启动应用", Toast.LENGTH_SHORT).show();
        } else {
            // 不是首次启动，但仍需检查是否同意隐私政策
            checkPrivacyPolicy();
        }
    }
    
    /**
     * 首次启动时显示隐私政策对话框
     */
    private void showPrivacyPolicyForFirstLaunch() {
        // Agreeing opens MainActivity, and declining only finishes this activity.
        PrivacyPolicyManager.showPrivacyDialog(this, 
            this::navigateToMainActivity,
            this::finishApp);
    }
    
    /**
     * 检查隐私政策状态
     */
    private void checkPrivacyPolicy() {
        // Reached on every launch after the first. The first launch marks itself as launched as
        // soon as the dialog is shown, not after the user answers, so a user who left that dialog
        // unanswered sees it again here whenever isPrivacyAgreed returns false.
        if (PrivacyPolicyManager.isPrivacyAgreed(this)) {
            // 已同意隐私政策，直接跳转
            navigateToMainActivity();
        } else {
            // 未同意隐私政策，显示弹窗
            PrivacyPolicyManager.showPrivacyDialog(this, 
                this::navigateToMainActivity,
                this::finishApp);
        }
    }
    
    /**
     * 导航到主Activity
     */
    private void navigateToMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }
    
    /**
     * 结束应用
     */
    private void finishApp() {
        // Declining consent ends here without starting MainActivity.
        finish();
    }
}
