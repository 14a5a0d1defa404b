/*
 * Serves a list of page views to a ViewPager, mapping virtual page positions onto list indexes by
 * modulo in loop mode. CycleViewPager fills it with setData, starts at getFirstItem and turns
 * selected pages back into indexes with getRealItem.
 */
package com.rensafen.simplelife.widget.cycleview;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Each page object is the View itself. With mNoLoop false and more than one view, it exposes
 * Integer.MAX_VALUE virtual pages; with true, just the view count.
 */
public class ViewPagerAdapter extends PagerAdapter {
    protected List<View> mViews = new ArrayList<>();
    private boolean mNoLoop = false;

    public void setData(List<View> views) {
        // Null or empty input is ignored and the old views stay; otherwise the list is replaced
        // with a copy of the caller's references.
        if (views != null && views.size() > 0) {
            mViews.clear();
            mViews.addAll(views);
        }
    }

    public void clearData(ViewPager viewPager) {
        mViews.clear();
    }

    @Override
    public int getCount() {
        if (mNoLoop) {
            return mViews.size();
        }
        if (mViews.size() > 1) {
            return Integer.MAX_VALUE;
        }
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mNoLoop) {
            View view = mViews.get(position);
            if (view != null) {//防止重复问题
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
            container.addView(view);
            return view;
        }
        //防止无数据时size为0引起的崩溃问题
        if (mViews.size() > 0) {
            //防止数组角标越界(重要！！！)
            int targetPosition = position % mViews.size();
            // Java's % keeps the dividend's sign, so a negative remainder is shifted into range:
            // -1 % 3 = -1, plus 3 gives 2.
            if (targetPosition < 0) targetPosition += mViews.size();
            View view = mViews.get(targetPosition);
            if (view != null) {//防止重复问题
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
            container.addView(view);
            return view;
        }
        return null;
    }

    int getRealItem(int position) {
        if (mNoLoop) {
            return position;
        }
        if (mViews.size() > 0) {
            // Example: three views, position 3001 gives 1.
            return position % mViews.size();
        }
        return 0;
    }

    int getFirstItem() {
        if (mNoLoop) {
            return 0;
        }
        if (mViews.size() > 1) {
            // A multiple of the view count, so it folds to index 0 with that many pages left to
            // swipe back: three views start at 3000.
            return mViews.size() * 1000;
        }
        return 0;
    }

    public ViewPagerAdapter() {
    }

    public ViewPagerAdapter(boolean noLoop) {
        this.mNoLoop = noLoop;
    }

}
