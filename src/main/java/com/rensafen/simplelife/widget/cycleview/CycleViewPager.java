/*
 * Shows a swipeable carousel of caller-supplied views with dot indicators, an optional index/count
 * label and timed auto-advance. setPagerAdapter asks a BaseCyclePagerAdapter for one view per item
 * and builds the matching dots. It then hands the views to a ViewPagerAdapter and jumps to its
 * first item, which in loop mode lies deep inside an Integer.MAX_VALUE page range so swiping works
 * either way. onPageSelected folds the virtual page back to a real index. Auto-advance is a
 * Runnable reposted on mHandler every mIntervalTime; touches, onPause/onResume and setAutoPlay
 * cancel or restart it.
 */
package com.rensafen.simplelife.widget.cycleview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.rensafen.simplelife.CompatApplication;
import com.rensafen.simplelife.R;
import com.rensafen.simplelife.widget.ViewExtKt;
import com.rensafen.simplelife.widget.noScrollViewPager.ViewPagerEx;
import com.zwlee.utilcode.DeviceUtils;
import com.zwlee.utilcode.ResUtils;

import java.util.ArrayList;
import java.util.List;

public class CycleViewPager extends RelativeLayout implements ViewPager.OnPageChangeListener {
    public ViewPagerEx mViewPager;
    /**
     * Page views in the order the adapter shows them; for two items the one-argument
     * setPagerAdapter stores four (0,1,0,1), so the size can exceed mSize.
     */
    public List<View> mPageItemViews = new ArrayList<>();
    protected LinearLayout mIndicatorLayout;
    private LinearLayout mCountIndexLlt;
    private TextView mIndexTv;
    private TextView mCountTv;
    protected Context mContext;
    private OnPageItemClickedListener mListener;
    private OnPageChangedListener mPageChangedListener;
    private ViewPagerAdapter mAdapter;
    /**
     * Start as screen width and 9/16 of it from initView; onMeasure replaces them with any exact
     * size it is given.
     */
    protected int mWidth;//CycleViewPager的宽度
    protected int mHeight;//CycleViewPager的高度
    /**
     * Item count from the BaseCyclePagerAdapter, not the view count; while it is 0 or 1,
     * startRunning schedules nothing.
     */
    protected int mSize = 0;
    /**
     * Virtual ViewPager position, e.g. 3000 for three looping views; getCurrentItem and
     * onPageSelected reduce it to a real index.
     */
    private int mCurrentItem = 0;
    protected boolean mIsAutoPlay = false;
    protected ViewPagerAutoRunTask mAutoRunTask;
    /**
     * Milliseconds between auto-advance steps; the running task rereads it before each repost.
     */
    private int mIntervalTime = 4000;
    private int mIndicatorSpace;//px
    private int mDurationTime = 800;//ms
    protected boolean mIsShowIndicator = true;//是否显示指示器,默认显示
    private boolean mIsShowCountIndex = false;//是否显示计数器的指示,默认不显示
    /**
     * -1 selects the built-in dot drawables; otherwise the resource id is used for dots built or
     * refreshed after it is set.
     */
    private int mIndicatorSelectedResId = -1;
    private int mIndicatorUncheckedResId = -1;

    public CycleViewPager(Context context) {
        super(context);
        initView(context);
    }

    public CycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    protected void initView(Context context) {
        /* 传递进来的Context需为Activity */
        mContext = context;
        // Throws ClassCastException unless the context is an Activity. The default height keeps
        // 16:9: a 1080 px wide screen gives 1080 * 9 / 16 = 607 px after integer division.
        mWidth = DeviceUtils.getScreenPix((Activity) context).widthPixels;
        mHeight = mWidth * 9 / 16;

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Attaching to this layout makes the inflated pager, dot row and label its children, so
        // the findViewById calls below resolve.
        inflater.inflate(R.layout.view_cycle_viewpager, this, true);

        mViewPager = findViewById(R.id.cycle_viewPager);
        mViewPager.setDuration(mDurationTime);
        mViewPager.addOnPageChangeListener(this);

        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mViewPager.setLayoutParams(parms);

        mIndicatorLayout = findViewById(R.id.cycle_viewpager_indicator_ll);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // By default the dot row sits centred 30 dp above the bottom edge; the setIndicator*
        // methods replace these params.
        layoutParams.bottomMargin = DeviceUtils.dip2px(30.0F);
        mIndicatorLayout.setLayoutParams(layoutParams);

        mIndicatorSpace = DeviceUtils.dip2px(3.0F);
        mCountIndexLlt = findViewById(R.id.cycle_viewpager_count_index);
        mIndexTv = findViewById(R.id.cycle_viewpager_index);
        mCountTv = findViewById(R.id.cycle_viewpager_count);
    }

