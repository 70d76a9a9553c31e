/*
 * Shows five guide pages in a ViewPager and then moves on to ActivityMain. Two paths lead there:
 * the start button, or reaching the last page. Both go through navigateToMain, which waits 150 ms
 * before it starts ActivityMain and finishes this activity with a fade. onResume and onPause
 * report page and session time to Umeng analytics.
 */
package com.tortatix.arc.securitytoken.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;

import java.util.ArrayList;

/**
 * 应用引导界面，继承自{@link Activity}，实现{@link ViewPager.OnPageChangeListener}接口。
 */
public class ActivityGuide extends Activity implements
        ViewPager.OnPageChangeListener {

    /**
     * Fields marked with ViewInject stay null until ViewInjector.injectView runs in onCreate, so
     * initViews must run after it.
     */
    @ViewInject(value = R.id.viewPager)
    private ViewPager viewPager;
    @ViewInject(value = R.id.start)
    private ImageView startButton;

    private ArrayList<View> guideViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(this).inflate(R.layout.activity_guide, null);
        setContentView(view);
        ViewInjector.injectView(this, view);
        initViews();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    private void initViews() {

        // A capacity of 5 matches the five pages added below.
        guideViews = new ArrayList<View>(5);
        LayoutInflater mInflater = LayoutInflater.from(this);

        guideViews.add(mInflater.inflate(R.layout.view_guide1, null));
        guideViews.add(mInflater.inflate(R.layout.view_guide2, null));
        guideViews.add(mInflater.inflate(R.layout.view_guide3, null));

        View endView = mInflater.inflate(R.layout.view_guide4, null);
        // ViewInjector runs a second time on the fourth page, so ids inside that page's own layout
        // can also be bound to this activity's fields.
        ViewInjector.injectView(this, endView);
        guideViews.add(endView);

        guideViews.add(mInflater.inflate(R.layout.view_guide5, null));

        // The adapter keeps this same list, so the page order here is the swipe order.
        viewPager.setAdapter(new GuidePagerAdapter(guideViews));
        viewPager.setOnPageChangeListener(this);


        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigateToMain();
            }
        });

    }

    @Override
    public void onPageSelected(int position) {
        // With five pages the last index is 4 (view_guide5), so swiping onto that page leaves the
        // guide without a button press.
        if (position == guideViews.size() - 1) {
            navigateToMain();
        }
    }

    private void navigateToMain() {
        // The Runnable is posted to a Handler on the thread that calls this method (the UI thread
        // for clicks and page events) and runs after 150 ms.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        Intent mainIntent = new Intent(ActivityGuide.this, ActivityMain.class);
                        ActivityGuide.this.startActivity(mainIntent);
                        ActivityGuide.this.finish();
                        // Called right after startActivity and finish, so the fade replaces the
                        // default transition.
                        ActivityGuide.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }

                }, 150);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //友盟页面统计
        MobclickAgent.onPageStart("ActivityGuide");
        //友盟时长统计
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //友盟页面统计
        MobclickAgent.onPageEnd("ActivityGuide");
        //友盟时长统计
        MobclickAgent.onPause(this);
    }
}
