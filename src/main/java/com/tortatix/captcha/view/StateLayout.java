/*
 * Builds, in code, a white error panel: an image near the top, a single-line tip below it, a retry
 * button below the tip and an underlined close link pinned to the bottom. init creates and
 * positions the four children with the FULL_SCREEN spacing constants, and showErrorView later
 * switches them to the SMALL_SCREEN spacing, hides retry and sets the tip text. Clicks on retry
 * and close go to the OnNetErrorListener given to setNetErrorListener. destroy drops that listener
 * and removes the children.
 */
package com.tortatix.captcha.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortatix.captcha.core.manager.ResManager;
import com.tortatix.captcha.utils.DeviceUtils;

/**
 * 网络错误状态界面，提供重试和关闭操作
 */
class StateLayout extends RelativeLayout {
  /**
   * Used twice: converted through DeviceUtils.dip2px as the retry button's inner padding, and
   * passed unconverted to this layout's own setPadding at the end of init.
   */
  private static final int PADDING_RETRY_LANDSCAPE = 15;      //左右padding
  private static final int PADDING_RETRY_PORTRAIT = 5;        //上下padding

  /**
   * init applies every FULL_SCREEN value and showErrorView overwrites them with the matching
   * SMALL_SCREEN value; all of them are passed through DeviceUtils.dip2px first.
   */
  private static final int MARGIN_BOTTOM_FULL_SCREEN = 15;         //大屏和关闭之间距离
  private static final int MARGIN_BOTTOM_SMALL_SCREEN = 5;     //小屏和关闭之间距离

  private static final int MARGIN_TOP_IMG_FULL_SCREEN = 20;       //大屏图片距离顶部
  private static final int MARGIN_TOP_IMG_SMALL_SCREEN = 25;      //小屏图片距离顶部
  private static final int MARGIN_TOP_TIP_FULL_SCREEN = 15;        //大屏TIP距离图片
  private static final int MARGIN_TOP_TIP_SMALL_SCREEN = 4;   //小屏TIP距离图片

  /**
   * TextView.setTextSize(float) reads these as scaled pixels, so both follow the user's font size
   * setting.
   */
  private static final float TEXT_SIZE_TIP = 16;
  private static final float TEXT_SIZE_RETRY = 16;

  TextView mTipTv;
  TextView mRetryTv;
  TextView mCloseTv;

  ImageView mStateIv;

  /**
   * May be null; both click handlers check for that and then do nothing.
   */
  OnNetErrorListener mNetErrorListener;

  /**
   * onReload is fired by the retry button and onErrorClose by the close link.
   */
  interface OnNetErrorListener {
    void onReload();

    void onErrorClose();
  }

  public StateLayout(Context context) {
    this(context, null);
  }

  public StateLayout(Context context, AttributeSet attrs) {
    this(context, attrs, -1);
  }

