/*
 * Cycling pager that shows one image per URL. setData copies the URLs into mImageUrls and hands
 * the inner adapter to setPagerAdapter. The adapter then inflates one page per position and loads
 * its image with the current scale type and corner radius.
 */
package com.rensafen.simplelife.widget.cycleview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sunfusheng.GlideImageView;
import com.rensafen.simplelife.R;
import com.zwlee.utilcode.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class CycleImageViewPager extends CycleViewPager {
    protected List<String> mImageUrls = new ArrayList<>();
    /**
     * Corner radius in pixels once set through setRoundConnerRadius; the initial 5 is used as it
     * stands.
     */
    private int mRoundConnerRadius = 5;
    protected ImageView.ScaleType mImageScaleType = ImageView.ScaleType.FIT_XY;

    public CycleImageViewPager(Context context) {
        super(context);
    }

    public CycleImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultImageScaleType(ImageView.ScaleType imageScaleType) {
        mImageScaleType =  imageScaleType;
    }

    /**
     * 设置图片圆角
     * @param radius dip圆角半径
     */
    public void setRoundConnerRadius(int radius){
        // Converts dip to pixels. A result of 0 or below makes pages load without rounded corners.
        mRoundConnerRadius = DeviceUtils.dip2px(radius);
    }

    public void setData(List<String> imgUrlList) {
        // Null or empty input hides the whole view and keeps the previous URLs.
        if (imgUrlList != null && imgUrlList.size() > 0) {
            setVisibility(VISIBLE);
            mImageUrls.clear();
            mImageUrls.addAll(imgUrlList);
            setPagerAdapter(mAdapter);
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Reads mImageUrls at call time, so it reflects the last list passed to setData.
     */
    private BaseCyclePagerAdapter mAdapter = new BaseCyclePagerAdapter() {
        @Override
        public int getCount() {
            return mImageUrls.size();
        }

        @Override
        public View getView(final int position) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.view_cycle_image, mViewPager, false);
            // Tags each page with its position under R.string.id.
            view.setTag(R.string.id, position);
            view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));

            GlideImageView ivMain = view.findViewById(R.id.view_cycle_img);
            ivMain.setScaleType(mImageScaleType);
            // Only a positive radius uses the rounded load, which also takes ic_launcher as an
            // argument.
            if(mRoundConnerRadius > 0){
                ivMain.load(mImageUrls.get(position), R.mipmap.ic_launcher, mRoundConnerRadius);
            }else {
                ivMain.load(mImageUrls.get(position));
            }
            return view;
        }
    };
}
