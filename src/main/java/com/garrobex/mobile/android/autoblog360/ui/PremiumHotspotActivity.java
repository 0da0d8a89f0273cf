/*
 * Shows a full-screen pager of hotspot pages, reading from the intent the starting index, page
 * count, make, model, showroom id, a Parcelable hotspot array and a flag that marks the array as
 * exterior or interior hotspots. The array is cast into the matching typed array. A pageview,
 * labelled video or image by the hotspot's type, is reported for the starting hotspot and again on
 * each page change. initViewPager builds PremiumHotspotViewPagerAdapter, whose constructor binds
 * itself to the pager and calls back getPageIndicator. So the indicator must be set up before that
 * call.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.garrobex.mobile.android.autoblog360.Autoblog360Application;
import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.model.ExteriorHotSpot;
import com.garrobex.mobile.android.autoblog360.model.HotSpot;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.Map;

public class PremiumHotspotActivity extends BaseActivity {

    private static final String TAG = "PremiumHotspotActivity";
    private ViewPager mPremiumHotspotViewPager;
    private CirclePageIndicator mPageIndicator;
    private int mSelectedHotspot;
    private int mHotspotCount;
    private PremiumHotspotViewPagerAdapter mPremiumHotspotViewPagerAdapter;
    private ViewPager.OnPageChangeListener mPageChangeListener;
    private Parcelable[] mParcelables;
    private ExteriorHotSpot[] mExteriorHotSpots;
    private HotSpot[] mHotSpots;
    private boolean mIsThisExteriorHotspot;
    private String mMake;
    private String mModel;
    private String mSelectedShowroomId;
    
    private Map<String, String> mMetricsMap = new HashMap<String, String>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_hotspot);

        Intent i = getIntent();
        // Defaults to 0 and serves both as the first reported hotspot and as the pager's starting
        // page.
        mSelectedHotspot = i.getIntExtra("selectedHotspot", 0);
        // The adapter's getCount returns this value rather than the array length, so it must not
        // exceed the number of hotspots passed.
        mHotspotCount = i.getIntExtra("hotspotCount", 0);
        
        mMake = i.getStringExtra("make");
        mModel = i.getStringExtra("model");
        mSelectedShowroomId = getIntent().getStringExtra("selectedShowroomId");    
              
      // The array is required: its length is read below without a null check.
      mParcelables = i.getParcelableArrayExtra("hotspots");
      mIsThisExteriorHotspot = i.getBooleanExtra("isThisExteriorHotspot", false);
        
        // Built once, so every pageview from this screen sends the same metrics regardless of
        // which hotspot is shown.
        mMetricsMap.put("pageType", "autoblog360");
        mMetricsMap.put("pageSubType", mSelectedShowroomId);
        mMetricsMap.put("sdkVer", "3.2.3");
        mMetricsMap.put("traffic1", mMake);
        mMetricsMap.put("traffic2", mModel);
        mMetricsMap.put("channel", "us.autoblog360_app");
        mMetricsMap.put("appFriendlyName","autoblog360");
        mMetricsMap.put("verticalMap", "us.auto");

      
      // Only the array that matches the flag is allocated, and the other stays null. Every later
      // access therefore checks mIsThisExteriorHotspot first.
      if (mIsThisExteriorHotspot) {
        mExteriorHotSpots = new ExteriorHotSpot[mParcelables.length];
      } else {
        mHotSpots = new HotSpot[mParcelables.length];
      }
      
      //typecast array of Parcelables into array of Hotspot OR Exterior Hotspot
      for (int index = 0; index < mParcelables.length; index++) {
        if (mIsThisExteriorHotspot) { // ExternalHotspot
          // A parcelable of the other hotspot type makes this cast throw ClassCastException.
          mExteriorHotSpots[index] = (ExteriorHotSpot) mParcelables[index];
        }
        else { // InternalHotSpot
          mHotSpots[index] = (HotSpot) mParcelables[index];
        }
             
      }
      
      // make omniture calls
      if(mIsThisExteriorHotspot) {
            // The starting page gets no page-selected event, so it is reported here.
            makeExteriorHotspotOmnitureCall(mSelectedHotspot);
      } else {
        makeInteriorHotspotOmnitureCall(mSelectedHotspot);
      }
      
        ImageButton imageButtonClose = (ImageButton) findViewById(R.id.imageButton_premium_hotspot_close);
        imageButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });       
        
        // Configured before initViewPager because the adapter's constructor binds this indicator
        // to the pager.
        mPageIndicator = (CirclePageIndicator) findViewById(R.id.page_indicator);
        mPageIndicator.setPageColor(getResources().getColor(R.color.premium_hotspots_vpi_pagecolor));
        mPageIndicator.setFillColor(getResources().getColor(R.color.premium_hotspots_vpi_fillcolor));
        mPageIndicator.setRadius(getResources().getDimension(R.dimen.pager_indicator_radius));
        mPageIndicator.setStrokeWidth(0);

        mPremiumHotspotViewPager = (ViewPager) findViewById(R.id.view_pager);
        initViewPager();

        mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int currentHotSpotPosition) {
              // make omniture calls
              if(mIsThisExteriorHotspot) {
                    makeExteriorHotspotOmnitureCall(currentHotSpotPosition);
              } else {
                makeInteriorHotspotOmnitureCall(currentHotSpotPosition);
              }
              
            }
        };
        // Set on the indicator, not the pager. Once bound to the pager, the indicator library
        // handles the pager's page events and forwards them to this listener.
        mPageIndicator.setOnPageChangeListener(mPageChangeListener);
    }

   /**
    * Assumes getType is non-null; "video" is matched ignoring case, and any other type is reported
    * as an image.
    */
   private void makeExteriorHotspotOmnitureCall(int currentHotSpotPosition) {
      if (mExteriorHotSpots[currentHotSpotPosition].getType().equalsIgnoreCase("video")) {
                        Autoblog360Application.pageview("hotspot video", mMetricsMap);
        } else {
                        Autoblog360Application.pageview("hotspot image", mMetricsMap);
        }
  }

  private void makeInteriorHotspotOmnitureCall(int currentHotSpotPosition) {
    if (mHotSpots[currentHotSpotPosition].getType().equalsIgnoreCase("video")) {
            Autoblog360Application.pageview("hotspot video", mMetricsMap);
    } else {
            Autoblog360Application.pageview("hotspot image", mMetricsMap);
    }
}

    private void initViewPager() {
        // The adapter is kept only in this field; its constructor alone attaches it to the pager
        // and indicator.
        mPremiumHotspotViewPagerAdapter = new PremiumHotspotViewPagerAdapter(this, mPremiumHotspotViewPager,
                mSelectedHotspot, mHotspotCount, mParcelables, mIsThisExteriorHotspot);
    }

    /**
     * Called by the adapter's constructor to bind the indicator to the pager at the starting page.
     */
    public CirclePageIndicator getPageIndicator() {
        return mPageIndicator;
    }
}
