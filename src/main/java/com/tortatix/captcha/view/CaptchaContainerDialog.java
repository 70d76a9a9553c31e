/*
 * Hosts a captcha view in a transparent, full-window dialog fragment and relays the captcha's
 * callbacks to a delegate on the main thread. A caller runs init with a config, addChild with the
 * captcha, then doShow with a ticket; onCreate reads the ticket from the arguments, onCreateView
 * builds the layout, and onViewCreated starts loading. handleStateLayout swaps loading, timeout
 * and network-error overlays into the central frame, all sized by the shared stateLayoutLp.
 * Success, an expired ticket, the close icon, the error overlay's close action or a tap on the
 * backdrop dismiss the dialog. onDestroyView then releases the captcha, config, context and
 * pending posts and tells the dismiss listener.
 */
package com.tortatix.captcha.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tortatix.captcha.CaptchaConfig;
import com.tortatix.captcha.ICaptchaActionCallback;
import com.tortatix.captcha.core.CaptchaState;
import com.tortatix.captcha.core.ICaptcha;
import com.tortatix.captcha.core.manager.ErrorManager;
import com.tortatix.captcha.utils.CheckUtil;
import com.tortatix.captcha.utils.DeviceUtils;
import com.tortatix.captcha.utils.LogUtil;
import com.tortatix.captcha.utils.RUtil;

public class CaptchaContainerDialog extends DialogFragment implements ICaptchaContainer, StateLayout.OnNetErrorListener{

    //Main UI stuff
    private Handler mMainHandler = new Handler();

    //container stuff
    private FrameLayout mContentView;
    /**
     * Both overlays are created in onCreateView, and only one of them sits inside mContentView at
     * a time.
     */
    private LoadingLayout mLoadingLayout;
    private StateLayout mErrorLayout;
    private Activity mContext;

    /**
     * Shared by both overlays; it starts at 0 by 0 in onCreateView and gets a real size only when
     * populateICaptchaViewLayoutParams runs, which happens only if a captcha child exists.
     */
    private FrameLayout.LayoutParams stateLayoutLp = null;

    private LinearLayout mCaptchaToolsLayout;

    //captcha SDK stuff
    CaptchaConfig mConfig;
    private ICaptcha iCaptcha;
    private ICaptchaContainerDismissListener dismissListener;

    /**
     * Sizes in dp taken from the config; 0 or less means wrap content.
     */
    int mViewHeight = 0;
    int mViewWidth = 0;
    boolean enableCaptchaToolsBar;
    private String mIcCloseRes;

    /**
     * Ticket handed to the captcha's loadCaptcha; it stays empty until onCreate reads it from
     * saved state or arguments.
     */
    private String mTicket = "";

    private static final float DEFAULT_RATE = 0.6f;
    private static final float DEFAULT_WIDTH = 300f, DEFAULT_HEIGHT = DEFAULT_WIDTH * DEFAULT_RATE;
    private static final String FG_PARAMS_KEY_TICKET = "ticket";

    private ICaptchaActionCallback delegateActionCallback = null;
    private View captchaView;
    /**
     * The overlay currently inside mContentView, or null when the captcha view shows alone.
     */
    View stateVp = null;



    public void setICaptchaActionCallback(ICaptchaActionCallback delegateActionCallback) {
        this.delegateActionCallback = delegateActionCallback;
    }

