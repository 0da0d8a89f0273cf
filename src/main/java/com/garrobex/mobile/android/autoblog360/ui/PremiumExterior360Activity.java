/*
 * Shows one car's exterior as a 360-degree spin built from cached frame images. A timer turns it
 * on its own at first, and horizontal drags step it one frame at a time. Two cursor loaders read
 * hotspot rows for the car's make, model and year. The first supplies hotspot image URLs, which
 * are downloaded one after another through AQuery. The second supplies per-frame pin positions,
 * which setBitmap paints and records as tap rectangles. A tap on a pin opens
 * PremiumHotspotActivity, or shows a loading overlay until every hotspot image has arrived.
 * Bottom-panel buttons are driven by comma-separated "url,webview,enabled" extras, and the share
 * button renders a screen-like JPEG before sending it.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.garrobex.mobile.android.autoblog360.Autoblog360Application;
import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.auth.Autoblog360AccountHelper;
import com.garrobex.mobile.android.autoblog360.auth.Autoblog360LoginHelper;
import com.garrobex.mobile.android.autoblog360.content.DBCursorLoader;
import com.garrobex.mobile.android.autoblog360.model.ExteriorHotSpot;
import com.garrobex.mobile.android.autoblog360.model.ExteriorHotSpotOrigin;
import com.garrobex.mobile.android.autoblog360.popup.SettingsPopupWindow;
import com.garrobex.mobile.android.autoblog360.popup.ViewPopup;
import com.garrobex.mobile.android.autoblog360.util.CustomSettingsHeaderListener;
import com.garrobex.mobile.android.autoblog360.util.DialogHandler;
import com.garrobex.mobile.android.autoblog360.util.SharedPrefs;
import com.garrobex.mobile.android.autoblog360.util.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the loader callback for both hotspot loaders and as the settings popup's interface.
 * mListener points back at this instance, so the popup's dismiss path reaches windowClosed here.
 */