    /**
     * A null or empty adapter hides this view and returns before resetViewPager, so earlier pages
     * and any running auto-advance stay as they were.
     */
    public void setPagerAdapter(final BaseCyclePagerAdapter adapter) {
        if (adapter == null || adapter.getCount() <= 0) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(VISIBLE);
        // Must precede the code below, which appends to mPageItemViews and mIndicatorLayout rather
        // than replacing them.
        resetViewPager();
        mSize = adapter.getCount();
        //初始化计数指示器
        if (mIsShowCountIndex) {
            mCountIndexLlt.setVisibility(View.VISIBLE);
            mIndexTv.setText("1");
            mCountTv.setText(ResUtils.getStringFromResource(R.string.viewpager_indicator, mSize));
        }

        //初始化小圆点指示器
        if (mSize > 2) {//三个及以上条目
            mIndicatorLayout.setVisibility(mIsShowIndicator ? View.VISIBLE : View.INVISIBLE);
            for (int i = 0; i < mSize; i++) {
                addPageItemView(adapter, i);
                addIndicatorPoint(i);
            }
        } else if (mSize == 2) {//两个条目,页面各添加两次
            mIndicatorLayout.setVisibility(mIsShowIndicator ? View.VISIBLE : View.INVISIBLE);
            addPageItemView(adapter, 0);
            addPageItemView(adapter, 1);
            addIndicatorPoint(0);
            addPageItemView(adapter, 0);
            addIndicatorPoint(1);
            addPageItemView(adapter, 1);
        } else {//一个条目
            addPageItemView(adapter, 0);
            mIndicatorLayout.setVisibility(View.INVISIBLE);
            mCountIndexLlt.setVisibility(View.GONE);
        }

        // noLoop is false here, so with two or more views the adapter reports Integer.MAX_VALUE
        // pages.
        mAdapter = getViewPagerAdapter(false);
        mViewPager.setAdapter(mAdapter);
        mAdapter.setData(mPageItemViews);
        mAdapter.notifyDataSetChanged();
        // Setting mCurrentItem first makes the resulting onPageSelected see no change and skip;
        // label and dot 0 already show item 0. Three views start at 3000, which folds to 0.
        mCurrentItem = mAdapter.getFirstItem();
        mViewPager.setCurrentItem(mCurrentItem);
        startRunning();
    }

