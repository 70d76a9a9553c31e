/*
 * Shows the splash screen, runs core initialization once off the UI thread, then plays a two-stage
 * fade before going to the guide or the main screen. The first onResume after onCreate starts an
 * AsyncTask that initializes CoreInitializer and TokenStorage. When it completes, startAnimation
 * runs the splash scale-and-fade, chains the background fade after it, and only then picks the
 * next activity from AppPreferences and finishes.
 */
package com.tortatix.arc.securitytoken.ui.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.analytics.MobclickAgent;
import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.core.CoreInitializer;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;
import com.tortatix.arc.securitytoken.util.AppPreferences;

/**
 * 启动屏，继承自{@link android.support.v4.app.FragmentActivity}。
 */
public class ActivitySplash extends FragmentActivity {

    private final Logger logger = Logger.getLogger("splash");
    /**
     * Set in onCreate and cleared on the first onResume, so a later resume of the same instance
     * (for example after a pause) does not run initialization or the animation again.
     */
    private boolean needNavigate = false;

    /**
     * Used both as the start delay and as the duration, so after initialization the screen changes
     * after about 500 + 500 + 300 = 1300 ms.
     */
    private static final int ANIMATION_DELAY_MS = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        needNavigate = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //友盟统计
        MobclickAgent.onPageStart("ActivitySplash");
        //友盟时长统计
        MobclickAgent.onResume(this);
        if (needNavigate) {
            needNavigate = false;
            //初始化应用数据
            initAppData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //友盟统计
        MobclickAgent.onPageEnd("ActivitySplash");
        //友盟时长统计
        MobclickAgent.onPause(this);
    }

    private void startAnimation() {
        ImageView splashImageView = (ImageView)findViewById(R.id.splash);
        ImageView splashBgImageView = (ImageView)findViewById(R.id.splash_bg);

        // With one value, ofFloat animates from the view's current alpha down to 0.
        final ObjectAnimator bgAlphaAnimator = ObjectAnimator.ofFloat(splashBgImageView, "alpha", 0.0f);
        bgAlphaAnimator.setDuration(300);
        bgAlphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                final Intent intent;
                // The guide check is read before the marks below are written, so this launch still
                // sees the old value.
                if (AppPreferences.isVersion4FirstGuide(getApplicationContext()))
                    intent = new Intent(ActivitySplash.this, ActivityGuide.class);
                else
                    intent = new Intent(ActivitySplash.this, ActivityMain.class);
                // Both marks are written on every path, whether the guide or the main screen was
                // chosen.
                AppPreferences.markFirstGuideDone(getApplicationContext());
                AppPreferences.markVersion4FirstGuideDone(getApplicationContext());
                startActivity(intent);
                finish();
            }
        });

        ObjectAnimator splashXAnimator = ObjectAnimator.ofFloat(splashImageView, "scaleX", 1.7f);
        ObjectAnimator splashYAnimator = ObjectAnimator.ofFloat(splashImageView, "scaleY", 1.7f);
        ObjectAnimator splashAlphaAnimator = ObjectAnimator.ofFloat(splashImageView, "alpha", 0.0f);

        AnimatorSet splashAnimatorHolder = new AnimatorSet();
        splashAnimatorHolder.setStartDelay(ANIMATION_DELAY_MS);
        splashAnimatorHolder.playTogether(splashXAnimator, splashYAnimator, splashAlphaAnimator);
        splashAnimatorHolder.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The background fade starts only when the whole splash set has ended.
                bgAlphaAnimator.start();
            }
        });

        splashAnimatorHolder.setDuration(ANIMATION_DELAY_MS);
        splashAnimatorHolder.setInterpolator(new LinearInterpolator());
        splashAnimatorHolder.start();
    }



    /**
     * 初始化程序数据
     */
    private void initAppData() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // Wall-clock start, used to log how long the initialization calls take.
                long beginTime = System.currentTimeMillis();
                //初始化一些核心数据
                CoreInitializer.initialize(getApplicationContext());
                TokenStorage.init(getApplicationContext());

                logger.error("updateData and initData ' s  " +
                        " time=" + ( System.currentTimeMillis() - beginTime) + "ms");

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // onPostExecute runs on the UI thread after doInBackground returns, so the
                // animation starts only once initialization has finished.
                startAnimation();
            }
        }.execute();
    }


}
