package com.tortatix.arc.securitytoken.ui.token;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.core.TokenManager;
import com.tortatix.arc.securitytoken.database.MessageDao;
import com.tortatix.arc.securitytoken.service.MessageService;
import com.tortatix.arc.securitytoken.ui.message.MessageFragment;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.util.DimenUtils;
import com.tortatix.arc.securitytoken.util.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseTokenFragment extends BaseSystemFragment
        implements TokenManager.TokenListener {
    // 数字对应的图片资源
    protected static HashMap<Integer, Integer> tokenDrawables;

    static {
        tokenDrawables = new HashMap<>(10);
        tokenDrawables.put(0, R.drawable.token_0);
        tokenDrawables.put(1, R.drawable.token_1);
        tokenDrawables.put(2, R.drawable.token_2);
        tokenDrawables.put(3, R.drawable.token_3);
        tokenDrawables.put(4, R.drawable.token_4);
        tokenDrawables.put(5, R.drawable.token_5);
        tokenDrawables.put(6, R.drawable.token_6);
        tokenDrawables.put(7, R.drawable.token_7);
        tokenDrawables.put(8, R.drawable.token_8);
        tokenDrawables.put(9, R.drawable.token_9);
    }

    // 全部特效时长
    private final int animationDuration = 32 * 1000;

    private enum CardSide {
        FRONT, BEHIND
    }

    @ViewInject(value = R.id.bg_token)
    protected ImageView backgroundImage;

    @ViewInject(value = R.id.token_content)
    protected RelativeLayout tokenContent;

    @ViewInject(value = R.id.scanCodeImageView)
    protected ImageView scanCodeImage;

    @ViewInject(value = R.id.email)
    protected ImageView emailIcon;

    @ViewInject(value = R.id.email_new)
    protected ImageView emailNewIcon;

    @ViewInject(value = R.id.token)
    protected RelativeLayout tokenLayout;

    @ViewInject(value = R.id.num_1_front)
    protected ImageView num1Front;

    @ViewInject(value = R.id.num_1_behind)
    protected ImageView num1Behind;

    @ViewInject(value = R.id.num_2_front)
    protected ImageView num2Front;

    @ViewInject(value = R.id.num_2_behind)
    protected ImageView num2Behind;

    @ViewInject(value = R.id.num_3_front)
    protected ImageView num3Front;

    @ViewInject(value = R.id.num_3_behind)
    protected ImageView num3Behind;

    @ViewInject(value = R.id.num_4_front)
    protected ImageView num4Front;

    @ViewInject(value = R.id.num_4_behind)
    protected ImageView num4Behind;

    @ViewInject(value = R.id.num_5_front)
    protected ImageView num5Front;

    @ViewInject(value = R.id.num_5_behind)
    protected ImageView num5Behind;

    @ViewInject(value = R.id.num_6_front)
    protected ImageView num6Front;

    @ViewInject(value = R.id.num_6_behind)
    protected ImageView num6Behind;

    @ViewInject(value = R.id.token_line)
    protected ImageView tokenLine;

    @ViewInject(value = R.id.token_sun)
    protected ImageView tokenSun;

    @ViewInject(value = R.id.token_time)
    protected TextView tokenTime;

    @ViewInject(value = R.id.verify_success_tip)
    protected TextView verifySuccessTip;

    private BroadcastReceiver messageUpdateReceiver;

    protected ArrayList<ImageView> digitViews = new ArrayList<>(12);
    private CardSide side = CardSide.FRONT;
    private int tokenWidth = 0;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A rebuilt view brings new digit views in place of the old ones.
        digitViews.clear();
        digitViews.add(num1Front);
        digitViews.add(num1Behind);
        digitViews.add(num2Front);
        digitViews.add(num2Behind);
        digitViews.add(num3Front);
        digitViews.add(num3Behind);
        digitViews.add(num4Front);
        digitViews.add(num4Behind);
        digitViews.add(num5Front);
        digitViews.add(num5Behind);
        digitViews.add(num6Front);
        digitViews.add(num6Behind);

        emailIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AbstractActivitySys) getActivity()).showPage(MessageFragment.class);
            }
        });

        scanCodeImage.setOnClickListener(getScanClickListener());

        /**
         * 获取token布局宽度
         */
        tokenLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tokenLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                tokenWidth = tokenLayout.getWidth();
                TokenManager.getInstance(getActivity()).addListener(BaseTokenFragment.this);
            }
        });

        // 注册消息更新的广播
        registerMessageReceiver();

        loadBackground();

    }

    private void registerMessageReceiver() {
        // 服务启动就更新红点出来和启动定时的服务
        updateMessageDot();
        getActivity().startService(new Intent(getActivity(), MessageService.class));
        // A rebuilt view registers anew, so the receiver of the old view goes first.
        if (messageUpdateReceiver != null) {
            getActivity().unregisterReceiver(messageUpdateReceiver);
        }
        messageUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.tortatix.arc.securitytoken.action_message_update")) {
                    updateMessageDot();
                }
            }
        };

        getActivity().registerReceiver(messageUpdateReceiver, new IntentFilter("com.tortatix.arc.securitytoken.action_message_update"));
    }

    private void updateMessageDot() {
        MessageDao dao = new MessageDao(getActivity().getApplicationContext());
        boolean hasUnread = dao.hasUnread();
        emailNewIcon.setVisibility(hasUnread ? View.VISIBLE : View.GONE);
    }

    /**
     * 翻转变量
     */
    protected void flipDigits(List<ImageView> views, int... values) {
        for (int i = 0; i < views.size(); i += 2) {
            final int digit = values[i / 2];
            final ImageView front,
                    behind;
            if (side == CardSide.FRONT) {
                front = views.get(i);
                behind = views.get(i + 1);
            } else {
                front = views.get(i + 1);
                behind = views.get(i);
            }
            AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
            DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
            ObjectAnimator front2Back = ObjectAnimator.ofFloat(front, View.ROTATION_X.getName(), 0, 90);
            front2Back.setStartDelay(i * 60);
            front2Back.setDuration(600);
            front2Back.setInterpolator(accelerateInterpolator);
            final ObjectAnimator back2Front = ObjectAnimator.ofFloat(behind, View.ROTATION_X.getName(), -90, 0);
            back2Front.setDuration(600);
            back2Front.setInterpolator(decelerateInterpolator);
            front2Back.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    front.setVisibility(View.GONE);
                    behind.setBackgroundResource(tokenDrawables.get(digit));
                    behind.setVisibility(View.VISIBLE);
                    back2Front.start();
                }
            });
            front2Back.start();
        }
        side = side == CardSide.FRONT ? CardSide.BEHIND : CardSide.FRONT;
    }

    /**
     * 日升动画
     */
    protected void startSunAnimation(long seek) {
        ObjectAnimator sunTransAnimation = ObjectAnimator.ofFloat(tokenSun, "translationX", 0, tokenWidth - DimenUtils.dpToPx(getActivity(), 38));
        sunTransAnimation.setDuration(animationDuration);
        sunTransAnimation.setInterpolator(new LinearInterpolator());

        ObjectAnimator sunHalationAnimationX = ObjectAnimator.ofFloat(tokenSun, "scaleX", 1.0f, 0.7f, 1.1f, 1.0f);
        sunHalationAnimationX.setDuration(300);
        sunHalationAnimationX.setRepeatCount(ValueAnimator.INFINITE);
        sunHalationAnimationX.setInterpolator(new LinearInterpolator());

        ObjectAnimator sunHalationAnimationY = ObjectAnimator.ofFloat(tokenSun, "scaleY", 1.0f, 0.7f, 1.1f, 1.0f);
        sunHalationAnimationY.setDuration(300);
        sunHalationAnimationY.setRepeatCount(ValueAnimator.INFINITE);
        sunHalationAnimationY.setInterpolator(new LinearInterpolator());

        ObjectAnimator sunTransparencyAnimation = ObjectAnimator.ofFloat(tokenSun, "alpha", 0.2f, 0.8f, 0.9f, 1.0f, 0.9f, 0.8f, 0.2f);
        sunTransparencyAnimation.setDuration(animationDuration);
        sunTransparencyAnimation.setInterpolator(new LinearInterpolator());

        ObjectAnimator lineTransAnimation = ObjectAnimator.ofFloat(tokenLine, "translationX", 0, tokenWidth - DimenUtils.dpToPx(getActivity(), 38));
        lineTransAnimation.setDuration(animationDuration);
        lineTransAnimation.setInterpolator(new LinearInterpolator());

        ObjectAnimator lineTransparencyAnimation = ObjectAnimator.ofFloat(tokenLine, "alpha", 0.2f, 0.8f, 0.9f, 1.0f, 0.9f, 0.8f, 0.2f);
        lineTransparencyAnimation.setDuration(animationDuration);
        lineTransparencyAnimation.setInterpolator(new LinearInterpolator());

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(sunTransAnimation, lineTransAnimation, sunHalationAnimationX, sunHalationAnimationY, sunTransparencyAnimation, lineTransparencyAnimation);
        animatorSet.start();

        sunTransAnimation.setCurrentPlayTime(seek);
        sunHalationAnimationX.setCurrentPlayTime(seek);
        sunHalationAnimationY.setCurrentPlayTime(seek);
        sunTransparencyAnimation.setCurrentPlayTime(seek);
        lineTransAnimation.setCurrentPlayTime(seek);
        lineTransparencyAnimation.setCurrentPlayTime(seek);
    }

    @Override
    public void onSysAction(AbstractActivitySys activitySys, Bundle bundle) {
        super.onSysAction(activitySys, bundle);
        activitySys.setFooterVisible(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TokenManager.getInstance(getActivity()).removeListener(this);
        getActivity().unregisterReceiver(messageUpdateReceiver);
    }

    /**
     * 扫码图标的点击事件，由子类提供
     */
    protected abstract View.OnClickListener getScanClickListener();

    /**
     * 加载背景
     */
    protected abstract void loadBackground();
}