public class PremiumExterior360Activity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
SettingsPopupWindow.SettingsInterface,CustomSettingsHeaderListener {

	private final static String TAG = "PremiumExterior360Activity";
	private AQuery mAQuery;
	private LoaderManager mLoaderManager;
	private ImageView mExterior360Image,mDragToRotate;
    private TextView mCarNameTextView;
    private String mMake,mModel,mYear;    
    /**
     * Read from an integer resource. mMotionX is updated on every move event, so this threshold
     * applies to the distance between two consecutive move events, not to the whole drag.
     */
    private float mMotionThreshold;    
    private ToggleButton mHotspotStatus;
    /**
     * Number of automatic restarts allowed after a failed hotspot download, compared against
     * mLoadAttemptCounter in hotspotLoaded.
     */
    private final int mLoadAttempts = 1;
    private int mLoadAttemptCounter = 0;   

    private ImageButton mRefresh,mSettings;
    private ImageButton mExterior;
    
    private ViewGroup mSettingsLayout = null;
    private String mSelectedShowroomId;
    
    /**
     * Base analytics parameters. Event handlers copy them into a fresh map before adding
     * interactionName or pageName, so those keys never stay in this shared map.
     */
    private Map<String, String> mMetricsMap  = new HashMap<String, String>();
    /**
     * Never changed here. It is only forwarded to PremiumHotspotActivity as
     * "isThisExteriorHotspot".
     */
    private boolean mIsThisExteriorHotspot = true;
    private String mSelectedHotspotName;
    
    /**
     * Passed to the settings popup's setContentView each time the popup is built.
     */
    private boolean mIsHelpNeeded = true;
    private boolean mEnableHotspots;
  
    /**
     * Set to this activity in onCreate. The popup's dismiss listener checks it for null before
     * resetting the settings icon and calling windowClosed.
     */
    private CustomSettingsHeaderListener mListener;    
    /**
     * Root view of the screen, so the help and loading overlays can be added on top of the
     * inflated layout and removed again later.
     */
    private FrameLayout mParentFrameLayout;

    //help overlay
    View mHelpOverlayView;    

	//Hotspots
	private List<ExteriorHotSpot> mExteriorHotSpots = new ArrayList<ExteriorHotSpot>();
	/**
	 * Built from the origin loader's cursor and consumed only by populateXYValues.
	 */
	private List<ExteriorHotSpotOrigin> mExteriorHotSpotOrigins;
	/**
	 * mExteriorHotSpotCount is the total number of image URLs across all hotspot rows.
	 * mHotSpotViewPagerCount is the number of rows. For example, rows "u1;u2" and "u3" give 3 and
	 * 2.
	 */
	private int mExteriorHotSpotCount,mHotSpotViewPagerCount;
	/**
	 * The two ids let the shared onCreateLoader and onLoadFinished tell the hotspot query apart
	 * from the origin query.
	 */
	private int mExteriorHotSpotLoaderId = 8;
	private int mExteriorHotSpotOriginLoaderId = 9;
	/**
	 * Flat list of every hotspot image URL in row order. mPosition indexes into it while
	 * downloading.
	 */
	private ArrayList<String> mExteriorHotspotUrls;	
	/**
	 * Maps hotspot name plus frame index to the pin's unscaled x and y in that frame's source
	 * image.
	 */
	private Map<String,Integer[]> mXYValues = new HashMap<String,Integer[]>();
	/**
	 * Same keys as mXYValues, holding the pin's left, top, right and bottom in scaled-bitmap
	 * pixels. It stays null until the origin rows arrive, and captureHotspotTouch treats null as
	 * "no hotspot data yet".
	 */
	private Map<String,int[]> mHotspotCoord;
	private DisplayMetrics mDm;
	/**
	 * Screen height divided by the source frame height, set by the last setBitmap call and used to
	 * place pins.
	 */
	private float ratio;
	/**
	 * Set by the hotspot toggle so the next setImageSequence call redraws the frame on screen,
	 * with or without pins, instead of stepping.
	 */
	private boolean isHotspotStatusUpdate = false;
	/**
	 * Index of the hotspot URL being downloaded, which is also the count already received. It is
	 * reset to 0 whenever a download pass restarts.
	 */
	private int mPosition;
	private ImageView mExteriorSpinInterior;

	
	//360 images
	private ArrayList<String> mExterior360Urls;
	/**
	 * Frames 0 to 35 inclusive, 36 in all, fetched by position from mExterior360Urls.
	 */
	private int	mImageNumberStart = 0,
			mImageNumberEnd   = 35,
			mImageNumberShown = mImageNumberEnd, // the first step shows frame 0
			mImageNumberShownPrev;
	
	/**
	 * Last x seen during a drag. Each move is measured from here.
	 */
	private float mMotionX = 0;
	/**
	 * False until the first move of a gesture. Once true, the next down event does not hit-test
	 * hotspots; up, cancel and a second pointer lifting all clear it.
	 */
	private boolean mMotionFlag = false;	
	

	
    // sharing
	private String mFeedbackDetails;
    private String mVitalStatsDetails;
	private String mShareDetails;
	private String mOverviewDetails;
	private String mMoreInfoDetails;
	private String mTestDriveDetails;
	
    /**
     * Each array is one details extra split on commas, read by the index constants below. A
     * details string needs at least three fields, because index 2 is always read.
     */
    String[] mDetailsFeedback;
    String[] mDetailsVitalStats;
    String[] mDetailsOverview;
    String[] mDetailsMoreInfo;
    String[] mDetailsTestDrive;
    
    String[] mDetailsShare;
    private boolean mIsBottomPanelVisible;
    private RelativeLayout mBottomPanel;
    private ImageButton mBottomPanelArrow;
    private TimerTask mTimerTask;
    
    /**
     * Index 0 is appended after the message, on a new line, in shared text; index 1 is the
     * subject.
     */
    private final static int SHARE_GOOGLE = 0;
    private final static int SHARE_SUBJECT = 1;
    private final static int SHARE_MESSAGE = 2;    
    /**
     * Field positions within a details string: URL first, then whether to open it in a web view,
     * then whether the button is enabled.
     */
    private final static int URL = 0;
    private final static int SHOW_IN_WEBVIEW = 1;    
    private final static int ENABLED = 2;    
    /**
     * Auto-rotation period in milliseconds. With the 500 ms first delay, 42 steps run from 0.5 s
     * to 0.5 + 41 × 0.4 = 16.9 s.
     */
    private int mImage360MotionDelay = 400;
    /**
     * 42 steps from frame 35 wrap to 0 on the first step, pass all 36 frames, and stop on frame 5.
     */
    private int mImage360MotionCount = 42;
    private int mImage360MotionCompletedCount = 0;
    /**
     * Cleared by any touch on the image. The next timer tick then cancels auto-rotation.
     */
    private boolean mImage360MotionFlag = true;
    /**
     * A single Timer that carries the auto-rotation task. onDestroy cancels it.
     */
    private Timer mTimer = new  Timer();
    
    //hotspot Loading Overlay
    AnimationDrawable mLoadingAnimation;
    /**
     * True only while the hotspot loading overlay is attached. Back presses and the end of a
     * download pass branch on it.
     */
    private boolean mHotspotLoadingOverlay;
    View mHotspotLoadingOverlayView;
    private RelativeLayout mLoadingLayout;
    private ImageView mLoadingDots;
    private TextView mLoadingTextView;
    private TextView mLoadingPercentage;
    /**
     * Adds 0 to 8 points of jitter to the displayed loading percentage.
     */
    private Random mRandom;
    /**
     * Becomes true once every hotspot URL has downloaded, and is never cleared here. Until then,
     * taps show the loading overlay instead of opening hotspots.
     */
    private boolean mIsHotspotsLoaded;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The inflated layout goes inside an extra FrameLayout so overlays can be stacked above it
    	// with addView.
    	mParentFrameLayout = new FrameLayout(this);

        mParentFrameLayout.addView(LayoutInflater.from(getBaseContext())
                .inflate(R.layout.activity_premium_exterior_360, null));
        setContentView(mParentFrameLayout);
        mListener = this;
        
        // Inflated once and reused, so showHelp attaches the same view instance each time.
        mHelpOverlayView = LayoutInflater.from ( getBaseContext () )
                .inflate ( R.layout.help_overlay_premium, null );
        

    	mMotionThreshold = getResources().getInteger(R.integer.exterior_motion_threshold);

        // All details extras must be present. Calling split on a missing one throws and ends
        // onCreate.
        Intent intent = getIntent();
		mMake = intent.getStringExtra("make");
		mModel = intent.getStringExtra("model");
		mYear = intent.getStringExtra("year");
		mSelectedShowroomId = getIntent().getStringExtra(
				"selectedShowroomId");

		mVitalStatsDetails = intent.getStringExtra("vital_stats_details");
		mMoreInfoDetails = intent.getStringExtra("more_info_details");
		mTestDriveDetails = intent.getStringExtra("test_drive_details");
		mOverviewDetails = intent.getStringExtra("overview_details");
		mFeedbackDetails = intent.getStringExtra("feedback_details");
		mShareDetails = intent.getStringExtra("share_details");
		
        // Page-wide analytics parameters, sent with every pageview and copied into each event.
        mMetricsMap.put("pageType","autoblog360");
        mMetricsMap.put("pageSubType",mSelectedShowroomId);
        mMetricsMap.put("sdkVer", "3.2.3");
        mMetricsMap.put("traffic1", mMake);
        mMetricsMap.put("traffic2", mModel);
        mMetricsMap.put("channel", "us.autoblog360_app");
        mMetricsMap.put("appFriendlyName", "autoblog360");
        mMetricsMap.put("verticalMap", "us.auto");

        
    	// Split once here for the enabled checks below. The click listeners split their strings
    	// again on each click.
    	mDetailsFeedback = mFeedbackDetails.split(",");
    	
    	mDetailsVitalStats = mVitalStatsDetails.split(",");
    	
    	mDetailsOverview = mOverviewDetails.split(",");
    	
    	mDetailsMoreInfo = mMoreInfoDetails.split(",");
    	
    	mDetailsTestDrive = mTestDriveDetails.split(",");
    	
    	mDetailsShare = mShareDetails.split(",");

    	 
		// Frame URLs whose images must already be in AQuery's cache. setBitmap only reads the
		// cache and never downloads.
		mExterior360Urls = intent.getStringArrayListExtra("exterior_360_urls");
		
        mHotspotStatus = (ToggleButton)findViewById(R.id.toggleButton_hotspot);
		mExterior360Image = (ImageView)findViewById(R.id.imageView_exterior360);
               
        mDragToRotate  = (ImageView)findViewById(R.id.imageView_dragToRotate);
        mExteriorSpinInterior  = (ImageButton)findViewById(R.id.imageButton_exterior_spin_interior);
        
        mCarNameTextView = (TextView)findViewById(R.id.textView_car_name);
        mCarNameTextView.setText(intent.getStringExtra("car_details"));
        
        mAQuery = new AQuery(this);
        
        mLoaderManager = getSupportLoaderManager();
        // Only the hotspot loader starts here. The origin loader starts in onLoadFinished after
        // hotspot rows arrive, so origins always follow hotspots.
        mLoaderManager.initLoader(mExteriorHotSpotLoaderId,null,this);
        
		mRandom = new Random();
		
        // The loading overlay is inflated once and its parts found here, so the loader and
        // download callbacks can update it before it is ever shown.
        mHotspotLoadingOverlayView = LayoutInflater.from ( getBaseContext () )
                .inflate ( R.layout.premium_hotspot_loading_overlay, null );
        
        mLoadingLayout = (RelativeLayout) mHotspotLoadingOverlayView.findViewById(R.id.layout_loading);
        mLoadingTextView = (TextView) mHotspotLoadingOverlayView.findViewById(R.id.textView_loading);
        mLoadingDots = (ImageView) mHotspotLoadingOverlayView.findViewById(R.id.imageView_loading_dots);
        mLoadingPercentage = (TextView) mHotspotLoadingOverlayView.findViewById(R.id.textView_loading_perecentage);
		
		Autoblog360Application.pageview("exterior", mMetricsMap);
		
		// Used by setBitmap to scale frames to screen height and by the bottom-panel measurement
		// below.
		mDm = getResources().getDisplayMetrics();
		
		// Starts auto-rotation. The first frame change comes 500 ms later on the UI thread.
		start360Motion();
		
		mExterior360Image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		
        mExterior360Image.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

            	final int action = event.getActionMasked();
            	// Any touch at all stops auto-rotation at its next tick and hides the drag hint.
            	mImage360MotionFlag = false;
            	mDragToRotate.setVisibility(View.GONE);
                switch (action) {
	                // A plain press is tested against hotspot rectangles. It is skipped while
	                // mMotionFlag is still set from a gesture that did not end with an up or
	                // cancel.
	                case MotionEvent.ACTION_DOWN: {
	                	if(!mMotionFlag){
	                		captureHotspotTouch(event);
	                	}
	                    break;
	                }
	                case MotionEvent.ACTION_POINTER_DOWN: {
	                    break;
	                }
	                // The first move only records x and marks a drag. Later moves compare with the
	                // previous x. With a threshold of 10, a move from 100 to 111 gives diff 11 >
	                // 10, so setImageSequence(true) steps the frame index down by one.
	                case MotionEvent.ACTION_MOVE: {
	                	if(mMotionFlag){
		                	float x = event.getX();                	
		                	float diff = x - mMotionX;
		                	if(Math.abs(diff) > mMotionThreshold){
		                		if(diff > 0){
		                			setImageSequence(true);
		                		} else {
		                			setImageSequence(false);
		                		}
		                	}
		                	mMotionX = x;
	                	} else {
	                		mMotionFlag = true;
	                		mMotionX = event.getX();  
	                	}
	                    break;
	                }
	                case MotionEvent.ACTION_POINTER_UP:
	                case MotionEvent.ACTION_CANCEL:
	                // Ends the drag so the next down event hit-tests again.
	                case MotionEvent.ACTION_UP: {
	                	mMotionFlag = false;
	                    break;
	                }
 
                }
                
                // Consuming every event means the image's click listener above never fires.
                return true;
            }
        });
        
		// Defaults to showing hotspots when the preference has never been stored.
		mEnableHotspots = SharedPrefs.getBooleanPref(this, 
				SharedPrefs.EXTERIOR_HOTSPOT_STATUS, true);        
        
        mHotspotStatus.setChecked(mEnableHotspots);
        // Both branches redraw through isHotspotStatusUpdate, so pins appear or vanish on the
        // current frame without turning the car. They differ only in the analytics name.
        mHotspotStatus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Map<String, String> metricsMap = new HashMap<String,String>();
	        	boolean isChecked = ((ToggleButton)v).isChecked();
	        	mEnableHotspots = isChecked;
				isHotspotStatusUpdate = true;
	        	if(isChecked){
	        		setImageSequence(false);	
	                metricsMap.putAll(mMetricsMap);
	                metricsMap.put ("interactionName","hotspot on");
	                metricsMap.put ("pageName","exterior");
	                Autoblog360Application.event ( "event1", metricsMap );
	        	} else {
	        		setImageSequence(false);                
	                metricsMap.putAll(mMetricsMap);
	                metricsMap.put ("interactionName","hotspot off");
	                metricsMap.put ("pageName","exterior");
	                Autoblog360Application.event ( "event1", metricsMap );
	        		
	        	}
				// Persisted so the next visit starts with the same toggle state.
				SharedPrefs.storeBooleanPref(PremiumExterior360Activity.this, 
						SharedPrefs.EXTERIOR_HOTSPOT_STATUS, isChecked);
				
			}
		});
		
        // A disabled button keeps its listener, but a disabled view does not receive clicks.
        if ( mDetailsFeedback[ENABLED].equalsIgnoreCase("no") ) {
            ImageButton feedback = (ImageButton) findViewById(R.id.imageButton_feedback);
            feedback.setEnabled (false);
        }

        ((ImageButton) findViewById(R.id.imageButton_feedback))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The click flow: the button does nothing unless the field at index 2 is
                        // "yes". When online, "yes" at index 1 opens the URL in
                        // DetailsWebViewActivity with car context, and "no" hands it to
                        // ACTION_VIEW. Any other value does nothing. When offline, an error dialog
                        // with no-op handlers appears.
                        String[] details = mFeedbackDetails.split(",");
                        Autoblog360Application.pageview("feedback", mMetricsMap);
                        
                        if ( details[ENABLED].equalsIgnoreCase("yes") ) {
                            if ( UiUtils
                                    .isNetworkConnectionAvailable(PremiumExterior360Activity.this) ) {
                                if ( details[SHOW_IN_WEBVIEW]
                                        .equalsIgnoreCase("yes") ) {
                                    Intent intent = new Intent(
                                            PremiumExterior360Activity.this,
                                            DetailsWebViewActivity.class);
                                    intent.putExtra("url", details[URL]);
            						intent.putExtra("make", mMake);
            						intent.putExtra("model", mModel);
                                    intent.putExtra(
                    						"selectedShowroomId",
                    						mSelectedShowroomId);
                                    
                                    startActivity(intent);
                                } else if ( details[SHOW_IN_WEBVIEW]
                                        .equalsIgnoreCase("no") ) {
                                    Intent intent = new Intent(
                                            android.content.Intent.ACTION_VIEW,
                                            Uri.parse(details[URL]));
                                    startActivity(intent);
                                }
                            } else {
                                UiUtils.showErrorDialog(PremiumExterior360Activity.this,
                                        getString(R.string.no_network_message),
                                        new DialogHandler() {

                                            @Override
                                            public void handleResponse() {

                                            }

											@Override
											public void cancel() {
												
											}
                                        });
                            }

                        }
                    }
                });
        
        // Vital stats follow the same enable, network and web-view rules as feedback.
        if ( mDetailsVitalStats[ENABLED].equalsIgnoreCase("no") ) {
            ImageButton vs = (ImageButton) findViewById(R.id.imageButton_vs);
            vs.setEnabled (false);
        }

        ((ImageButton) findViewById(R.id.imageButton_vs))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String[] details = mVitalStatsDetails.split(",");
                        Autoblog360Application.pageview("vital stats", mMetricsMap);
                        
                        if ( details[ENABLED].equalsIgnoreCase("yes") ) {
                            if ( UiUtils
                                    .isNetworkConnectionAvailable(PremiumExterior360Activity.this) ) {
                                if ( details[SHOW_IN_WEBVIEW]
                                        .equalsIgnoreCase("yes") ) {
                                    Intent intent = new Intent(
                                            PremiumExterior360Activity.this,
                                            DetailsWebViewActivity.class);
                                    intent.putExtra("url", details[URL]);
            						intent.putExtra("make", mMake);
            						intent.putExtra("model", mModel);
                                    intent.putExtra(
                    						"selectedShowroomId",
                    						mSelectedShowroomId);
                                    startActivity(intent);
                                } else if ( details[SHOW_IN_WEBVIEW]
                                        .equalsIgnoreCase("no") ) {
                                    Intent intent = new Intent(
                                            android.content.Intent.ACTION_VIEW,
                                            Uri.parse(details[URL]));
                                    startActivity(intent);
                                }
                            } else {
                                UiUtils.showErrorDialog(PremiumExterior360Activity.this,
                                        getString(R.string.no_network_message),
            							new DialogHandler() {

                                            @Override
                                            public void handleResponse() {

                                            }

											@Override
											public void cancel() {
												
											}
                                        });
                            }

                        }
                    }
                });
        
        // Overview follows the same enable, network and web-view rules as feedback.
        if ( mDetailsOverview[ENABLED].equalsIgnoreCase("no") ) {
            ImageButton overview = (ImageButton) findViewById(R.id.imageButton_overview);
            overview.setEnabled (false);
        }
        
        ((ImageButton) findViewById(R.id.imageButton_overview))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String[] details = mOverviewDetails.split(",");
                        Autoblog360Application.pageview("overview", mMetricsMap);
                        
                        if ( details[ENABLED].equalsIgnoreCase("yes") ) {
                            if ( UiUtils
                                    .isNetworkConnectionAvailable(PremiumExterior360Activity.this) ) {
                                if ( details[SHOW_IN_WEBVIEW]
                                        .equalsIgnoreCase("yes") ) {
                                    Intent intent = new Intent(
                                            PremiumExterior360Activity.this,
                                            DetailsWebViewActivity.class);                                    
                                    intent.putExtra("url", details[URL]);
            						intent.putExtra("make", mMake);
            						intent.putExtra("model", mModel);
                                    intent.putExtra(
                    						"selectedShowroomId",
                    						mSelectedShowroomId);
                                    startActivity(intent);
                                } else if ( details[SHOW_IN_WEBVIEW]
                                        .equalsIgnoreCase("no") ) {
                                    Intent intent = new Intent(
                                            android.content.Intent.ACTION_VIEW,
                                            Uri.parse(details[URL]));
                                    startActivity(intent);
                                }
                            } else {
                                UiUtils.showErrorDialog(PremiumExterior360Activity.this,
                                        getString(R.string.no_network_message),
            							new DialogHandler() {

                                            @Override
                                            public void handleResponse() {

                                            }

											@Override
											public void cancel() {
												
											}
                                        });
                            }

                        }
                    }

                });
        // More info follows the same enable, network and web-view rules as feedback.
        if ( mDetailsMoreInfo[ENABLED].equalsIgnoreCase("no") ) {
            ImageButton moreInfo = (ImageButton) findViewById(R.id.imageButton_more_info);
            moreInfo.setEnabled (false);
        }

        ((ImageButton) findViewById(R.id.imageButton_more_info))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String[] details = mMoreInfoDetails.split(",");
                        Autoblog360Application.pageview("more info",
                                mMetricsMap);
                        
                        if ( details[ENABLED].equalsIgnoreCase("yes") ) {
                            if ( UiUtils
                                    .isNetworkConnectionAvailable(PremiumExterior360Activity.this) ) {
                                if ( details[SHOW_IN_WEBVIEW]
                                        .equalsIgnoreCase("yes") ) {
                                    Intent intent = new Intent(
                                            PremiumExterior360Activity.this,
                                            DetailsWebViewActivity.class);
                                    intent.putExtra("url", details[URL]);
            						intent.putExtra("make", mMake);
            						intent.putExtra("model", mModel);
                                    intent.putExtra(
                    						"selectedShowroomId",
                    						mSelectedShowroomId);
                                    startActivity(intent);
                                } else if ( details[SHOW_IN_WEBVIEW]
                                        .equalsIgnoreCase("no") ) {
                                    Intent intent = new Intent(
                                            android.content.Intent.ACTION_VIEW,
                                            Uri.parse(details[URL]));
                                    startActivity(intent);
                                }
                            } else {
                                UiUtils.showErrorDialog(PremiumExterior360Activity.this,
                                        getString(R.string.no_network_message),
            							new DialogHandler() {

                                            @Override
                                            public void handleResponse() {

                                            }

											@Override
											public void cancel() {
												
											}
                                        });
                            }

                        }

                    }
                });

        ImageButton testDriveButton = (ImageButton) findViewById(R.id.imageButton_testdrive);
        
        mDetailsTestDrive = mTestDriveDetails.split(",");
        // A disabled test drive button takes no space, because its width is set before the first
        // layout. The share button next to it then gets the rounded-corner artwork.
        if ( mDetailsTestDrive[ENABLED].equalsIgnoreCase("no") ) {
            testDriveButton.getLayoutParams().width = 0;
            testDriveButton.setVisibility(View.INVISIBLE);
        	
            // States are matched in order, so pressed wins over disabled. The empty state set
            // matches everything, so it must stay last as the fallback.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(
                    new int[] { android.R.attr.state_pressed },
                    this.getResources().getDrawable(
                            R.drawable.interior_bottom_share_rounded_active) );

            drawable.addState(
                    new int[] { -android.R.attr.state_enabled },
                    this.getResources()
                            .getDrawable(
                                    R.drawable.interior_bottom_share_rounded_disabled) );
            drawable.addState(new int[] {}, this.getResources().getDrawable(
                    R.drawable.interior_bottom_share_rounded_inactive));
            ((ImageButton) findViewById(R.id.imageButton_share))
                    .setImageDrawable(drawable);
        	
        } else {
        	// Only an enabled test drive button gets a listener.
        	testDriveButton.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				onTestDriveClicked();
    				Autoblog360Application.pageview("test drive", mMetricsMap);
    			}
    		});
        	
        	
        }

        ((ImageButton) findViewById(R.id.imageButton_share))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // buildShareImage writes the JPEG synchronously before the file is checked
                        // below. The path here must match the one it writes: external storage root
                        // plus car name plus " Exterior.jpg".
                        buildShareImage();
                        Map<String, String> metricsMap = new HashMap<String, String>();
                        metricsMap.putAll(mMetricsMap);
                        metricsMap.put("pageName", "share");

                        File file = new File(
                                Environment.getExternalStorageDirectory()
                                        + File.separator + mCarNameTextView.getText() + " Exterior.jpg");
                        Autoblog360Application.event("event3", metricsMap);
                        // A missing file has length 0, as does one the compress step failed to
                        // write. Either case falls back to a text-only share with the same subject
                        // and message.
                        if ( file.length() > 0 ) {
                            Intent share = new Intent(
                                    android.content.Intent.ACTION_SEND);
                            share.setType("image/jpeg");
                            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                            share.putExtra(Intent.EXTRA_SUBJECT, mDetailsShare[SHARE_SUBJECT]);
                            // "sms_body" carries the text for messaging apps that ignore
                            // EXTRA_TEXT.
                            share.putExtra("sms_body", mDetailsShare[SHARE_MESSAGE]+"\n"+mDetailsShare[SHARE_GOOGLE]);
                            share.putExtra(Intent.EXTRA_TEXT, mDetailsShare[SHARE_MESSAGE]+"\n"+mDetailsShare[SHARE_GOOGLE]);
                            startActivity(Intent.createChooser(share,
                                    getString(R.string.share_via)));
                        } else {
                            Intent share = new Intent(
                                    android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_SUBJECT, mDetailsShare[SHARE_SUBJECT]);
                            share.putExtra(Intent.EXTRA_TEXT, mDetailsShare[SHARE_MESSAGE]+"\n"+mDetailsShare[SHARE_GOOGLE]);
                            startActivity(Intent.createChooser(share,
                                    getString(R.string.share_via)));
                        }
                    }
                });
                
        mRefresh  = (ImageButton)findViewById(R.id.imageButton_refresh);
        mRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

			}
		});
        
        mSettings  = (ImageButton)findViewById(R.id.imageButton_settings);  
        mSettings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSettingsClicked();
			}
		});
        
        mExterior  = (ImageButton)findViewById(R.id.imageButton_exterior);
        // Cancelling the task stops any auto-rotation still running before the screen finishes
        // with RESULT_OK.
        mExterior.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                if(mTimerTask != null){
                	mTimerTask.cancel();
                }
				setResult(RESULT_OK);
				finish();

			}
		});
        
        // Behaves exactly like the exterior button: stop auto-rotation and finish with RESULT_OK.
        mExteriorSpinInterior.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                if(mTimerTask != null){
                	mTimerTask.cancel();
                }
				setResult(RESULT_OK);
				finish();

			}
		});
        
        ((ImageButton) findViewById(R.id.imageButton_help))
        	.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showHelp();				
			}
        	
        });
        
        // The panel starts hidden, with only the arrow showing.
        mIsBottomPanelVisible = false;
        
        mBottomPanel = (RelativeLayout)findViewById(R.id.relativeLayout_bottom_panel);
        mBottomPanelArrow = (ImageButton)findViewById(R.id.imageButton_menu_arrow);
        
        //Measure and Move the bottom panel
        int widthSpec = View.MeasureSpec.makeMeasureSpec(mDm.widthPixels, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);        
        mBottomPanel.measure(widthSpec, heightSpec);      
        
        //Make the button point up for panel hidden
        mBottomPanelArrow.setImageResource(R.drawable.interior_menu_arrow_up);
        mBottomPanel.scrollBy(0, -mBottomPanel.getMeasuredHeight() + mBottomPanelArrow.getMeasuredHeight());
        
        //Slide panel up and down on button click
        mBottomPanelArrow.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		// After layout, real heights are used. The two branches scroll by equal and
        		// opposite amounts, so repeated taps return to the same two positions.
        		if(mIsBottomPanelVisible) {
        			mIsBottomPanelVisible = false;
        			mBottomPanelArrow.setImageResource(R.drawable.interior_menu_arrow_up);
        			mBottomPanel.scrollBy(0, -mBottomPanel.getHeight() + mBottomPanelArrow.getHeight());
				} else {
					mIsBottomPanelVisible = true;
					mBottomPanelArrow.setImageResource(R.drawable.interior_menu_arrow_down);
					mBottomPanel.scrollBy(0, mBottomPanel.getHeight() - mBottomPanelArrow.getHeight());
				}
			}
		});
        
    }
    
    /**
     * Adding a view that already has a parent throws, so a second tap while help is showing is
     * caught and ignored.
     */
    @Override
    public void showHelp() {
        try {
            mParentFrameLayout.addView(mHelpOverlayView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must run after addView: the overlay image is found through the activity's view tree,
        // which holds it only once attached.
        setUpHelpOverlayListener();
        Autoblog360Application.pageview("help", mMetricsMap);

        
    }
    
    private void setUpHelpOverlayListener() {
        // Tapping anywhere on the overlay image detaches it. The view is kept, so showHelp can
        // attach it again.
        ImageView helpImageView = (ImageView)findViewById(R.id.imageView_helpOverlay);
        
        helpImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mParentFrameLayout.removeView(mHelpOverlayView);
				
			}
		});
    }
    
    @Override
    protected void onDestroy() {
        // The timer's thread would otherwise outlive this screen.
        mTimer.cancel();
        super.onDestroy();
    }

    /**
     * Refreshes the auth token when the account is signed in and the token is non-empty. Age in
     * seconds must exceed the expiry. A token saved 3600 s ago with an expiry of 3000 is
     * refreshed. If no save time is stored, -1 makes the age huge, which also forces a refresh.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long authTokenLastSaveTime = prefs.getLong(Autoblog360LoginHelper.PREF_AUTH_TOKEN_SAVE_TIME, -1l);   
    	
    	if(Autoblog360AccountHelper.isAccountSignedIn(this)){
            if(Autoblog360AccountHelper.getAolUserAuthToken(this) != null 
            		&& !Autoblog360AccountHelper.getAolUserAuthToken(this).equalsIgnoreCase("")
            		&& ((System.currentTimeMillis() - authTokenLastSaveTime)/1000) > 
            		Autoblog360AccountHelper.getExpiresIn(this)){
            	Autoblog360AccountHelper.refreshAuthorization(this);
            }

    	}				
    	
		// If the user started a sign-in but came back signed out, the settings popup reopens.
		if(Autoblog360Application.mDidUserTryToSignIn){
			if(!Autoblog360AccountHelper.isAccountSignedIn(this)){
				onSettingsClicked();

			}
		}

    }


    
    private void captureHotspotTouch(MotionEvent event){
    	// Hotspot data not loaded yet
    	if(mHotspotCoord == null){
    		return;
    	}
    	// Inverting the image matrix maps the view-space touch into scaled-bitmap pixels.
    	// setBitmap stores the hotspot rectangles in that same space.
    	Matrix inverseMatrix = new Matrix();
     	float touchCoord[] = {event.getX() ,  event.getY()};
     	mExterior360Image.getImageMatrix().invert(inverseMatrix);		                	

     	inverseMatrix.mapPoints(touchCoord);
     	int x = (int) touchCoord[0];
     	int y = (int) touchCoord[1];
     	
     	// Only rectangles for the frame on screen, mImageNumberShownPrev, are checked. Every
     	// hotspot whose rectangle contains the point calls startExteriorHotspots, and nothing
     	// happens when pins are switched off.
     	for(int i=0;i<mExteriorHotSpots.size();i++){
     		ExteriorHotSpot hotSpotExterior = mExteriorHotSpots.get(i);
     		int coord[] = mHotspotCoord.get(hotSpotExterior.getName()+mImageNumberShownPrev);
     		
     		if(coord != null){
		     	Rect rect = new Rect(coord[0],coord[1],coord[2],coord[3]);
		     	
		     	if(rect.contains(x, y)){
		     		if(mEnableHotspots){
		     			startExteriorHotspots(hotSpotExterior.getName());   
		     		}
		     	}
     		}
     	}
    
    }
    
    /**
     * Remembers the tapped name so hotspotLoaded can open it after a pending download pass. When
     * all images are ready, it opens PremiumHotspotActivity at once. Otherwise it shows the
     * loading overlay.
     */
    private void startExteriorHotspots(String selectedHotspotName){
 
		mSelectedHotspotName = selectedHotspotName;
		if(mIsHotspotsLoaded){
			// Uses the last hotspot whose name matches, or index 0 when none does.
			int selectedHotspotIndex = 0;
			ExteriorHotSpot[] arrExteriorHotspots = mExteriorHotSpots.toArray(
					new ExteriorHotSpot[mExteriorHotSpots.size()]);
			for (int i = 0; i < arrExteriorHotspots.length; i++) {

				ExteriorHotSpot ehs = arrExteriorHotspots[i];
				if(ehs.getName().equals(selectedHotspotName)){
					selectedHotspotIndex = i;
				}
			}

			Intent intent = new Intent(this, PremiumHotspotActivity.class);
			intent.putExtra("selectedHotspot", selectedHotspotIndex);
			intent.putExtra("hotspotCount", mHotSpotViewPagerCount);
			intent.putExtra("hotspots", arrExteriorHotspots);
			intent.putExtra("isThisExteriorHotspot",mIsThisExteriorHotspot);
			intent.putExtra("selectedShowroomId",mSelectedShowroomId);
			intent.putExtra("make",mMake);
			intent.putExtra("model",mModel);			
			startActivity(intent);
		} else {
            // The percentage text restarts at "0%", but mPosition keeps counting, so the next
            // callback shows the real progress. Adding the overlay while it is already attached
            // throws, which is caught here.
            try {
            	mLoadingDots.setBackgroundResource(R.drawable.animation_loading);
            	mLoadingPercentage.setText("0%");
                mLoadingAnimation = (AnimationDrawable) mLoadingDots.getBackground();
                mLoadingAnimation.start();                
                mParentFrameLayout.addView(mHotspotLoadingOverlayView);
                mHotspotLoadingOverlay = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

		}

    	
    }

	/**
	 * Both queries match the description column against "make model year" joined by single spaces.
	 * Make "A", model "B" and year "C" select rows described "A B C". An unknown id returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		DBCursorLoader loader = null;
		if(id == mExteriorHotSpotLoaderId){
			
	        String selection = ExteriorHotSpot.DBContract.DBColumns.HOTSPOT_DESCRIPTION + " = ? ";
	        String[] selectionArgs = {mMake+" "+mModel+" "+mYear};

			loader = new DBCursorLoader(this, "table_exterior_hotspot",null,
	                selection, selectionArgs, null, null, null, null);
		} else if(id == mExteriorHotSpotOriginLoaderId){
			
	        String selection = ExteriorHotSpotOrigin.DBContract.DBColumns.HOTSPOT_ORIGIN_DESCRIPTION + " = ? ";
	        String[] selectionArgs = {mMake+" "+mModel+" "+mYear};

			loader = new DBCursorLoader(this, "table_exterior_hotspot_origin",null,
	                selection, selectionArgs, null, null, null, null);			
		}
		return loader;								
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Counters reset on every delivery, because the per-row loop below adds to them.
		if(loader.getId() == mExteriorHotSpotLoaderId){
			mPosition = 0;
			mExteriorHotSpotCount = 0; 
			mHotSpotViewPagerCount = 0;
			
			if(cursor.getCount() > 0 && cursor.moveToFirst()){
				mExteriorHotspotUrls = new ArrayList<String>();
				cursor.moveToFirst();		
		        // Each row's hotspot_spots column is split on semicolons and appended in row
		        // order. The row count becomes the view-pager count.
		        for(int i=0;i < cursor.getCount();i++){
		        	List<String> urls = Arrays.asList(cursor
			                .getString(cursor.getColumnIndex("hotspot_spots")).split(";"));
		        	mExteriorHotspotUrls.addAll(urls);
		        	mExteriorHotSpotCount+=urls.size();
		        	mHotSpotViewPagerCount = cursor.getCount();
		        	cursor.moveToNext();
		        }
		        // Rewinding to the first row and then one step back leaves the cursor before the
		        // first row, the same position a fresh cursor has, for the factory method.
		        cursor.moveToFirst();
		        cursor.moveToPrevious();
		        
		        mExteriorHotSpots = ExteriorHotSpot.createExteriorHotSpotsFromCursor(this, cursor);
		        		        
		        // Starts the one-at-a-time download chain with the first URL. hotspotLoaded
		        // requests each next URL.
		        loadHotSpot(mExteriorHotspotUrls.get(0));
				        				  
		        // The origin query starts only here, so pin positions are never loaded for a car
		        // with no hotspot rows.
		        mLoaderManager.initLoader(mExteriorHotSpotOriginLoaderId,null,this);	
			} else {
                // With no rows and no network, the loading overlay shows a network message instead
                // of dots. With network and no rows, nothing changes.
                if ( !UiUtils.isNetworkConnectionAvailable(this) ) {
                    mLoadingLayout.setVisibility(View.INVISIBLE);
                    mLoadingTextView.setVisibility(View.VISIBLE);
                    mLoadingTextView.setText(getString(R.string.network_unavailable));
                }

			}
		} else if(loader.getId() == mExteriorHotSpotOriginLoaderId){
			// Positions the cursor before the first row, as above, so the factory sees every
			// origin row.
			if(cursor.getCount() > 0){
		        cursor.moveToFirst();
		        cursor.moveToPrevious();
		        
		        mExteriorHotSpotOrigins = ExteriorHotSpotOrigin.createExteriorHotSpotOriginsFromCursor(this, cursor);
		        	
		        populateXYValues();		        		       	
			}
		}
		

		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	
	/**
	 * Builds the lookup from name plus frame key to unscaled x and y. "Wheel" with key "12"
	 * becomes "Wheel12", which is the same form setBitmap builds from name and frame index.
	 * mHotspotCoord is emptied, so rectangles are rebuilt as frames are redrawn, and pins show
	 * from the next frame drawn.
	 */
	private void populateXYValues(){
    	mXYValues = new HashMap<String,Integer[]>();
    	mHotspotCoord = new HashMap<String,int[]>();
    	for(ExteriorHotSpotOrigin hotSpotExteriorOrigin : mExteriorHotSpotOrigins){
    		String key = hotSpotExteriorOrigin.getName()+hotSpotExteriorOrigin.getKey();
    		Integer[] values = {hotSpotExteriorOrigin.getX(),hotSpotExteriorOrigin.getY()};
    		mXYValues.put(key, values);
    	}
 	
	}
	
	/**
	 * Downloads one hotspot image into AQuery's file cache only, skipping memory. The result goes
	 * to hotspotLoaded by method name through a weakly held handler, so that method must stay
	 * public with this name and signature.
	 */
	private void loadHotSpot(String url){
		
		AjaxCallback<Bitmap> cb = new AjaxCallback<Bitmap>();

		cb.url(url).type(Bitmap.class).fileCache(true).memCache(false).weakHandler(this, "hotspotLoaded");
		mAQuery.ajax(cb);	
	}
	
	/**
	 * On success it reports progress and requests the next URL, so downloads run strictly one
	 * after another. With 3 of 12 done, the percentage is 25, shown as 25 to 33 after jitter and
	 * capped at 100.
	 */
	public void hotspotLoaded(String url, Bitmap bitmap, AjaxStatus status){
		
		if(status.getCode() != AjaxStatus.NETWORK_ERROR && bitmap!=null){
			mPosition++;
			int percentage = (int)(((float)mPosition/(float)mExteriorHotSpotCount)*100);
			percentage = Math.min(100, percentage+mRandom.nextInt(9));
			mLoadingPercentage.setText(percentage+"%");
			// The last success marks hotspots loaded. If the user tapped a pin meanwhile, the
			// overlay is up and the remembered hotspot opens; otherwise nothing opens.
			if(mPosition < mExteriorHotSpotCount){
			   
			   loadHotSpot(mExteriorHotspotUrls.get(mPosition));

			} else {
				//all the hotspots are loaded
				mIsHotspotsLoaded = true;
				int selectedHotspotIndex = 0;				
				ExteriorHotSpot[] arrExteriorHotspots = mExteriorHotSpots.toArray(
						new ExteriorHotSpot[mExteriorHotSpots.size()]);
				for (int i = 0; i < arrExteriorHotspots.length; i++) {

					ExteriorHotSpot ehs = arrExteriorHotspots[i];
					if(ehs.getName().equals(mSelectedHotspotName)){
						selectedHotspotIndex = i;
					}
				}
				if(mHotspotLoadingOverlay){
					Intent intent = new Intent(this, PremiumHotspotActivity.class);
					intent.putExtra("selectedHotspot", selectedHotspotIndex);
					intent.putExtra("hotspotCount", mHotSpotViewPagerCount);
					intent.putExtra("hotspots", arrExteriorHotspots);
					intent.putExtra("isThisExteriorHotspot",mIsThisExteriorHotspot);
					intent.putExtra("selectedShowroomId",mSelectedShowroomId);
					intent.putExtra("make",mMake);
					intent.putExtra("model",mModel);			
					startActivity(intent);
					mLoadingAnimation.stop();
					mParentFrameLayout.removeView(mHotspotLoadingOverlayView);
	                mHotspotLoadingOverlay = false;										
				}
			}
			
		} else {
			// A network error, an HTTP error or no bitmap. mLoadAttempts is 1, so there is
			// exactly one automatic restart from the first URL.
			// After that the user is asked. mLoadAttemptCounter is never reset, so later network
			// errors go straight to the dialog.
			if(mLoadAttemptCounter < mLoadAttempts){
				mPosition = 0;
	    		loadHotSpot(mExteriorHotspotUrls.get(0));
	    		mLoadAttemptCounter++;		    		
			} else {
	    		//Hotspot Loading Failed 
				UiUtils.showTwoButtonErrorDialog(this,
						getString(R.string.loading_failed_hotspot_message),
	    				new DialogHandler() {
					
					@Override
					public void handleResponse() {
						// Retry restarts the whole pass from the first URL.
						mPosition = 0;
						loadHotSpot(mExteriorHotspotUrls.get(0));
						
					}

					@Override
					public void cancel() {
						// Cancel only removes the overlay if it is showing. Hotspots stay
						// unloaded, so the next tap shows the overlay again.
						if(mHotspotLoadingOverlay){
							mLoadingAnimation.stop();
							mParentFrameLayout.removeView(mHotspotLoadingOverlayView);
			                mHotspotLoadingOverlay = false;										
						}
					}
				});
			}

		}
					
	}
	
	/**
	 * Scales a cached 360 frame to the full display height and paints the hotspot pins for that
	 * frame onto the scaled copy. mExteriorHotSpots and mXYValues stay empty until the loaders
	 * fill them, and the frame is then drawn without pins. Any exception here, including a frame
	 * missing from the cache, is caught below, and the view keeps its previous image.
	 */
	private void setBitmap(int imageSequence){
		try{
			Bitmap unscaledBitmap = mAQuery.getCachedImage(mExterior360Urls.get(imageSequence));
				    	
			int width = unscaledBitmap.getWidth();
			int height = unscaledBitmap.getHeight();			
					    	
			//scale the image
			int scaledHeight = 0, scaledWidth = 0;
			// Frames are scaled to the full display height, and the width follows the aspect
			// ratio.
			int screenHeight = (int)(mDm.heightPixels*3.0f/3.0f);
			
			// A 800×600 frame on a 1200 px tall display gives a ratio of 2.0 and a 1600×1200
			// bitmap.
			ratio = (float)screenHeight / (float)height;
			scaledHeight = screenHeight;
			scaledWidth = (int)(width*ratio);
			
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(unscaledBitmap, scaledWidth, scaledHeight, false);			    			    
						    	
			unscaledBitmap.recycle();
			
					    	
			//add the pin/hotspot to the image
			Canvas canvas = new Canvas(scaledBitmap); 
			
			// One drawable is reused for every pin by moving its bounds before each draw.
			Drawable hotspot = getResources().getDrawable(R.drawable.hotspot_exterior_extrapadding);
			int pinHeight = hotspot.getIntrinsicHeight();
			int pinWidth = hotspot.getIntrinsicWidth();

			Map<String, int[]> oldValues = new HashMap<String,int[]>();			

			
			for (ExteriorHotSpot hotSpotExterior : mExteriorHotSpots) {
				String mapKey = hotSpotExterior.getName()+imageSequence;
				Integer[] xy = mXYValues.get(mapKey);				
				
		    	if(xy != null){
					// The pin is centred on the scaled origin. Origin (100, 50) at ratio 2 with a
					// 40×60 pin gives left 180, top 70, right 220 and bottom 130.
					int left = (int)((xy[0]*ratio)-(pinWidth)/2); 
					int top = (int)((xy[1]*ratio)-(pinHeight)/2); 
					int right = (int)((xy[0]*ratio)+(pinWidth)/2); 
					int bottom = (int)((xy[1]*ratio)+(pinHeight)/2);
					
					// A rectangle is recorded only the first time a key is seen. Later draws of
					// the same frame reuse it.
					if(mHotspotCoord.get(mapKey) == null){
				    	mHotspotCoord.put(mapKey, new int[]{left,top,right,bottom});
					}
					hotspot.setBounds(left, top, right, bottom);
					
					// Rectangles are still recorded when pins are off. Only drawing is skipped,
					// and the tap handler checks the same flag.
					if(mEnableHotspots){
						hotspot.draw(canvas);
					}					
		    	}
			}		    	

			//set the modified image to the view
			mExterior360Image.setImageBitmap(scaledBitmap);
			
	    } catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves the index on by one, then draws that frame, so a drag turning back steps back from the
	 * frame on screen. mImageNumberShownPrev always holds the frame that is actually on screen.
	 * Hotspot hit-testing and the share image both read it for that reason.
	 */
	private void setImageSequence(boolean goRight){
		
		// A toggle change redraws the frame on screen once and clears the flag. No step is taken
		// and mImageNumberShownPrev is left as is.
		if(isHotspotStatusUpdate){
            setBitmap(mImageNumberShownPrev); 
            isHotspotStatusUpdate = false;
            
		} else {        
			// Going right counts down with wrap-around, so from 0 it goes to 35. Going left counts
			// up, so from 35 it goes to 0.
			if(goRight){
				mImageNumberShown--;
				if(mImageNumberShown < mImageNumberStart){
					mImageNumberShown = mImageNumberEnd;
				}
			} else {
				mImageNumberShown++;
				if(mImageNumberShown > mImageNumberEnd){
					mImageNumberShown = mImageNumberStart;
				}
			}
	        setBitmap(mImageNumberShown); 
	        mImageNumberShownPrev = mImageNumberShown;
		}
	
	}
	
	 /**
	  * The task runs on the timer's thread but posts each step to the UI thread, where all frame
	  * and view state is touched. It cancels itself after 42 steps or at the first tick after any
	  * touch. The Timer itself is only cancelled in onDestroy.
	  */
	 private void start360Motion(){
			mTimerTask = new TimerTask() {
				  @Override
				  public void run() {
				    runOnUiThread(new Runnable() {

				      @Override
				      public void run() {
				    	  setImageSequence(false);
				    	  mImage360MotionCompletedCount++;
				    	  if(mImage360MotionFlag == false || mImage360MotionCompletedCount == mImage360MotionCount){
				    		  mTimerTask.cancel();	
				    	  }

				      }
				    });
				  }
				};
			mTimer.schedule(mTimerTask, 500, mImage360MotionDelay);				    
	 }
	
	/**
	 * Uses the details array split in onCreate, with the same enable, network and web-view rules
	 * as the other bottom buttons.
	 */
	protected void onTestDriveClicked() {

		if ( mDetailsTestDrive[ENABLED].equalsIgnoreCase("yes") ) {
			if (UiUtils.isNetworkConnectionAvailable(PremiumExterior360Activity.this)) {
				if (mDetailsTestDrive[SHOW_IN_WEBVIEW].equalsIgnoreCase("yes")) {
					Intent intent = new Intent(PremiumExterior360Activity.this,DetailsWebViewActivity.class);
					intent.putExtra("url", mDetailsTestDrive[URL]);
					intent.putExtra("make", mMake);
					intent.putExtra("model", mModel);
					intent.putExtra("selectedShowroomId",
							mSelectedShowroomId);
					startActivity(intent);
				} else if (mDetailsTestDrive[SHOW_IN_WEBVIEW].equalsIgnoreCase("no")) {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mDetailsTestDrive[URL]));
					startActivity(intent);
				}
			} else {
				UiUtils.showErrorDialog(PremiumExterior360Activity.this,
								getString(R.string.no_network_message),
								new DialogHandler() {

									@Override
									public void handleResponse() {

									}

									@Override
									public void cancel() {

									}
								});
			}

		}
	}
	
	/**
	 * Builds a new settings popup on each call and shows it anchored to the settings button, with
	 * the icon in its active state while open.
	 */
	protected void onSettingsClicked() {
		    LayoutInflater inflater = (LayoutInflater)getSystemService(
		            Context.LAYOUT_INFLATER_SERVICE);

			Autoblog360Application.pageview("tools", mMetricsMap);
			
			int defaultSettingsWidth = (int)getResources().getDimension(R.dimen.settings_popup_default_width);
			int defaultSettingsHeight = (int)getResources().getDimension(R.dimen.settings_popup_default_width);
		    
		 		
			mSettingsLayout = (ViewGroup)inflater.inflate(R.layout.settings_popup, null, false);
	    	SettingsPopupWindow popup = new SettingsPopupWindow(this,
	    			mSelectedShowroomId,mMake, mModel);
	    	popup.setContentView(mSettingsLayout, mIsHelpNeeded);




	    	mSettings.setImageResource(R.drawable.interior_settings_active);
	    	Autoblog360Application.viewPopup.show(mSettings,
	    			getResources().
	                getString(R.string.loading),popup,new ViewPopup.OnPopupDismissListener() {
						// If a sign-in started from the popup succeeded, the test drive action
						// continues. The sign-in flag is cleared either way, so onResume will not
						// reopen the popup.
						@Override
						public void onPopupDismiss() {

							if(Autoblog360Application.mDidUserTryToSignIn){
								if(Autoblog360AccountHelper.isAccountSignedIn(PremiumExterior360Activity.this)){
									onTestDriveClicked();
								}
							}
							Autoblog360Application.mDidUserTryToSignIn = false;
							 if (mListener != null) {
								 mSettings.setImageResource(R.drawable.selector_settings);
					                mListener.windowClosed();
					            }
							
						}
	    	},defaultSettingsWidth,defaultSettingsHeight,true);

	}
	@Override
	public void windowClosed() {
	
		
	}
    
    @SuppressWarnings("deprecation")
	private void buildShareImage(){
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        int marginLeftFeedback = 0,marginLeftHelp = 0,marginVerticalFeedback = 0;
 	   
        // getDimension returns pixels, and dividing by density turns them back into the dp number.
        // For example, 24 dp at density 2 is 48 px, which becomes 24 here and is then used as a
        // pixel offset.
        marginLeftFeedback = (int)(getResources().
				getDimension(R.dimen.margin_left_feedback_button)/getResources().getDisplayMetrics().density);
		marginLeftHelp = (int)(getResources().
				getDimension(R.dimen.margin_left_help_button)/getResources().getDisplayMetrics().density);
	  	marginVerticalFeedback = (int)(getResources().
	  			getDimension(R.dimen.margin_vertical_feedback_button)/getResources().getDisplayMetrics().density);

        
	  	Bitmap finalBitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(finalBitmap);
        Drawable exteriorSpinShare = getResources().getDrawable(R.drawable.exterior_spin_active);
        int exteriorSpinShareLeft = (int)getResources().getDimension(R.dimen.margin_left_exterior_spin_exterior_button)-(int)getResources().getDimension(R.dimen.canvas_left_exterior_spin_exterior_adjustment);
        int exteriorSpinShareTop = (int)getResources().getDimension(R.dimen.margin_top_exterior_spin_exterior_button);
        exteriorSpinShare.setBounds(exteriorSpinShareLeft, exteriorSpinShareTop, exteriorSpinShareLeft+exteriorSpinShare.getIntrinsicWidth(), exteriorSpinShareTop+exteriorSpinShare.getIntrinsicHeight());
        
        Drawable exteriorSpinInteriorShare = getResources().getDrawable(R.drawable.exterior_spin_interior_inactive);
        int exteriorSpinInteriorShareLeft = exteriorSpinShareLeft+exteriorSpinShare.getIntrinsicWidth();
        int exteriorSpinInteriorShareTop = exteriorSpinShareTop;
        exteriorSpinInteriorShare.setBounds(exteriorSpinInteriorShareLeft, exteriorSpinInteriorShareTop, exteriorSpinInteriorShareLeft+exteriorSpinInteriorShare.getIntrinsicWidth(), exteriorSpinInteriorShareTop+exteriorSpinInteriorShare.getIntrinsicHeight());        

        
        
        Drawable settingsShare = getResources().getDrawable(R.drawable.interior_settings_inactive);
        // The top row is laid out right to left from the screen edge with 10 px gaps. Each icon's
        // left is the previous icon's left minus its own width minus 10.
        int settingsShareLeft = metrics.widthPixels - settingsShare.getIntrinsicWidth()-10;
        int settingsShareTop = 10;
        settingsShare.setBounds(settingsShareLeft, settingsShareTop+(int)getResources().getDimension(R.dimen.margin_top_refresh_gyroscope_settings), settingsShareLeft+settingsShare.getIntrinsicWidth(), settingsShareTop+settingsShare.getIntrinsicHeight()+(int)getResources().getDimension(R.dimen.margin_top_refresh_gyroscope_settings));

        Drawable hotspotShare = getResources().getDrawable(R.drawable.interior_hotspot_active_premium);
        int hotspotShareLeft = settingsShareLeft-hotspotShare.getIntrinsicWidth()-10;
        int hotspotShareTop = 10;
        hotspotShare.setBounds(hotspotShareLeft, hotspotShareTop, hotspotShareLeft+hotspotShare.getIntrinsicWidth(), hotspotShareTop+hotspotShare.getIntrinsicHeight());        

        Drawable gyroscopeShare = getResources().getDrawable(R.drawable.interior_gyroscope_active);
        int gyroscopeShareLeft = hotspotShareLeft-gyroscopeShare.getIntrinsicWidth()-10;
        int gyroscopeShareTop = 10;
        gyroscopeShare.setBounds(gyroscopeShareLeft, gyroscopeShareTop+(int)getResources().getDimension(R.dimen.margin_top_refresh_gyroscope_settings), gyroscopeShareLeft+gyroscopeShare.getIntrinsicWidth(), gyroscopeShareTop+gyroscopeShare.getIntrinsicHeight()+(int)getResources().getDimension(R.dimen.margin_top_refresh_gyroscope_settings));

        Drawable refreshShare = getResources().getDrawable(R.drawable.interior_refresh_inactive);
        int refreshShareLeft = gyroscopeShareLeft-refreshShare.getIntrinsicWidth()-10;
        int refreshShareTop = 10;
        refreshShare.setBounds(refreshShareLeft, refreshShareTop+(int)getResources().getDimension(R.dimen.margin_top_refresh_gyroscope_settings), refreshShareLeft+refreshShare.getIntrinsicWidth(), refreshShareTop+refreshShare.getIntrinsicHeight()+(int)getResources().getDimension(R.dimen.margin_top_refresh_gyroscope_settings));

        Drawable exteriorShare = getResources().getDrawable(R.drawable.toggle_exterior_active_premium);
        int exteriorShareLeft = refreshShareLeft-exteriorShare.getIntrinsicWidth()-10;
        int exteriorShareTop = 10;
        exteriorShare.setBounds(exteriorShareLeft, exteriorShareTop, exteriorShareLeft+exteriorShare.getIntrinsicWidth(), exteriorShareTop+exteriorShare.getIntrinsicHeight());        

        Drawable testDriveShare = getResources().getDrawable(R.drawable.interior_bottom_testdrive_inactive_premium);
        // The bottom row is laid out right to left from the bottom-right corner with 1 px gaps.
        int testDriveShareLeft = metrics.widthPixels - testDriveShare.getIntrinsicWidth();
        int testDriveShareTop = metrics.heightPixels - testDriveShare.getIntrinsicHeight();
        testDriveShare.setBounds(testDriveShareLeft, testDriveShareTop, testDriveShareLeft+testDriveShare.getIntrinsicWidth(), testDriveShareTop+testDriveShare.getIntrinsicHeight());        

        Drawable shareBottomShare = getResources().getDrawable(R.drawable.interior_bottom_share_inactive);
        int shareBottomShareLeft = testDriveShareLeft-1-shareBottomShare.getIntrinsicWidth();
        int shareBottomShareTop = metrics.heightPixels-shareBottomShare.getIntrinsicHeight();
        shareBottomShare.setBounds(shareBottomShareLeft, shareBottomShareTop, shareBottomShareLeft+shareBottomShare.getIntrinsicWidth(), shareBottomShareTop+shareBottomShare.getIntrinsicHeight());        

        Drawable moreShare = getResources().getDrawable(R.drawable.interior_bottom_moreinfo_inactive);
        int moreShareLeft = shareBottomShareLeft-1-moreShare.getIntrinsicWidth();
        int moreShareTop = metrics.heightPixels-moreShare.getIntrinsicHeight();
        moreShare.setBounds(moreShareLeft, moreShareTop, moreShareLeft+moreShare.getIntrinsicWidth(), moreShareTop+moreShare.getIntrinsicHeight());        
        
        Drawable overviewShare = getResources().getDrawable(R.drawable.interior_bottom_overview_inactive);
        int overviewShareLeft = moreShareLeft-1-overviewShare.getIntrinsicWidth();
        int overviewShareTop = metrics.heightPixels-overviewShare.getIntrinsicHeight();
        overviewShare.setBounds(overviewShareLeft, overviewShareTop, overviewShareLeft+overviewShare.getIntrinsicWidth(), overviewShareTop+overviewShare.getIntrinsicHeight());        

        Drawable vsShare = getResources().getDrawable(R.drawable.interior_bottom_vs_inactive);
        int vsShareLeft = overviewShareLeft-1-vsShare.getIntrinsicWidth();
        int vsShareTop = metrics.heightPixels-vsShare.getIntrinsicHeight();
        vsShare.setBounds(vsShareLeft, vsShareTop, vsShareLeft+vsShare.getIntrinsicWidth(), vsShareTop+vsShare.getIntrinsicHeight());                

        Drawable downArrowShare = getResources().getDrawable(R.drawable.interior_menu_arrow_down);
        // The arrow sits on the left, just above the bottom bar, whose height is taken from the
        // share icon.
        int downArrowLeft = 0;
        int downArrowTop = metrics.heightPixels-shareBottomShare.getIntrinsicHeight()-downArrowShare.getIntrinsicHeight();
        downArrowShare.setBounds(downArrowLeft, downArrowTop, downArrowLeft+downArrowShare.getIntrinsicWidth(), downArrowTop+downArrowShare.getIntrinsicHeight());        

        Drawable sendFeedbackShare = getResources().getDrawable(R.drawable.interior_feedback);
        int sendFeedbackLeft = 0;
        int sendFeedbackTop = metrics.heightPixels-sendFeedbackShare.getIntrinsicHeight();
        sendFeedbackShare.setBounds(sendFeedbackLeft+marginLeftFeedback, sendFeedbackTop-marginVerticalFeedback, sendFeedbackLeft+sendFeedbackShare.getIntrinsicWidth()+marginLeftFeedback, sendFeedbackTop+sendFeedbackShare.getIntrinsicHeight()-marginVerticalFeedback);        

        Drawable helpShare = getResources().getDrawable(R.drawable.interior_help);
        int helpLeft = sendFeedbackShare.getIntrinsicWidth();
        int helpTop = metrics.heightPixels - helpShare.getIntrinsicHeight();
        helpShare.setBounds(helpLeft+marginLeftHelp, helpTop-marginVerticalFeedback, helpLeft+helpShare.getIntrinsicWidth()+marginLeftHelp, helpTop+helpShare.getIntrinsicHeight()-marginVerticalFeedback);

        Paint blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);

        Paint topPaint = new Paint();
        topPaint.setColor(0xcc0c0c0c);


        Paint whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        
        whitePaint.setTextAlign(Paint.Align.CENTER);
        whitePaint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                18, getResources().getDisplayMetrics()));

        
	  	// Uses the frame on screen. A frame missing from AQuery's cache would leave nothing to
	  	// draw.
	  	Bitmap exterior360ImageShare = mAQuery.getCachedImage(mExterior360Urls.get(mImageNumberShownPrev));

	  	// Scale bitmap to fit screen width.
	  	float tempImageWidth = exterior360ImageShare.getWidth();
	  	float tempImageHeight = exterior360ImageShare.getHeight();
	  	
	  	float screenWidth = metrics.widthPixels;
	  	
	  	float tempRatio = screenWidth/tempImageWidth;
	  	
	  	float finalRatio = tempRatio;
	  	
	  	float imageXTranslation = 0;
	  	// The image is scaled to the screen width and centred vertically. On a 1080×1920 display,
	  	// an 800×600 frame gives a ratio of 1.35, a height of 810 and a top offset of (1920 - 810)
	  	// / 2 = 555.
	  	float imageYTranslation = (metrics.heightPixels-(tempImageHeight*finalRatio))/2;

	  	// Construct matrix that transforms image according to above logic.
	  	Matrix transform = new Matrix();
	  	// Pre-scaling after the post-translate means points are scaled first and then shifted, so
	  	// the translation stays in screen pixels.
	  	transform.postTranslate(imageXTranslation, imageYTranslation);
	  	transform.preScale(finalRatio, finalRatio);
	  	
	  	// Draw Image.
	  	Paint paint = new Paint();
	  	paint.setFilterBitmap(true);
	  	c.drawBitmap(exterior360ImageShare, transform, paint);
	  	
	  	//Draw Top and Bottom overlays.
	  	// Top
	  	c.drawRect(
	  			0, 
	  			0, 
	  			metrics.widthPixels, 
	  			hotspotShare.getIntrinsicHeight()+20, 
	  			topPaint);

	  	// Bottom
	  	c.drawRect(
	  			0, 
	  			metrics.heightPixels-shareBottomShare.getIntrinsicHeight(), 
	  			metrics.widthPixels, 
	  			metrics.heightPixels, 
	  			topPaint);
	  	

        
        settingsShare.draw(c);
        hotspotShare.draw(c);
        gyroscopeShare.draw(c);
        refreshShare.draw(c);
        exteriorShare.draw(c);

        testDriveShare.draw(c);
        shareBottomShare.draw(c);
        overviewShare.draw(c);
        moreShare.draw(c);
        vsShare.draw(c);

        downArrowShare.draw(c);
        sendFeedbackShare.draw(c);
        helpShare.draw(c);
        
        exteriorSpinShare.draw(c);
        exteriorSpinInteriorShare.draw(c);
        
        // The title is centred horizontally, with its baseline at half of the top icon height plus
        // 30.
        c.drawText(mCarNameTextView.getText().toString(), metrics.widthPixels/2, (hotspotShare.getIntrinsicHeight()+30)/2, whitePaint);

        
        String filePath = mCarNameTextView.getText() + " Exterior.jpg";
        File file = new File(Environment.getExternalStorageDirectory()+ File.separator + filePath );    
        // Any earlier file for the same car is deleted first, so a failed write leaves no stale
        // image for the share button to send.
        if(file.exists()){
        	file.delete();
        }

		// Quality 100 JPEG. try-with-resources closes the stream, and any write error is only
		// printed.
		try (FileOutputStream out = new FileOutputStream(file)) {
		    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		    out.flush();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		exterior360ImageShare.recycle();
		finalBitmap.recycle();
        
    }

    @Override
    public void onBackPressed() {
    	
        // While hotspots are loading, back only closes the overlay. Downloads continue, but with
        // the flag cleared their completion no longer opens a hotspot.
        if(mHotspotLoadingOverlay){
        	mLoadingAnimation.stop();
        	mParentFrameLayout.removeView(mHotspotLoadingOverlayView);
            if(mHotspotLoadingOverlay){
            	mHotspotLoadingOverlay = false;
            }
			
		} else {
	        // Otherwise it stops any auto-rotation and finishes with RESULT_OK, as the exterior
	        // buttons do.
	        if(mTimerTask != null){
	        	mTimerTask.cancel();
	        }
			setResult(RESULT_OK);
			finish();
		}
    }	
	
}