    public void setDismissListener(ICaptchaContainerDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void init(CaptchaConfig config) {
        LogUtil.d("init ");
        // A null config is ignored, leaving the sizes at 0 (wrap content), the tool bar off and
        // mConfig null; setUpContentView tolerates a null mConfig by skipping the rounded
        // background.
        if(CheckUtil.checkNotNull(config)) {
            this.mConfig = config;
            mViewHeight = mConfig.getHeight();
            mViewWidth = mConfig.getWidth();
            enableCaptchaToolsBar = mConfig.isEnableCaptchaToolsBar();
            mIcCloseRes = mConfig.getIconCloseRes();
        }
    }

    @Override
    public void addChild(ICaptcha iCaptcha) {
        LogUtil.d("addChild " + iCaptcha);
        this.iCaptcha = iCaptcha;
        // Registers this container as the captcha's callback so its events pass through the relays
        // below; onDestroyView detaches it again.
        this.iCaptcha.setCaptchaActionCallback(this);
    }

    @Override
    public ICaptcha getChild() {
        return iCaptcha;
    }

    void handleStateLayout(CaptchaState state) {
        // Posted so it can be called from any thread. The old overlay is removed first, so at most
        // one overlay covers the captcha. Any other state, such as ORDINARY, adds nothing, and
        // that is how a successful init clears the spinner.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != stateVp) {
                    mContentView.removeView(stateVp);
                    stateVp = null;
                }
                if(CaptchaState.LOADING == state) {
                    mLoadingLayout.showLoadingView();
                    stateVp = mLoadingLayout;
                }else if (CaptchaState.TIMEOUT == state) {
                    String msg = ErrorManager.getInstance().getErrorMessage(ErrorManager.NET_LOAD_TIMEOUT);
                    mErrorLayout.showErrorView(msg);
                    stateVp = mErrorLayout;
                }else if (CaptchaState.NET_ERROR == state) {
                    String msg = ErrorManager.getInstance().getErrorMessage(ErrorManager.NET_ERROR);
                    mErrorLayout.showErrorView(msg);
                    stateVp = mErrorLayout;
                }
                // Added after the captcha view, so the overlay draws above it, centred with the
                // shared size.
                if (null != stateVp) {
                    stateVp.setLayoutParams(stateLayoutLp);
                    mContentView.addView(stateVp);
                }
            }
        });
    }


    public void loadCaptcha() {
        LogUtil.d("loadCaptcha");
        // Without a child there is nothing to load, for example when the fragment is shown again
        // after onDestroyView nulled it, so the dialog closes.
        if(null == iCaptcha) {
            LogUtil.d("iCaptcha == null , doDismiss");
            doDismiss();
            return;
        }
        // handleStateLayout only posts, so the captcha's load call below starts before the spinner
        // actually appears.
        handleStateLayout(CaptchaState.LOADING);
        iCaptcha.loadCaptcha(mTicket);
    }

    /*
    Implementation of StateLayout.OnNetErrorListener start.
    StateLayout.OnNetErrorListener
     */
    @Override
    public void onReload() {
        loadCaptcha();
    }

    @Override
    public void onErrorClose() {
        doDismiss();
    }

    /*
    Implementation of StateLayout.OnNetErrorListener end.
     */


    /*
    Implementation of ICaptchaActionCallback start
     */
    @Override
    public void onInitSuccess() {
        LogUtil.p("onInitSuccess ");
        // Inside this runnable handleStateLayout queues a further runnable, so the delegate hears
        // onInitSuccess before the loading overlay is removed.
        mMainHandler.post(() -> {
            handleStateLayout(CaptchaState.ORDINARY);
            if(null != delegateActionCallback) {
                delegateActionCallback.onInitSuccess();
            }
        });
    }

    @Override
    public void onInitFailed(int state, String msg) {
        LogUtil.p("onInitFailed ",state,msg);
        mMainHandler.post(() -> {
            if(null != delegateActionCallback) {
                delegateActionCallback.onInitFailed(state, msg);
            }
        });
    }

    @Override
    public void onLoading(int progress) {
        mMainHandler.post(() -> {
            LogUtil.d("onLoading "+progress);
            if(null != delegateActionCallback) {
                delegateActionCallback.onLoading(progress);
            }
        });
    }

    @Override
    public void onSuccess(String result, String ticket) {
        LogUtil.d("onSuccess "+ ticket);
        mMainHandler.post(() -> {
            if(null != delegateActionCallback) {
                delegateActionCallback.onSuccess(result, ticket);
            }
        });
        // Queued after the relay on the same handler with a 200 ms delay, so the delegate gets
        // onSuccess before the dismissal; that dismissal ends in onDestroyView, which clears
        // anything still pending.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doDismiss();
            }
        }, 200);
    }

    @Override
    public void onFailed(int state, String msg) {
        LogUtil.d("onFailed "+ msg);
        mMainHandler.post(() -> {
            // Only these two network codes get an overlay, whose reload and close actions come
            // back through onReload and onErrorClose; any other failure code is only relayed.
            if(state == ErrorManager.NET_ERROR) {
                handleStateLayout(CaptchaState.NET_ERROR);
            } else if(state == ErrorManager.NET_LOAD_TIMEOUT) {
                handleStateLayout(CaptchaState.TIMEOUT);
            }
            if(null != delegateActionCallback) {
                delegateActionCallback.onFailed(state, msg);
            }
        });

        // An expired ticket also closes the dialog 500 ms later, so the relay queued above runs
        // first.
        if(state == ErrorManager.ERROR_TICKET_EXPIRED){
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doDismiss();
                }
            }, 500);
        }
    }

    @Override
    public void onRefresh() {
        mMainHandler.post(() -> {});

    }

    @Override
    public void onClose() {
        // Relays the captcha's close to the delegate without dismissing the dialog.
        mMainHandler.post(() -> {
            if(null != delegateActionCallback) {
                delegateActionCallback.onClose();
            }
        });
    }

    /*
    Implementation of ICaptchaActionCallback end
     */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext=activity;
    }
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast requires the host Context to be an Activity. Older platform versions call the
        // Activity overload and newer ones call this one, and both set the same field.
        mContext=(Activity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            mTicket = savedInstanceState.getString(FG_PARAMS_KEY_TICKET);
        }
        // Arguments are read after saved state, so a ticket set by doShow overrides a restored
        // one; Bundle.getString gives null for a missing key, which replaces the empty default.
        Bundle args = getArguments();
        if(null!=args) {
            mTicket = args.getString(FG_PARAMS_KEY_TICKET);
        }
        LogUtil.p("onCreate ",FG_PARAMS_KEY_TICKET, mTicket);

    }

    /**
     * Dismisses when restored from saved state and drops the title bar on older versions.
     *
     * @param savedInstanceState Bundle
     * @return Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, which is why this runs on the
        // new dialog before it is returned.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (dialog.getWindow() != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        }
        return dialog;
    }

    /**
     * Create dialog content view.
     *
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d("onCreateView");
        // Must exist before setUpContentView, which fills it in through
        // populateICaptchaViewLayoutParams and reads its width for the tool bar.
        stateLayoutLp = new FrameLayout.LayoutParams(0, 0);
        stateLayoutLp.gravity = Gravity.CENTER;
        mLoadingLayout = new LoadingLayout(mContext);
        mErrorLayout = new StateLayout(mContext);
        // Routes the error overlay's reload and close actions to onReload and onErrorClose.
        mErrorLayout.setNetErrorListener(this);

        return setUpContentView(mContext, container);
    }

    private View setUpContentView(Context context, ViewGroup container) {

        RelativeLayout contentView = new RelativeLayout(context);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.setBackgroundColor(Color.TRANSPARENT);
        // Taps that no child consumes reach this root and dismiss the dialog.
        contentView.setOnClickListener(v -> doDismiss());

        mContentView = new FrameLayout(mContext);
        // Gives the frame the id that the tool bar's BELOW rule reads back through getId.
        ViewId.setViewId(mContentView, ViewId.BrowerId.ID_BRO_NAV);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mContentView.setLayoutParams(contentParams);
        mContentView.setBackgroundColor(Color.TRANSPARENT);
        if(null != mConfig && mConfig.isShowCorner()) {
            mContentView.setBackgroundResource(RUtil.getResDrawableId(context, "pw_captcha_dialog_bg"));
            // The padding is the corner dimension plus 20 px; a 12 px corner, for example, gives
            // 32 px on every side.
            int padding = 20 + context.getResources().getDimensionPixelSize(RUtil.getResId(context, "pw_default_container_bg_corner", "dimen"));
            mContentView.setMinimumHeight(200);
            mContentView.setPadding(padding, padding, padding, padding);
        }

        // Without a child no captcha view is added and populateICaptchaViewLayoutParams never
        // runs, so stateLayoutLp stays 0 by 0.
        if(null != iCaptcha) {
            captchaView = iCaptcha.obtainCaptchaView();
            captchaView.setLayoutParams(populateICaptchaViewLayoutParams());
            mContentView.addView(captchaView);
        }
        contentView.addView(mContentView);

        if (enableCaptchaToolsBar) {
            mCaptchaToolsLayout = new LinearLayout(context);
            // Width comes from stateLayoutLp so the bar lines up with the captcha area, and the bar
            // sits centred under it.
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                    stateLayoutLp.width,
                    DeviceUtils.dip2px(context, 38f));
            lp2.addRule(RelativeLayout.BELOW, mContentView.getId());
            lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // A 1 px gap separates the bar from the frame above it.
            lp2.topMargin = 1;
            mCaptchaToolsLayout.setLayoutParams(lp2);
            mCaptchaToolsLayout.setBackgroundColor(Color.WHITE);

            LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
                    DeviceUtils.dip2px(context, 28f),
                    DeviceUtils.dip2px(context, 28f));
            lp3.leftMargin = 25;
            lp3.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            ImageView closeIcon = new ImageView(context);
            closeIcon.setLayoutParams(lp3);
            int resIconId = RUtil.getResDrawableId(context, mIcCloseRes);
            // A resource id of 0 or less counts as not found, and the default close drawable is
            // used instead.
            if (resIconId > 0){
                closeIcon.setImageResource(resIconId);
            } else {
                closeIcon.setImageResource(RUtil.getResDrawableId(context, "pw_captcha_nav_close"));
            }
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doDismiss();
                }
            });
            mCaptchaToolsLayout.addView(closeIcon);
            contentView.addView(mCaptchaToolsLayout);
        }
        return contentView;
    }

    /**
     * Converts the configured dp size to px. A value <= 0 means WRAP_CONTENT, and the height is
     * capped at the screen height. Example: 400 dp at density 3 is 1200 px, clamped to 1000 on a
     * 1000 px screen. The overlay copies explicit sizes. A missing width becomes DEFAULT_WIDTH dp,
     * and a missing height becomes width * 0.6, so a 900 px width gives 540 px.
     */
    private FrameLayout.LayoutParams populateICaptchaViewLayoutParams() {

        int width,height;
        DeviceUtils.getScreenWidth(mContext);
        int screenHeight= DeviceUtils.getScreenHeight(mContext);

        // Unlike the height, the width is not capped to the screen size.
        width = mViewWidth <= 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : DeviceUtils.dip2px(mContext, mViewWidth);

        if(mViewHeight<=0) {
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            int tempHeight = DeviceUtils.dip2px(mContext,mViewHeight);
            height = tempHeight > screenHeight ? screenHeight : tempHeight;
        }

        stateLayoutLp.width = width > 0 ? width : DeviceUtils.dip2px(mContext, DEFAULT_WIDTH);
        stateLayoutLp.height = height > 0 ? height : (int) (stateLayoutLp.width * DEFAULT_RATE);
        stateLayoutLp.gravity = Gravity.CENTER;

        LogUtil.p("populateICaptchaViewLayoutParams ",width,height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER;
        return params;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.d("onViewCreated");
        loadCaptcha();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window fills the screen with a transparent background, so only the views built in
        // setUpContentView are visible.
        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }
        // set dialog bg
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onDestroyView() {
        // After this the fragment has no config, child or delegate, so reusing it needs init and
        // addChild again; otherwise loadCaptcha dismisses at once.
        super.onDestroyView();
        LogUtil.d("onDestroyView");
        if(null != mContentView) {
            mContentView.removeAllViews();
            mContentView = null;
        }

        if(null != mLoadingLayout) {
            mLoadingLayout.destroy();
        }

        if(null != mErrorLayout)
            mErrorLayout.destroy();

        if(null != iCaptcha) {
            iCaptcha.setCaptchaActionCallback(null);
            iCaptcha = null;
            captchaView = null;
        }

        // Drops queued relays, overlay changes and delayed dismissals, including the 200 ms and
        // 500 ms ones.
        mMainHandler.removeCallbacksAndMessages(null);
        mConfig = null;
        mContext = null;
        delegateActionCallback = null;
        if(null != dismissListener) {
            // The listener is told last, after every reference has been cleared.
            dismissListener.onContainerDismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        LogUtil.d("onDismiss");
        // Told at once: the removal that follows runs onDestroyView, which drops posted relays.
        if(null != delegateActionCallback) {
            delegateActionCallback.onClose();
        }
    }

    @Override
    public void doShow(Activity activity, String ticket) {
        LogUtil.d("doShow");
        FragmentManager fm = activity.getFragmentManager();
        // An earlier fragment still added under this tag is removed first, so a new showing
        // replaces it.
        Fragment prev = fm.findFragmentByTag("CaptchaSDK");
        if (prev != null) {
            if(prev.isAdded()) {
                LogUtil.d("findFragmentByTag added true");
                fm.beginTransaction().remove(prev).commitAllowingStateLoss();
            }else {
                LogUtil.d("findFragmentByTag but not added");
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString(FG_PARAMS_KEY_TICKET,ticket);
        // The arguments are set before show so that onCreate sees the ticket.
        setArguments(bundle);
        show(fm, "CaptchaSDK");
    }

    @Override
    public void doDismiss() {
        LogUtil.d("doDismiss");
        // The state-loss variant lets the dismissal run even after the host has saved its state,
        // since the delayed posts may fire then.
        dismissAllowingStateLoss();
    }

}
