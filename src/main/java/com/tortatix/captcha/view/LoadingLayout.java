/*
 * Builds a spinner image with a text tip under it and an endless rotation; the container dialog
 * uses it as its loading overlay. Every constructor ends in init, which creates both children
 * once. showLoadingView then re-centres the image, tightens the tip margin, sets white text and
 * starts the spin. The spin is cancelled when the view is hidden or detached, and destroy cancels
 * it for good and removes the children.
 */
package com.tortatix.captcha.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortatix.captcha.core.manager.ResManager;
import com.tortatix.captcha.utils.DeviceUtils;
import com.tortatix.captcha.utils.LogUtil;

class LoadingLayout extends RelativeLayout {

    ImageView mStateIv;
    TextView mTipTv;
    /**
     * Built once in init and reused by every showLoadingView call; destroy sets it to null.
     */
    RotateAnimation loadingAnimation = null;

    private static final float TEXT_SIZE_RETRY=16f;
    private static final int PADDING_RETRY_LANDSCAPE = 15;
    private static final int PADDING_RETRY_PORTRAIT = 5;
    private static final float TEXT_SIZE_TIP = 14f;
    private static final int MARGIN_TOP_IMG_FULL_SCREEN = 20;
    private static final int MARGIN_TOP_TIP_FULL_SCREEN = 15;
    private static final int MARGIN_BOTTOM_FULL_SCREEN = 15;
    private static final int MARGIN_TOP_TIP_SMALL_SCREEN = 4;

    public LoadingLayout(Context context) {
        this(context, null);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        mStateIv = new ImageView(context);
        ViewId.setViewId(mStateIv, ViewId.NetErrorId.ID_ERR_IMAGE);
        // The image size is in raw pixels, unlike the dp margins.
        LayoutParams layoutParams = new LayoutParams(200, 120);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams.topMargin = DeviceUtils.dip2px(context.getApplicationContext(), MARGIN_TOP_IMG_FULL_SCREEN);
        mStateIv.setLayoutParams(layoutParams);
        mStateIv.setImageResource(ResManager.getImgLoading(getContext()));
        addView(mStateIv);

        mTipTv = new TextView(context);
        ViewId.setViewId(mTipTv, ViewId.NetErrorId.ID_ERR_TIP);
        LayoutParams tipParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tipParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // The BELOW rule needs the image's id, which ViewId.setViewId assigned above.
        tipParams.addRule(RelativeLayout.BELOW, mStateIv.getId());
        tipParams.topMargin = DeviceUtils.dip2px(context, MARGIN_TOP_TIP_FULL_SCREEN);
        mTipTv.setLayoutParams(tipParams);
        mTipTv.setTextSize(TEXT_SIZE_TIP);
        mTipTv.setTextColor(ResManager.getColorNetErrorTip(context));
        mTipTv.setText(ResManager.getString(getContext(), "pw_captcha_loading"));
        mTipTv.setSingleLine();

        addView(mTipTv);

        // setPadding takes pixels, so this is 15 px left and right and 5 px top and bottom.
        this.setPadding(PADDING_RETRY_LANDSCAPE, PADDING_RETRY_PORTRAIT, PADDING_RETRY_LANDSCAPE, PADDING_RETRY_PORTRAIT);
        this.setBackgroundColor(ResManager.getColorLoadingBg(getContext()));

        // Pivots at half the image's width and height so it spins in place, taking 1500 ms per
        // turn at linear speed and restarting until cancelled.
        loadingAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);
        loadingAnimation.setDuration(1500);
        loadingAnimation.setFillAfter(true);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        loadingAnimation.setRepeatMode(Animation.RESTART);
        loadingAnimation.setRepeatCount(Animation.INFINITE);

    }

    void showLoadingView() {
        LayoutParams layoutParams = (LayoutParams) mStateIv.getLayoutParams();
        // Added on top of the horizontal rule from init, so the image is also centred vertically.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mStateIv.setLayoutParams(layoutParams);
        mStateIv.setImageResource(ResManager.getImgLoading(getContext()));
        mStateIv.startAnimation(loadingAnimation);

        LayoutParams params = (LayoutParams) mTipTv.getLayoutParams();
        // Replaces the 15 dp top margin from init with 4 dp.
        params.topMargin = DeviceUtils.dip2px(getContext(), MARGIN_TOP_TIP_SMALL_SCREEN);
        params.addRule(RelativeLayout.BELOW, mStateIv.getId());
        mTipTv.setLayoutParams(params);
        mTipTv.setText(ResManager.getString(getContext(), "pw_captcha_loading"));
        mTipTv.setTextColor(Color.WHITE);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        LogUtil.d("visibility = "+visibility);
        // This only cancels the spin; showing the view again does not restart it until
        // showLoadingView calls startAnimation.
        if(null != loadingAnimation && (visibility == View.INVISIBLE || visibility == View.GONE)) {
            loadingAnimation.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if(null != loadingAnimation) {
            loadingAnimation.cancel();
        }
        super.onDetachedFromWindow();
    }

    public void destroy() {
        // After this the animation is null and the layout has no children.
        if(null != loadingAnimation) {
            loadingAnimation.cancel();
            loadingAnimation = null;
        }
        this.removeAllViews();
    }
}
