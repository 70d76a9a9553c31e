package com.tortatix.arc.securitytoken.ui.token;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.FragmentSysFooter;
import com.tortatix.arc.securitytoken.util.ViewInjector;

public class TempTokenFragment extends BaseTokenFragment {
    private final static Logger logger = Logger.getLogger(TempTokenFragment.class
            .getCanonicalName());
    // 是否需要更新数字
    public boolean canUpdateDigits = true;
    // 是否需要执行日升动画
    public boolean needsAnimation = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_token_temp, container, false);
        ViewInjector.injectClass(this, contentView, BaseTokenFragment.class);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tokenContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AbstractActivitySys activitySys = (AbstractActivitySys) getActivity();
                activitySys.selectTab(FragmentSysFooter.TabId.AccountFragment, false);
            }
        });

    }

    @Override
    protected View.OnClickListener getScanClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AbstractActivitySys activitySys = (AbstractActivitySys) getActivity();
                activitySys.selectTab(FragmentSysFooter.TabId.AccountFragment, false);
            }
        };
    }

    @Override
    protected void loadBackground() {
        backgroundImage.setImageBitmap(((BitmapDrawable) getActivity().getResources().
                getDrawable(R.drawable.bg_token)).getBitmap());
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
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
        flipDigits(digitViews, randomDigits());
    }

    @Override
    public void onRefreshed() {
        canUpdateDigits = true;
    }

    private int[] randomDigits() {
        int[] result = new int[6];
        for (int i = 0; i < 6; i++) {
            result[i] = (int) (Math.random() * 10);
        }
        return result;
    }
}
