/*
 * Supplies one new PremiumHotspotView per pager position from a private copy of the hotspot array.
 * The constructor attaches the adapter to the given pager and binds the host
 * PremiumHotspotActivity's page indicator at the starting page, so the context must be that
 * activity. Pages are not reused: destroyItem removes them, and instantiateItem builds a fresh
 * view each time.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class PremiumHotspotViewPagerAdapter extends PagerAdapter {

    private ViewPager mViewPager;
    private Context mContext;
    private int mHotspotCount;
    private Parcelable[] mParcelables;
    private boolean mIsThisExteriorHotspot;

    private static final String TAG = "PremiumHotspotViewPagerAdapter";

    public PremiumHotspotViewPagerAdapter(Context context, ViewPager viewPager,
            int currentPremiumHotspotNumber, int hotspotCount, Parcelable[] parcelables ,boolean thisExteriorHotspot) {
        mContext = context;
        mHotspotCount = hotspotCount;
        
        mParcelables = new Parcelable[parcelables.length];
        mIsThisExteriorHotspot = thisExteriorHotspot;
        
        System.arraycopy(parcelables, 0, mParcelables, 0, parcelables.length);
      
        
        mViewPager = viewPager;
        // The adapter is set before the indicator's setViewPager because that library needs the
        // pager to have an adapter already.
        mViewPager.setAdapter(this);
        ((PremiumHotspotActivity) mContext).getPageIndicator().setViewPager(mViewPager,
                currentPremiumHotspotNumber);

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = instantiateViewAtPosition(position);
        ((ViewPager) container).addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getCount() {
        // The count comes from the caller, not from the array length.
        return mHotspotCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    private View instantiateViewAtPosition(int position) {
      return PremiumHotspotView.getPremiumHotspotView(mContext, position, mParcelables, mIsThisExteriorHotspot);
    }
}