  public StateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  /**
   * Views are created in chain order because each RelativeLayout BELOW rule reads the id of the
   * view above it, which must already be set when the rule is added.
   */
  private void init(Context context) {
    mStateIv = new ImageView(context);
    // Must run before the tip's BELOW rule reads mStateIv.getId().
    ViewId.setViewId(mStateIv, ViewId.NetErrorId.ID_ERR_IMAGE);

    // Width and height are raw pixel values here, unlike the margins, which go through dip2px.
    RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(220, 120);
    ivParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    ivParams.topMargin = DeviceUtils.dip2px(context.getApplicationContext(),
        MARGIN_TOP_IMG_FULL_SCREEN);
    mStateIv.setLayoutParams(ivParams);
    mStateIv.setImageResource(ResManager.getImgNavError(getContext()));
    addView(mStateIv);

    //网络连接不可用提示
    mTipTv = new TextView(context);
    ViewId.setViewId(mTipTv, ViewId.NetErrorId.ID_ERR_TIP);
    LayoutParams tipParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    tipParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    // Anchors the tip under the image; without an id on mStateIv this rule would have nothing to
    // refer to.
    tipParams.addRule(RelativeLayout.BELOW, mStateIv.getId());
    tipParams.topMargin = DeviceUtils.dip2px(context, MARGIN_TOP_TIP_FULL_SCREEN);
    mTipTv.setLayoutParams(tipParams);
    mTipTv.setTextSize(TEXT_SIZE_TIP);
    mTipTv.setTextColor(ResManager.getColorNetErrorTip(context));
    mTipTv.setText(ResManager.getString(context, "pw_captcha_net_error"));
    mTipTv.setSingleLine();
    addView(mTipTv);

    //重新加载按钮
    mRetryTv = new TextView(context);
    RelativeLayout.LayoutParams reloadParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    reloadParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    // Reuses the tip spacing constant for the gap between the tip and the retry button.
    reloadParams.topMargin = DeviceUtils.dip2px(context, MARGIN_TOP_TIP_FULL_SCREEN);
    reloadParams.addRule(RelativeLayout.BELOW, mTipTv.getId());
    mRetryTv.setLayoutParams(reloadParams);
    // Horizontal padding uses the 15 constant and vertical padding the 5 constant, so the button
    // is wider than it is tall around its text.
    int padding = DeviceUtils.dip2px(context, PADDING_RETRY_LANDSCAPE);
    int top = DeviceUtils.dip2px(context, PADDING_RETRY_PORTRAIT);
    mRetryTv.setPadding(padding, top, padding, top);
    int drawableResId = ResManager.getDrawableNetErrorRetry(context);
    // Only a positive value is used as a resource id; otherwise the Drawable from
    // getDefaultDrawableNetErrorRetry is set.
    if (drawableResId > 0) {
      mRetryTv.setBackgroundResource(drawableResId);
    } else {
      mRetryTv.setBackground(ResManager.getDefaultDrawableNetErrorRetry(context));
    }
    mRetryTv.setText(ResManager.getString(context, "pw_captcha_net_error_retry"));
    mRetryTv.setTextSize(TEXT_SIZE_RETRY);
    mRetryTv.setTextColor(Color.WHITE);
    mRetryTv.setSingleLine();
    addView(mRetryTv);

    //关闭
    mCloseTv = new TextView(context);
    RelativeLayout.LayoutParams closeParam = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    closeParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    // Pinned to the bottom edge on its own, not chained under the retry button, so its position
    // does not depend on the views above.
    closeParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
    closeParam.bottomMargin = DeviceUtils.dip2px(context.getApplicationContext(),
        MARGIN_BOTTOM_FULL_SCREEN);

    mCloseTv.setLayoutParams(closeParam);
    mCloseTv.setText(ResManager.getString(context, "pw_captcha_net_error_close"));
    mCloseTv.setTextSize(TEXT_SIZE_TIP);
    // OR-ing keeps the paint flags already set and adds only underlining.
    mCloseTv.setPaintFlags(mCloseTv.getPaintFlags() |
        Paint.UNDERLINE_TEXT_FLAG);
    mCloseTv.setSingleLine();
    addView(mCloseTv);
    setPadding(PADDING_RETRY_LANDSCAPE, PADDING_RETRY_PORTRAIT, PADDING_RETRY_LANDSCAPE,
        PADDING_RETRY_PORTRAIT);

    mRetryTv.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The null check makes clicks before setNetErrorListener or after destroy a no-op.
        if (mNetErrorListener != null) {
          mNetErrorListener.onReload();
        }
      }
    });

    mCloseTv.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mNetErrorListener != null) {
          mNetErrorListener.onErrorClose();
        }
      }
    });
    // An opaque white background hides whatever lies behind the panel.
    setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
  }

  /**
   * Sets absolute margin values rather than adding to the current ones, so calling it again gives
   * the same layout; a null msg falls back to the default net error string.
   */
  void showErrorView(String msg) {
    mStateIv.setVisibility(View.VISIBLE);
    mTipTv.setVisibility(View.VISIBLE);
    mRetryTv.setVisibility(View.GONE);
    mCloseTv.setVisibility(View.VISIBLE);

    LayoutParams lp = (LayoutParams) mStateIv.getLayoutParams();
    lp.topMargin = DeviceUtils.dip2px(getContext(), MARGIN_TOP_IMG_SMALL_SCREEN);
    // The one-argument addRule sets the rule to TRUE, keeping the image at the top edge with the
    // smaller top margin.
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    mStateIv.setLayoutParams(lp);
    mStateIv.setImageResource(ResManager.getImgNavError(getContext()));
    // Stops any animation currently running on the image.
    mStateIv.clearAnimation();

    LayoutParams lp2 = (LayoutParams) mCloseTv.getLayoutParams();
    lp2.bottomMargin = DeviceUtils.dip2px(getContext(), MARGIN_BOTTOM_SMALL_SCREEN);
    mCloseTv.setLayoutParams(lp2);

    LayoutParams lp3 = (LayoutParams) mTipTv.getLayoutParams();
    lp3.topMargin = DeviceUtils.dip2px(getContext(), MARGIN_TOP_TIP_SMALL_SCREEN);
    mTipTv.setLayoutParams(lp3);
    mTipTv.setText(msg == null ? ResManager.getString(getContext(), "pw_captcha_net_error") : msg);
    mTipTv.setTextColor(ResManager.getColorNetErrorTip(getContext()));

    // Set even though the button is GONE after this call.
    LayoutParams lp4 = (LayoutParams) mRetryTv.getLayoutParams();
    lp4.topMargin = DeviceUtils.dip2px(getContext(), MARGIN_TOP_TIP_SMALL_SCREEN);
    mRetryTv.setLayoutParams(lp4);
  }

  void setNetErrorListener(OnNetErrorListener listener) {
    this.mNetErrorListener = listener;
  }

  /**
   * Clicks then do nothing and the layout has no children, though the view fields still point at
   * the removed views.
   */
  public void destroy(){
    this.mNetErrorListener = null;
    removeAllViews();
  }
}
