/*
 * One pager page for a hotspot, built by the static factory for a given position within a
 * Parcelable array cast to exterior or interior hotspots. It inflates its layout into itself,
 * shows the title and description, and builds a looping animation from the hotspot's ';'-separated
 * frame keys read from AQuery's image cache. Frames are scaled to the screen height. Tapping the
 * image opens MediaPlaybackActivity for video-type hotspots. An arrow button slides a bottom panel
 * in and out.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.model.ExteriorHotSpot;
import com.garrobex.mobile.android.autoblog360.model.HotSpot;

public class PremiumHotspotView extends RelativeLayout {

    private RelativeLayout mBottomPanel;
    private AnimationDrawable mPremiumHotspotAnimation;
    private AQuery mAQuery;
    private boolean mIsBottomPanelVisible;
    private ImageButton mBottomPanelArrow;
    private ImageView mPremiumHotspotImage;
    private TextView mPremiumHotspotTitle;
    private TextView mPremiumHotspotDescription;
    private Context mContext;
    private Parcelable[] mParcelables;
    private ExteriorHotSpot[] mExteriorHotSpots;
    private HotSpot[] mHotSpots;
    private boolean mIsThisExteriorHotspot;

    private static final String TAG = "PremiumHotspotView";

    /**
     * The only way to create the view. All building happens in the private constructor, so
     * position must be a valid index into parcelables.
     */
    public static PremiumHotspotView getPremiumHotspotView(Context context, int position,
            Parcelable[] parcelables, boolean thisExteriorHotspot) {
        return new PremiumHotspotView(context, position, parcelables, thisExteriorHotspot);
    }

    private PremiumHotspotView(Context context, int position, Parcelable[] parcelables,
            boolean thisExteriorHotspot) {
        super(context);
        mContext = context;
        mAQuery = new AQuery(context);
        
        // Copying means later changes to the caller's array do not affect this view, though both
        // arrays still refer to the same hotspot objects.
        mParcelables = new Parcelable[parcelables.length];
        mIsThisExteriorHotspot = thisExteriorHotspot;
        
        // shallow copy of the parcelables array
        System.arraycopy(parcelables, 0, mParcelables, 0, parcelables.length);
        
        if (mParcelables != null) {
          // As in PremiumHotspotActivity, only the array matching the flag is filled, and every
          // later access checks mIsThisExteriorHotspot.
          if (mIsThisExteriorHotspot) {
            mExteriorHotSpots = new ExteriorHotSpot[mParcelables.length];
          } else {
            mHotSpots = new HotSpot[mParcelables.length];
          }
            
            for (int index = 0; index < mParcelables.length; index++) {
              if (mIsThisExteriorHotspot) {
                mExteriorHotSpots[index] = (ExteriorHotSpot) mParcelables[index];
              } else {
                mHotSpots[index] = (HotSpot) mParcelables[index];
              }
                        }
        }
        
        buildView(context, position);
    }

    private View buildView(Context context, final int position) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // attachToRoot is true, so the layout's children are added to this RelativeLayout. The
        // findViewById calls on this view below therefore find them.
        View view = layoutInflater.inflate(R.layout.premium_hotspot_view, this, true);

        mPremiumHotspotImage = (ImageView) view.findViewById(R.id.imageView_premium_hotspot);
        mPremiumHotspotImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mPremiumHotspotTitle = (TextView) view.findViewById(R.id.textView_hotspot_title);
        mPremiumHotspotDescription = (TextView) view.findViewById(R.id.textView_hotspot_description);

        if (mIsThisExteriorHotspot) {
          mPremiumHotspotTitle.setText(mExteriorHotSpots[position].getTitle());
          mPremiumHotspotDescription.setText(mExteriorHotSpots[position].getHotspotDescription());
        } else {
          mPremiumHotspotTitle.setText(mHotSpots[position].getTitle());
          mPremiumHotspotDescription.setText(mHotSpots[position].getHotspotDescription());
        }

        mPremiumHotspotAnimation = new AnimationDrawable();
        // false makes the frames loop until the view goes away.
        mPremiumHotspotAnimation.setOneShot(false);
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int origWidth = 0, origHeight = 0;
        int scaledWidth = 0, scaledHeight = 0;
        
        TextUtils.SimpleStringSplitter stringSplitter = new TextUtils.SimpleStringSplitter(
                ';');
        
        if (mIsThisExteriorHotspot) {
          stringSplitter.setString(mExteriorHotSpots[position].getFrames());
        } else {
          stringSplitter.setString(mHotSpots[position].getFrames());
        }

        // Each segment is used as a key into AQuery's cache. A frame that can't be read or scaled
        // throws inside the try, and only that frame is skipped.
        for (String s : stringSplitter) {
            try {
                Bitmap b = mAQuery.getCachedImage(s);
                origWidth = b.getWidth();
                origHeight = b.getHeight();
          // The target height is the screen height, and the width keeps the aspect ratio. Example:
          // a 600x800 bitmap on a 1200-pixel-tall screen gives a factor of 1.5 and a 900x1200
          // frame.
          scaledHeight = (int) (dm.heightPixels * 3f / 3f);
          float scaleHeightFactor = ((float) scaledHeight / (float) origHeight);
          scaledWidth = (int) (origWidth * scaleHeightFactor);
                
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, scaledWidth, scaledHeight, false);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), scaledBitmap);
                // createScaledBitmap returns the source itself when no scaling is needed
                if (scaledBitmap != b) {
                    b.recycle();
                }
                // Each frame shows for 700 milliseconds.
                mPremiumHotspotAnimation.addFrame(bitmapDrawable, 700);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The image view is sized from the last frame scaled; if no frame succeeded, both sizes
        // stay 0.
        mPremiumHotspotImage.getLayoutParams().height = scaledHeight;
        mPremiumHotspotImage.getLayoutParams().width = scaledWidth;
        mPremiumHotspotImage.setImageDrawable(mPremiumHotspotAnimation);
        // Posted so the animation starts once the view is attached and running on the UI thread,
        // not during construction.
        mPremiumHotspotImage.post(new Runnable() {
            public void run() {
                mPremiumHotspotAnimation.start();
            }
        });

        mPremiumHotspotImage.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // A null type or any type other than "video", ignoring case, makes a tap do nothing.
            if (mIsThisExteriorHotspot) {
              if (mExteriorHotSpots[position].getType() != null) {
                if (mExteriorHotSpots[position].getType().equalsIgnoreCase("video") ) {
                  Intent i = new Intent(mContext, MediaPlaybackActivity.class);
                  i.putExtra("url", mExteriorHotSpots[position].getUrl());
                  mContext.startActivity(i);
                }
              }
            } else {
              if (mHotSpots[position].getType() != null) {
                if (mHotSpots[position].getType().equalsIgnoreCase("video") ) {
                  Intent i = new Intent(mContext, MediaPlaybackActivity.class);
                  i.putExtra("url", mHotSpots[position].getUrl());
                  mContext.startActivity(i);
                }
              }
            }
          }
        });

        // Bottom Panel Code
        mIsBottomPanelVisible = true;
        // The panel starts expanded, matching mIsBottomPanelVisible.
        mBottomPanel = (RelativeLayout) findViewById(R.id.relativeLayout_bottom_panel);
        mBottomPanelArrow = (ImageButton) findViewById(R.id.imageButton_menu_arrow);
        
        int menuWidth = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        int menuHeight = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        int menuWidthSpec = MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY);
        int menuHeightSpec = MeasureSpec.makeMeasureSpec(menuHeight, MeasureSpec.EXACTLY);
        mBottomPanel.measure(menuWidthSpec, menuHeightSpec);
        mBottomPanelArrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Scrolling by the panel height minus the arrow height keeps the arrow in view.
                // Example: a 300 px panel and a 60 px arrow scroll by -240 to collapse and +240 to
                // expand.
                if (mIsBottomPanelVisible) {
                    mIsBottomPanelVisible = false;
                    mBottomPanelArrow.setImageResource(R.drawable.interior_menu_arrow_up);
                    mBottomPanel.scrollBy(0,
                            -mBottomPanel.getHeight() + mBottomPanelArrow.getHeight());
                } else {
                    mIsBottomPanelVisible = true;
                    mBottomPanelArrow.setImageResource(R.drawable.interior_menu_arrow_down);
                    mBottomPanel.scrollBy(0,
                            mBottomPanel.getHeight() - mBottomPanelArrow.getHeight());
                }
            }
        });

        return view;
    }
}
