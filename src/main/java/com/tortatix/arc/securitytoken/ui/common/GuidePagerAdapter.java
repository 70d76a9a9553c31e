/*
 * Serves a fixed list of views to a ViewPager, using each view itself as the page key.
 */
package com.tortatix.arc.securitytoken.ui.common;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * ViewPager的数据（{@link View}列表）适配器类, 继承自{@link PagerAdapter}
 */

public class GuidePagerAdapter extends PagerAdapter {
    //界面列表
    private ArrayList<View> views;

    /**
     * Keeps the caller's list, so later changes to it change the pages.
     */
    public GuidePagerAdapter(ArrayList<View> views) {
        this.views = views;
    }


    @Override
    public int getCount() {
        // A null list gives zero pages instead of failing.
        return (views == null) ? 0 : views.size();
    }


    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the view itself as the key, so an identity check matches a page
        // to its view.
        return arg0 == arg1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position), 0);
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view. It stays in the list and is added again when the page returns.
        container.removeView(views.get(position));
    }

}