    /**
     * Same as the one-argument overload, except that two items get no duplicate views and noLoop
     * is passed to the adapter. With noLoop true, the page count is just the view count.
     */
    public void setPagerAdapter(final BaseCyclePagerAdapter adapter, boolean noLoop) {
        if (adapter == null || adapter.getCount() <= 0) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(VISIBLE);
        resetViewPager();
        mSize = adapter.getCount();
        //初始化计数指示器
        if (mIsShowCountIndex) {
            mCountIndexLlt.setVisibility(View.VISIBLE);
            mIndexTv.setText("1");
            mCountTv.setText(ResUtils.getStringFromResource(R.string.viewpager_indicator, mSize));
        }
        //初始化小圆点指示器
        if (mSize > 2) {//三个及以上条目
            mIndicatorLayout.setVisibility(mIsShowIndicator ? View.VISIBLE : View.INVISIBLE);
            for (int i = 0; i < mSize; i++) {
                addPageItemView(adapter, i);
                addIndicatorPoint(i);
            }
        } else if (mSize == 2) {//两个条目
            mIndicatorLayout.setVisibility(mIsShowIndicator ? View.VISIBLE : View.INVISIBLE);
            addPageItemView(adapter, 0);
            addPageItemView(adapter, 1);
            addIndicatorPoint(0);
            addIndicatorPoint(1);
        } else {//一个条目
            addPageItemView(adapter, 0);
            mIndicatorLayout.setVisibility(View.INVISIBLE);
            mCountIndexLlt.setVisibility(View.GONE);
        }

        mAdapter = getViewPagerAdapter(noLoop);
        mViewPager.setAdapter(mAdapter);
        mAdapter.setData(mPageItemViews);
        mAdapter.notifyDataSetChanged();
        mCurrentItem = mAdapter.getFirstItem();
        mViewPager.setCurrentItem(mCurrentItem);
        startRunning();
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * Both setPagerAdapter overloads obtain their adapter here, so a subclass can override it to
     * supply another ViewPagerAdapter subtype.
     */
    protected ViewPagerAdapter getViewPagerAdapter(boolean noLoop) {
        return new ViewPagerAdapter(noLoop);
    }

    /**
     * Adds one dot per call, nothing when indicators are off. Position 0 gets the 8 dp selected
     * look, any other the 6 dp unchecked look, each with mIndicatorSpace on both sides.
     */
    protected void addIndicatorPoint(int position) {
        if (mIsShowIndicator) {
            View point = new View(mContext);

            if (position == 0) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DeviceUtils.dip2px(8.0F), DeviceUtils.dip2px(8.0F));
                layoutParams.leftMargin = mIndicatorSpace;
                layoutParams.rightMargin = mIndicatorSpace;
                if (mIndicatorSelectedResId == -1) {
                    point.setBackgroundResource(R.drawable.bg_indicate_selected);
                } else {
                    point.setBackgroundResource(mIndicatorSelectedResId);
                }
                mIndicatorLayout.addView(point, layoutParams);
            } else {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DeviceUtils.dip2px(6.0F), DeviceUtils.dip2px(6.0F));
                layoutParams.leftMargin = mIndicatorSpace;
                layoutParams.rightMargin = mIndicatorSpace;
                if (mIndicatorUncheckedResId == -1) {
                    point.setBackgroundResource(R.drawable.bg_indicate_unchecked);
                } else {
                    point.setBackgroundResource(mIndicatorUncheckedResId);
                }
                mIndicatorLayout.addView(point, layoutParams);
            }
        }
    }

    /**
     * Ignores a null adapter and positions outside [0, mSize). Each view is tagged with its item
     * position and appended, so call order decides page order.
     */
    private void addPageItemView(final BaseCyclePagerAdapter adapter, int position) {
        if (adapter != null && position >= 0 && position < mSize) {
            final View pageItemView = adapter.getView(position);
            pageItemView.setTag(position);
            ViewExtKt.onClick(pageItemView, 1000L, () -> {
                int index = -1;
                // The listener fires only when the keyed tag R.string.id holds an Integer; the
                // index then comes from the plain tag and must lie in [0, mSize).
                if (pageItemView.getTag(R.string.id) instanceof Integer) {
                    index = (int) pageItemView.getTag();
                    if (mListener != null && index >= 0 && index < mSize) {
                        mListener.onPageItemClicked(pageItemView, index);
                    }
                }
                return null;
            });
            mPageItemViews.add(pageItemView);
        }
    }

    public void setOnPageItemClickListener(OnPageItemClickedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A non-exact spec falls back to the stored size and the result is stored back, so later
        // inexact passes reuse the last exact size. Example: AT_MOST on a 1080 px screen yields
        // 1080 x 607.
        int maxHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : mHeight;
        mHeight = maxHeight;
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : mWidth;
        mWidth = maxWidth;
        int widthMeasure = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
        int heightMeasure = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasure, heightMeasure);
    }

    private void resetViewPager() {
        stopRunning();//停止上次任务
        mPageItemViews.clear();
        if (mIndicatorLayout != null) mIndicatorLayout.removeAllViews();
        if (mAdapter != null) {
            // clearData plus notify drops the old page count before new views are added.
            mAdapter.clearData(mViewPager);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 如果想要改变Scroller的持续时间，调用该方法。
     *
     * @param duration 单位：ms
     */
    public void setDurationTime(int duration) {
        // Non-positive values, or a missing pager, leave the duration unchanged.
        if (duration > 0) {
            if (mViewPager != null) {
                this.mDurationTime = duration;
                this.mViewPager.setDuration(duration);
            }
        }
    }

    /**
     * 设置 是否显示计数器的指示
     */
    public void setShowCountIndex(boolean isShowCountIndex) {
        this.mIsShowCountIndex = isShowCountIndex;
        // Shows or hides the label at once; its texts are filled only by the next setPagerAdapter.
        mCountIndexLlt.setVisibility(mIsShowCountIndex ? VISIBLE : GONE);
    }

    public void setIntervalTime(int intervalTime) {
        if (intervalTime > 0) {
            // Non-positive values are ignored. A running task picks up the new value at its next
            // repost.
            this.mIntervalTime = intervalTime;
        }
    }

    public void setIndicatorSpace(int indicatorSpaceDp) {
        // Converted from dp to px; applies to dots built or refreshed after this call.
        this.mIndicatorSpace = DeviceUtils.dip2px(indicatorSpaceDp);
    }

    public void setShowIndicator(boolean isShowIndicator) {
        this.mIsShowIndicator = isShowIndicator;
        // The flag also decides whether setPagerAdapter creates dots, so enabling it afterwards
        // shows an empty row until the next setPagerAdapter.
        mIndicatorLayout.setVisibility(isShowIndicator ? View.VISIBLE : View.INVISIBLE);
    }

    public View getIndicator() {
        return mIndicatorLayout;
    }

    public void setIndicatorSelectedResId(int id) {
        mIndicatorSelectedResId = id;
    }

    public void setIndicatorUncheckedResId(int id) {
        mIndicatorUncheckedResId = id;
    }

    /**
     * 设置指示器距底部的距离
     *
     * @param bottomDp 单位：dp
     */
    public void setIndicatorLayoutBottom(int bottomDp) {
        // Replaces the params wholesale, dropping any alignment or margins set by the other
        // indicator setters.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.bottomMargin = DeviceUtils.dip2px(bottomDp);
        mIndicatorLayout.setLayoutParams(layoutParams);
    }

    public View getCurrentItemView() {
        // With two items stored as four views this can return one of the duplicates.
        return mPageItemViews.get(getCurrentItem());
    }

    public int getCurrentItem() {
        // Requires at least one view, otherwise the modulo divides by zero. Example: position 3002
        // with three views gives 2.
        return mCurrentItem % mPageItemViews.size();
    }

    public void setCurrentItem(int position) {
        // Needs setPagerAdapter to have run. Three looping views and position 1 give 3001.
        // mCurrentItem is set first, so onPageSelected skips; this method moves the dot itself,
        // and the label and OnPageChangedListener are not updated here.
        mCurrentItem = mAdapter.getFirstItem() + position;
        mViewPager.setCurrentItem(mCurrentItem);
        setCurrentIndicatorSelected(position);
    }

    /**
     * 设置indicator的显示位置。填相对于的RelativeLayout.TRUE
     */
    public void setIndicatorAlignment(int alignment) {
        // Default margins are 12 dp left, right and bottom and 0 dp top.
        setIndicatorAlignment(alignment, 12, 0, 12, 12);
    }

    /**
     * 设置indicator的显示位置。填相对于的RelativeLayout.TRUE
     */
    public void setIndicatorAlignment(int alignment, int left, int top, int right, int bottom) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(alignment);
        layoutParams.leftMargin = DeviceUtils.dip2px(left);
        layoutParams.topMargin = DeviceUtils.dip2px(top);
        layoutParams.rightMargin = DeviceUtils.dip2px(right);
        layoutParams.bottomMargin = DeviceUtils.dip2px(bottom);
        mIndicatorLayout.setLayoutParams(layoutParams);
    }

    /**
     * 设置indicator显示到ViewPager的下边
     */
    public void setIndicatorBelowViewPager(int topDp) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.topMargin = DeviceUtils.dip2px(topDp);
        mIndicatorLayout.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams viewPagerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        viewPagerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The dot row stays at the parent bottom and the pager ends above it, so the pager loses
        // the row's height plus topDp.
        viewPagerParams.addRule(RelativeLayout.ABOVE, R.id.cycle_viewpager_indicator_ll);
        mViewPager.setLayoutParams(viewPagerParams);
    }

    public void onResume() {
        startRunning();
    }

    public void onPause() {
        stopRunning();
    }

    /**
     * startRunning both cancels and, only when enabled, reschedules, so one call covers turning on
     * and off.
     */
    public void setAutoPlay(boolean isAutoPlay) {
        this.mIsAutoPlay = isAutoPlay;
        //开始，或者停止
        startRunning();
    }

    protected void startRunning() {
        // Cancelling first keeps repeated calls from stacking several posted tasks.
        stopRunning();
        if (mIsAutoPlay && mSize > 1) {
            mAutoRunTask = new ViewPagerZeroAutoRunTask();
            mAutoRunTask.start(mIntervalTime);
        }
    }

    protected void stopRunning() {
        if (mAutoRunTask != null) {
            mAutoRunTask.cancel();
            mAutoRunTask = null;
        }
    }

    public void setPageTransformer(ViewPager.PageTransformer transformer) {
        mViewPager.setPageTransformer(true, transformer);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A finger down pauses auto-advance and lifting or cancelling restarts it with a full
        // interval; the event still goes to super, so swiping is unaffected.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mIsAutoPlay) stopRunning();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (mIsAutoPlay) startRunning();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread constructing this view, so
     * auto-advance runs there.
     */
    private Handler mHandler = new Handler();

    public class ViewPagerAutoRunTask implements Runnable {
        ViewPagerAutoRunTask() {
        }

        @Override
        public void run() {
            // Returning here without reposting ends the loop until startRunning posts a new task.
            if (!mIsAutoPlay || mViewPager == null || mContext == null || CompatApplication.topActivity.isFinishing()) return;
            // While the window is hidden the step is skipped but the task keeps reposting.
            if (windowVisibility == VISIBLE) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
            postDelayed(this, mIntervalTime);
        }

        public void start(int interval) {
            // Removes any pending run of this task first. The interval argument is not read; this
            // first post and every repost use mIntervalTime.
            cancel(ViewPagerAutoRunTask.this);
            postDelayed(this, mIntervalTime);
        }

        public void cancel() {
            cancel(ViewPagerAutoRunTask.this);
        }

        private void cancel(Runnable runnable) {
            if (runnable == null) return;
            mHandler.removeCallbacks(runnable);
        }

        protected void postDelayed(Runnable runnable, int interval) {
            if (runnable == null) return;
            mHandler.postDelayed(runnable, interval);
        }
    }

    /**
     * Used by startRunning for every adapter: on the last page of a finite one, the next step goes
     * back to 0 instead of past the end; the endless one never reaches its last page.
     */
    public class ViewPagerZeroAutoRunTask extends ViewPagerAutoRunTask {
        @Override
        public void run() {
            if (!mIsAutoPlay || mViewPager == null || mContext == null || CompatApplication.topActivity.isFinishing()) return;
            if (windowVisibility == VISIBLE) {
                //处在最后一个位置时，轮播一次则回到首位
                if (mViewPager.getCurrentItem() == mViewPager.getAdapter().getCount() - 1) {
                    mViewPager.setCurrentItem(0);
                } else {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }
            }
            postDelayed(this, mIntervalTime);
        }
    }

    /**
     * Rebuilds size, margins and drawable of every dot, so the current mIndicatorSpace and
     * resource ids take effect. A position outside the dot range leaves all dots unchecked.
     */
    protected void setCurrentIndicatorSelected(int position) {
        if (!mIsShowIndicator) return;
        if (mIndicatorLayout == null || mIndicatorLayout.getChildCount() <= 0) return;
        int count = mIndicatorLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View point = mIndicatorLayout.getChildAt(i);
            if (point == null) continue;
            if (i == position) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DeviceUtils.dip2px(8.0F), DeviceUtils.dip2px(8.0F));
                layoutParams.leftMargin = mIndicatorSpace;
                layoutParams.rightMargin = mIndicatorSpace;
                if (mIndicatorSelectedResId == -1) {
                    point.setBackgroundResource(R.drawable.bg_indicate_selected);
                } else {
                    point.setBackgroundResource(mIndicatorSelectedResId);
                }
                point.setLayoutParams(layoutParams);
            } else {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DeviceUtils.dip2px(6.0F), DeviceUtils.dip2px(6.0F));
                layoutParams.leftMargin = mIndicatorSpace;
                layoutParams.rightMargin = mIndicatorSpace;
                if (mIndicatorUncheckedResId == -1) {
                    point.setBackgroundResource(R.drawable.bg_indicate_unchecked);
                } else {
                    point.setBackgroundResource(mIndicatorUncheckedResId);
                }
                point.setLayoutParams(layoutParams);
            }
        }
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        this.mPageChangedListener = listener;
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPager.addOnPageChangeListener(listener);
    }

    /**
     * Latest window visibility, read by the auto-advance tasks; VISIBLE until
     * onWindowVisibilityChanged reports otherwise.
     */
    private int windowVisibility = View.VISIBLE;

    @Override
    public void onPageSelected(int position) {
        // Skips positions already recorded, which covers setCurrentItem and the initial jump that
        // set mCurrentItem beforehand.
        if (position != mCurrentItem) {
            mCurrentItem = position;
            int index = mAdapter.getRealItem(position);
            // Needed for the four-view case: positions 4001 and 4002 give real items 1 and 2,
            // which fold to 1 and 0.
            if (mSize == 2) index = index % 2;
            setCurrentIndicatorSelected(index);
            //当前位置索引
            if (mIsShowCountIndex) {
                mIndexTv.setText(String.valueOf(index + 1));
            }
            if (mPageChangedListener != null) {
                mPageChangedListener.onPageSelected(index);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        windowVisibility = visibility;
    }

    public int getRealPosition(int position) {
        // Requires setPagerAdapter to have run; forwards to the adapter's modulo mapping.
        return mAdapter.getRealItem(position);
    }
}
