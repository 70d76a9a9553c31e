package com.tortatix.arc.securitytoken.ui.token;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.service.AdImageLoader;
import com.tortatix.arc.securitytoken.ui.bind.ScanCodeFragment;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.util.ViewInjector;

public class TokenFragment extends BaseTokenFragment {
    private final static Logger logger = Logger.getLogger(TokenFragment.class
            .getCanonicalName());
    // 是否需要更新数字
    public boolean canUpdateDigits = true;
    // 是否需要执行日升动画
    public boolean needsAnimation = true;

    private boolean pendingVerifyTip = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceStated) {
        View contentView = inflater.inflate(R.layout.fragment_token, container, false);
        ViewInjector.injectClass(this, contentView, BaseTokenFragment.class);

        if (pendingVerifyTip) {
            fadeOutVerifyTip();
            pendingVerifyTip = false;
        }

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected View.OnClickListener getScanClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AbstractActivitySys) getActivity()).showPage(ScanCodeFragment.class);
            }
        };
    }

    @Override
    protected void loadBackground() {
        AdImageLoader.loadImage(getActivity(), new AdImageLoader.ImageLoadCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                logger.debug("onGetBackgroundImage()");
                if (bitmap == null
                        || bitmap.isRecycled()) {
                    logger.error("onGetBackgroundImage() error!!!");
                    return;
                }
                logger.debug("bitmap= " + bitmap);
                backgroundImage.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    public void onCountdown(int secondsRemained, String token) {
        if (canUpdateDigits) {
            canUpdateDigits = !canUpdateDigits;
            onWindowEnd(secondsRemained, token);
        }
        tokenTime.setText(String.valueOf(secondsRemained));

        if (needsAnimation) {
            needsAnimation = false;
            startSunAnimation((32 - secondsRemained) * 1000);
        }
    }

    @Override
    public void onWindowEnd(int secondsRemained, String token) {
        needsAnimation = true;

        tokenTime.setText(String.valueOf(secondsRemained));

        int[] tokenDigits = new int[token.length()];
        for (int i = 0, len = token.length(); i < len; i++) {
            tokenDigits[i] = Integer.parseInt(token.substring(i, i + 1));
        }
        flipDigits(digitViews, tokenDigits);
    }

    @Override
    public void onRefreshed() {
        canUpdateDigits = true;
    }

    @Override
    public void onSysAction(AbstractActivitySys activitySys, Bundle bundle) {
        super.onSysAction(activitySys, bundle);
        activitySys.setFooterVisible(true);
        if (bundle != null) {
            if (!bundle.getBoolean("key_verify_tip", false) || getActivity() == null) {
                // 界面尚未就绪时，记录下这次verifyTip，待创建视图时再显示
                pendingVerifyTip = bundle.getBoolean("key_verify_tip", false);
            } else {
                fadeOutVerifyTip();
            }
        }
    }

    private void fadeOutVerifyTip() {
        if (verifySuccessTip != null) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.tip_fade_out);
            verifySuccessTip.startAnimation(animation);
        }
    }
}
