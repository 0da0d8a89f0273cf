/*
 * Shows one car's interior as a 360-degree OpenGL view, with toolbar buttons for details pages,
 * sharing, help, settings, hotspot and gyroscope toggles, and a hotspot or exterior viewer.
 * onCreate reads the car's URLs, hotspots and comma-separated details strings from the launching
 * Intent, builds the views and starts a cursor loader for hotspot rows. onLoadFinished turns those
 * rows into URL lists, which hotspotLoaded and exterior360Imageloaded fetch one after another
 * through AQuery callbacks. A single loading overlay is shared by the hotspot and exterior flows,
 * and two boolean flags record which flow has it up. disableButtons and enableButtons lock and
 * restore the toolbar around popups and overlays, and buildShareImage renders a screenshot-like
 * JPEG that the share button later attaches.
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
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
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
import com.garrobex.mobile.android.autoblog360.gl.MatrixTrackingGL;
import com.garrobex.mobile.android.autoblog360.model.HotSpot;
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

import javax.microedition.khronos.opengles.GL;

/**
 * Serves as loader callback for two cursor loaders, as host for the settings popup, and as its own
 * listener for settings window close events.
 */
public class Autoblog360Activity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        SettingsPopupWindow.SettingsInterface, CustomSettingsHeaderListener {
    private static final String TAG = Autoblog360Activity.class.getSimpleName();

    /**
     * GL view that renders the panorama; it also reports hotspot taps through the collision
     * listener set in onCreate and is paused and resumed along with the activity.
     */
    private Autoblog360SurfaceView mGLSurfaceView;
    /**
     * Image URLs handed to the surface view; element 0 is also read from the AQuery cache as the
     * front view in buildShareImage.
     */
    private String[] mUrls;
    /**
     * Raw hotspot array from the Intent, kept as is so it can be passed straight on to
     * PremiumHotspotActivity.
     */
    private Parcelable[] mParcelables;
    /**
     * Typed copy of mParcelables used by updatePopup and by the popup arrows for wraparound; it
     * stays null when the Intent has no hotspots extra.
     */
    private HotSpot[] mHotSpots;
    private ViewGroup mSettingsLayout = null;

    private PopupWindow mPopupWindow;
    private AnimationDrawable mPopupAnimation;
    private View mPopup;
    /**
     * True while the non-featured hotspot popup is showing; collidedWith ignores taps while it is
     * set, and the close button clears it.
     */
    private boolean mIsPopupVisible;
    /**
     * Hotspot index tapped while images were still loading, used once loading finishes to open the
     * right hotspot.
     */
    private int mHotspotSelected;
    /**
     * Set by hotspotLoaded once every hotspot URL has been fetched; until then a tap shows the
     * loading overlay instead of the viewer.
     */
    private boolean mIsHotspotsLoaded;

    private ToggleButton mSensorStatus;
    private ToggleButton mHotspotStatus;
    private ImageButton mRefresh;
    private ImageButton mExterior;
    /**
     * Index into mHotSpots of the hotspot the popup is currently animating.
     */
    private int mPopupIndex;
    private ImageButton mSettings;
    /**
     * Set when the last exterior image arrives; the featured exterior button then opens the viewer
     * at once instead of showing the overlay.
     */
    private boolean mIsExterior360ImagesLoaded;

    private LoaderManager mLoaderManager;

    /**
     * Never changed in this class, so hotspot intents always send false for isThisExteriorHotspot.
     */
    private boolean mIsThisExteriorHotspot = false;
    private boolean mIsBottomPanelVisible;
    private RelativeLayout mBottomPanel;
    private ImageButton mBottomPanelArrow;

    /**
     * Help overlay inflated once in onCreate and added to or removed from mParentFrameLayout as
     * needed.
     */
    View mHelpOverlayView;
    /**
     * Loading overlay shared by the hotspot and exterior flows; mHotspotLoadingOverlay and
     * mExterior360ImagesLoadingOverlay record which flow added it.
     */
    View mHotspotLoadingOverlayView;

    private TextView mCarNameTextView;
    private String mMake;
    private String mModel;
    private String mYear;
    private String mFeatured;
    private String mSelectedShowroomId;

    /**
     * Each details array comes from splitting an Intent string on commas and is read through the
     * index constants URL, SHOW_IN_WEBVIEW and ENABLED, for example "u,yes,no" gives URL u, web
     * view yes, disabled.
     */
    String[] mDetailsFeedback;
    String[] mDetailsVitalStats;
    String[] mDetailsOverview;
    String[] mDetailsMoreInfo;
    String[] mDetailsExteriorOverview;
    String[] mDetailsTestDrive;
    String[] mDetailsShare;

    /**
     * Base analytics attributes built in onCreate; event handlers copy it into a new map before
     * adding per-event keys, so this map keeps only the shared ones.
     */
    private Map<String, String> mMetricsMap = new HashMap<String, String>();

    /**
     * Positions inside mDetailsShare: 0 is appended after the message, 1 is the subject and 2 is
     * the message body.
     */
    private static final int SHARE_GOOGLE = 0;
    private static final int SHARE_SUBJECT = 1;
    private static final int SHARE_MESSAGE = 2;

    /**
     * Index of the next hotspot URL to fetch; it is also the count of images received so far,
     * which drives the progress percentage.
     */
    private int mHotspotPosition;
    private ArrayList<String> mHotspotUrls;
    /**
     * Only one automatic restart is allowed before a network error shows the retry dialog;
     * mLoadAttemptCounter counts them and is shared by the hotspot and exterior chains.
     */
    private final int mLoadAttempts = 1;
    private int mLoadAttemptCounter = 0;
    private AQuery mAQuery;
    /**
     * Adds 0 to 8 to each progress value, so the shown percentage can run ahead of the real ratio
     * until it is capped at 100.
     */
    private Random mRandom;
    private TextView mLoadingTextView;
    private boolean mHotspotLoadingOverlay;
    private RelativeLayout mLoadingLayout;
    private ImageView mLoadingDots;
    AnimationDrawable mLoadingAnimation;
    private TextView mLoadingPercentage;
    /**
     * Root container given to setContentView; overlays are added to it and removed from it so they
     * sit above the inflated layout.
     */
    private FrameLayout mParentFrameLayout;
    /**
     * Total number of hotspot image URLs across all rows, the end point of the hotspotLoaded
     * chain.
     */
    private int mHotSpotCount;
    /**
     * Number of hotspot rows, sent to PremiumHotspotActivity as hotspotCount.
     */
    private int mHotSpotViewPagerCount;

    private ArrayList<String> mExterior360Urls;
    private int mExterior360ImagePosition;
    private int mExterior360ImageCount;
    /**
     * True while the shared overlay is up because the user asked for the exterior before its
     * images finished loading.
     */
    private boolean mExterior360ImagesLoadingOverlay;

    /**
     * Loader IDs that onCreateLoader and onLoadFinished use to tell the hotspot query from the
     * exterior query; they must stay distinct.
     */
    private int mHotSpotLoaderId = 6;
    private int mExterior360LoaderId = 7;

    private String mVitalStatsDetails;
    private String mMoreInfoDetails;
    private String mTestDriveDetails;
    private String mExteriorDetails;
    private String mOverviewDetails;
    private String mFeedbackDetails;
    private String mShareDetails;

    /**
     * Request code for the exterior activity; onActivityResult logs the interior pageview again
     * when it comes back with RESULT_OK.
     */
    private static final int REQUEST_CODE_PAGEVIEW = 1;
    /**
     * Field indexes into each details array; SHOW_IN_WEBVIEW shares the value 1 with
     * REQUEST_CODE_PAGEVIEW but the two are unrelated.
     */
    private static final int SHOW_IN_WEBVIEW = 1;
    private static final int URL = 0;
    private static final int ENABLED = 2;
    /**
     * Whether the help overlay is shown on launch; read before the pref is set to false, so it
     * stays true for the rest of this first session.
     */
    private boolean mEnableHelpOverlay;
    private boolean mIsHelpNeeded = true;
    private CustomSettingsHeaderListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get all the URLs and HotSpots
        Intent svIntent = getIntent();
        // The featured extra must be present, since it is compared with equalsIgnoreCase below and
        // a null would throw; "yes" picks the premium layouts and flows, anything else the
        // standard ones.
        mFeatured = svIntent.getStringExtra("featured");

        mListener = this;

        // Wrapping the inflated layout in a FrameLayout lets the help and loading overlays be
        // stacked on top later with addView.
        mParentFrameLayout = new FrameLayout(this);
        if(mFeatured.equalsIgnoreCase("yes")) {
            mParentFrameLayout.addView(LayoutInflater.from(this.getBaseContext()).inflate(
                    R.layout.activity_autoblog360_premium, null));
        }
        else {
            mParentFrameLayout.addView(LayoutInflater.from(this.getBaseContext()).inflate(
                    R.layout.activity_autoblog360, null));
        }
        setContentView(mParentFrameLayout);

        // Defaults to true, so the help overlay appears on first launch; the pref is then stored
        // as false so later launches skip it.
        mEnableHelpOverlay = SharedPrefs.getBooleanPref(this, SharedPrefs.HELP_OVERLAY_STATUS, true);
        mRandom = new Random();
        if(mFeatured.equalsIgnoreCase("yes")) {
            mHelpOverlayView = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.help_overlay_premium, null);
        }
        else {
            mHelpOverlayView = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.help_overlay, null);
        }

        // The loading overlay's child views are found here once, so the loading code can reset the
        // dots and percentage each time it is shown.
        mHotspotLoadingOverlayView = LayoutInflater.from(this.getBaseContext()).inflate(
                R.layout.premium_hotspot_loading_overlay, null);
        mLoadingLayout = (RelativeLayout) mHotspotLoadingOverlayView.findViewById(R.id.layout_loading);
        mLoadingTextView = (TextView) mHotspotLoadingOverlayView.findViewById(R.id.textView_loading);
        mLoadingDots = (ImageView) mHotspotLoadingOverlayView.findViewById(R.id.imageView_loading_dots);
        mLoadingPercentage = (TextView) mHotspotLoadingOverlayView.findViewById(R.id.textView_loading_perecentage);
        if (mEnableHelpOverlay) {
            showHelp();
            SharedPrefs.storeBooleanPref(this, SharedPrefs.HELP_OVERLAY_STATUS, false);
        }
        mUrls = svIntent.getStringArrayExtra("urls");
        mParcelables = svIntent.getParcelableArrayExtra("hotspots");

        // Each parcelable is cast to HotSpot; an entry of another type would throw
        // ClassCastException here.
        if (mParcelables != null) {
            mHotSpots = new HotSpot[mParcelables.length];

            for (int i = 0; i < mParcelables.length; i++) {
                mHotSpots[i] = (HotSpot) mParcelables[i];
            }
        }

        mCarNameTextView = (TextView) findViewById(R.id.textView_car_name);
        mCarNameTextView.setText(svIntent.getStringExtra("car_details"));

        mVitalStatsDetails = svIntent.getStringExtra("vital_stats_details");
        mMoreInfoDetails = svIntent.getStringExtra("more_info_details");
        mTestDriveDetails = svIntent.getStringExtra("test_drive_details");
        mExteriorDetails = svIntent.getStringExtra("exterior_details");
        mOverviewDetails = svIntent.getStringExtra("overview_details");
        mFeedbackDetails = svIntent.getStringExtra("feedback_details");
        mShareDetails = svIntent.getStringExtra("share_details");

        mMake = svIntent.getStringExtra("make");
        mModel = svIntent.getStringExtra("model");
        mYear = svIntent.getStringExtra("year");
        mSelectedShowroomId = getIntent().getStringExtra("selectedShowroomId");

        // Shared analytics attributes; pageSubType, traffic1 and traffic2 come from the Intent and
        // may be null if those extras are absent.
        mMetricsMap.put("pageType", "autoblog360");
        mMetricsMap.put("pageSubType", mSelectedShowroomId);
        mMetricsMap.put("sdkVer", "3.2.3");
        mMetricsMap.put("traffic1", mMake);
        mMetricsMap.put("traffic2", mModel);
        mMetricsMap.put("channel", "us.autoblog360_app");
        mMetricsMap.put("appFriendlyName", "autoblog360");
        mMetricsMap.put("verticalMap", "us.auto");

        // Each details extra must be present and hold at least three comma-separated fields,
        // because index ENABLED (2) is read unchecked below; "url,yes" alone would throw
        // ArrayIndexOutOfBoundsException.
        mDetailsFeedback = mFeedbackDetails.split(",");

        mDetailsVitalStats = mVitalStatsDetails.split(",");

        mDetailsOverview = mOverviewDetails.split(",");

        mDetailsMoreInfo = mMoreInfoDetails.split(",");

        mDetailsExteriorOverview = mExteriorDetails.split(",");

        mDetailsTestDrive = mTestDriveDetails.split(",");

        mDetailsShare = mShareDetails.split(",");

        Autoblog360Application.pageview("interior", mMetricsMap);

        // clear the dimming foreground
        ((FrameLayout) findViewById(R.id.root)).getForeground().setAlpha(0);

        // create GL surface
        mGLSurfaceView = (Autoblog360SurfaceView) findViewById(R.id.autoblog360SurfaceView);
        // Every GL object the renderer receives goes through this wrapper first, so rendering
        // works on the MatrixTrackingGL instance and not on the raw GL.
        mGLSurfaceView.setGLWrapper(new GLSurfaceView.GLWrapper() {

            public GL wrap(GL gl) {
                return new MatrixTrackingGL(gl);
            }
        });
        // Hands the panorama URLs and hotspots to the surface view; mHotSpots may be null here
        // when no hotspots extra was sent.
        mGLSurfaceView.initView(this, mUrls, mHotSpots);
        mGLSurfaceView.requestFocus();
        mGLSurfaceView.setFocusableInTouchMode(true);

        mAQuery = new AQuery(this);

        mLoaderManager = getSupportLoaderManager();
        // Starts the hotspot database query; the result arrives in onLoadFinished, which begins
        // fetching hotspot images and, for featured cars, starts the exterior loader.
        mLoaderManager.initLoader(mHotSpotLoaderId, null, this);

        // toggle hotspots on and off
        final boolean enableHotspots = SharedPrefs.getBooleanPref(this, SharedPrefs.HOTSPOT_STATUS, true);
        // The hotspot toggle state defaults to on and is restored from preferences, so the surface
        // view and the button agree from the start.
        mGLSurfaceView.showHotSpots(enableHotspots);
        mHotspotStatus = (ToggleButton) findViewById(R.id.toggleButton_hotspot);
        if(mFeatured.equalsIgnoreCase("yes"))
        mHotspotStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_interior_hotspot_featured));
        else
            mHotspotStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_interior_hotspot_non_featured));
        mHotspotStatus.setChecked(enableHotspots);
        mHotspotStatus.setOnClickListener(new View.OnClickListener() {

            // Picks the active or inactive background for the new checked state, featured or not,
            // logs an event1 interaction, then applies the state to the surface view and saves it
            // so the next launch restores it.
            public void onClick(View v) {
                final Map<String, String> hotSpotsMetricsMap = new HashMap<String, String>();
                final boolean isOn = ((ToggleButton) v).isChecked();
                if (isOn) {
                    if(mFeatured.equalsIgnoreCase("yes"))
                    ((ToggleButton) findViewById(R.id.toggleButton_hotspot)).setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.interior_hotspot_active_premium));
                    else
                        ((ToggleButton) findViewById(R.id.toggleButton_hotspot)).setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.interior_hotspot_active));

                    hotSpotsMetricsMap.putAll(mMetricsMap);
                    hotSpotsMetricsMap.put("interactionName", "hotspot on");
                    hotSpotsMetricsMap.put("pageName", "interior");
                    Autoblog360Application.event("event1", hotSpotsMetricsMap);

                } else {
                    if(mFeatured.equalsIgnoreCase("yes"))
                    ((ToggleButton) findViewById(R.id.toggleButton_hotspot)).setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.interior_hotspot_inactive_premium));
                    else
                        ((ToggleButton) findViewById(R.id.toggleButton_hotspot)).setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.interior_hotspot_inactive));

                    hotSpotsMetricsMap.putAll(mMetricsMap);
                    hotSpotsMetricsMap.put("interactionName", "hotspot off");
                    hotSpotsMetricsMap.put("pageName", "interior");
                    Autoblog360Application.event("event1", hotSpotsMetricsMap);

                }
                mGLSurfaceView.showHotSpots(isOn);
                SharedPrefs.storeBooleanPref(Autoblog360Activity.this, SharedPrefs.HOTSPOT_STATUS, isOn);

            }
        });

        // toggle gyroscope sensor on and off
        final boolean enableSensors = SharedPrefs.getBooleanPref(this, SharedPrefs.SENSOR_STATUS, true);
        // turnSensorsOff takes the opposite of the stored on/off value, so the default true pref
        // leaves sensors running.
        mGLSurfaceView.turnSensorsOff(!enableSensors);
        mSensorStatus = (ToggleButton) findViewById(R.id.toggleButton_gyroscope);
        mSensorStatus.setChecked(enableSensors);
        mSensorStatus.setOnClickListener(new View.OnClickListener() {

            // Same pattern as the hotspot toggle: swap background, log event1 with gyro on or gyro
            // off, apply the inverted flag to the surface view and persist it.
            public void onClick(View v) {
                final Map<String, String> gyrometricsMap = new HashMap<String, String>();
                final boolean isOn = ((ToggleButton) v).isChecked();
                if (isOn) {
                    ((ToggleButton) findViewById(R.id.toggleButton_gyroscope)).setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.interior_gyroscope_active));

                    gyrometricsMap.putAll(mMetricsMap);
                    gyrometricsMap.put("interactionName", "gyro on");
                    gyrometricsMap.put("pageName", "interior");
                    Autoblog360Application.event("event1", gyrometricsMap);

                } else {
                    ((ToggleButton) findViewById(R.id.toggleButton_gyroscope)).setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.interior_gyroscope_inactive));
                    gyrometricsMap.putAll(mMetricsMap);
                    gyrometricsMap.put("interactionName", "gyro off");
                    gyrometricsMap.put("pageName", "interior");
                    Autoblog360Application.event("event1", gyrometricsMap);
                }
                mGLSurfaceView.turnSensorsOff(!isOn);

                SharedPrefs.storeBooleanPref(Autoblog360Activity.this, SharedPrefs.SENSOR_STATUS, isOn);
            }
        });

        // show help screen
        ImageButton btn_help = (ImageButton) findViewById(R.id.imageButton_help);
        btn_help.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showHelp();
            }
        });

        // A details button whose ENABLED field is "no" starts disabled; enableButtons only
        // re-enables buttons whose field is "yes", so it stays disabled after popups too.
        if (mDetailsFeedback[ENABLED].equalsIgnoreCase("no")) {
            ((ImageButton) findViewById(R.id.imageButton_feedback)).setEnabled(false);
        }

        ((ImageButton) findViewById(R.id.imageButton_feedback)).setOnClickListener(new View.OnClickListener() {

            // Re-splits the feedback string on each click and logs the pageview before checking
            // ENABLED. With a network, "yes" in SHOW_IN_WEBVIEW opens the URL in
            // DetailsWebViewActivity and "no" hands it to an external ACTION_VIEW handler; any
            // other value does nothing. Without a network an error dialog is shown, whose
            // callbacks do nothing.
            public void onClick(View v) {

                String[] detailsFeedback = mFeedbackDetails.split(",");
                Autoblog360Application.pageview("feedback", mMetricsMap);

                if (detailsFeedback[ENABLED].equalsIgnoreCase("yes")) {

                    if (UiUtils.isNetworkConnectionAvailable(Autoblog360Activity.this)) {

                        if (detailsFeedback[SHOW_IN_WEBVIEW].equalsIgnoreCase("yes")) {

                            Intent wvfeedback = new Intent(Autoblog360Activity.this, DetailsWebViewActivity.class);
                            wvfeedback.putExtra("url", detailsFeedback[URL]);
                            wvfeedback.putExtra("make", mMake);
                            wvfeedback.putExtra("model", mModel);
                            wvfeedback.putExtra("selectedShowroomId", mSelectedShowroomId);
                            startActivity(wvfeedback);

                        } else if (detailsFeedback[SHOW_IN_WEBVIEW].equalsIgnoreCase("no")) {

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(detailsFeedback[URL]));
                            startActivity(intent);
                        }

                    } else {
                        UiUtils.showErrorDialog(Autoblog360Activity.this,
                                getString(R.string.no_network_message), new DialogHandler() {

                                    public void handleResponse() {
                                    }

                                    public void cancel() {

                                    }
                                });
                    }
                }

            }
        });

        if (mDetailsVitalStats[ENABLED].equalsIgnoreCase("no")) {
            ((ImageButton) findViewById(R.id.imageButton_vs)).setEnabled(false);
        }

        ((ImageButton) findViewById(R.id.imageButton_vs)).setOnClickListener(new View.OnClickListener() {

            // Follows the feedback flow with the vital stats fields: pageview first, then enabled,
            // network and web-view checks decide between the in-app page, an external viewer or
            // the no-network dialog.
            public void onClick(View v) {

                String[] detailsVitalStats = mVitalStatsDetails.split(",");
                Autoblog360Application.pageview("vital stats", mMetricsMap);
                if (detailsVitalStats[ENABLED].equalsIgnoreCase("yes")) {

                    if (UiUtils.isNetworkConnectionAvailable(Autoblog360Activity.this)) {

                        if (detailsVitalStats[SHOW_IN_WEBVIEW].equalsIgnoreCase("yes")) {

                            final Intent wvVitalStats = new Intent(Autoblog360Activity.this, DetailsWebViewActivity.class);
                            wvVitalStats.putExtra("url", detailsVitalStats[URL]);
                            wvVitalStats.putExtra("make", mMake);
                            wvVitalStats.putExtra("model", mModel);
                            wvVitalStats.putExtra("selectedShowroomId", mSelectedShowroomId);
                            startActivity(wvVitalStats);

                        } else if (detailsVitalStats[SHOW_IN_WEBVIEW].equalsIgnoreCase("no")) {

                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(detailsVitalStats[URL]));
                            startActivity(intent);
                        }

                    } else {
                        UiUtils.showErrorDialog(Autoblog360Activity.this,
                                getString(R.string.no_network_message), new DialogHandler() {

                                    public void handleResponse() {
                                    }

                                    public void cancel() {

                                    }
                                });
                    }
                }

            }
        });

        if (mDetailsOverview[ENABLED].equalsIgnoreCase("no")) {
            ((ImageButton) findViewById(R.id.imageButton_overview)).setEnabled(false);
        }

        ((ImageButton) findViewById(R.id.imageButton_overview)).setOnClickListener(new View.OnClickListener() {

            // Overview button, same decision order as the other details buttons, using the
            // overview string's URL and flags.
            public void onClick(View v) {


                String[] detailsOverview = mOverviewDetails.split(",");
                Autoblog360Application.pageview("overview", mMetricsMap);
                if (detailsOverview[ENABLED].equalsIgnoreCase("yes")) {

                    if (UiUtils.isNetworkConnectionAvailable(Autoblog360Activity.this)) {

                        if (detailsOverview[SHOW_IN_WEBVIEW].equalsIgnoreCase("yes")) {

                            Intent wvoverview = new Intent(Autoblog360Activity.this, DetailsWebViewActivity.class);
                            wvoverview.putExtra("url", detailsOverview[URL]);
                            wvoverview.putExtra("make", mMake);
                            wvoverview.putExtra("model", mModel);
                            wvoverview.putExtra("selectedShowroomId", mSelectedShowroomId);
                            startActivity(wvoverview);

                        } else if (detailsOverview[SHOW_IN_WEBVIEW].equalsIgnoreCase("no")) {

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(detailsOverview[URL]));
                            startActivity(intent);
                        }

                    } else {
                        UiUtils.showErrorDialog(Autoblog360Activity.this,
                                getString(R.string.no_network_message), new DialogHandler() {

                                    public void handleResponse() {
                                    }

                                    public void cancel() {

                                    }
                                });
                    }
                }

            }
        });

        if (mDetailsMoreInfo[ENABLED].equalsIgnoreCase("no")) {
            ((ImageButton) findViewById(R.id.imageButton_more_info)).setEnabled(false);
        }

        ((ImageButton) findViewById(R.id.imageButton_more_info)).setOnClickListener(new View.OnClickListener() {

            // More info button, same decision order as the other details buttons, using the more
            // info string's URL and flags.
            public void onClick(View v) {

                String[] detailsMoreInfo = mMoreInfoDetails.split(",");
                Autoblog360Application.pageview("more info", mMetricsMap);
                if (detailsMoreInfo[ENABLED].equalsIgnoreCase("yes")) {

                    if (UiUtils.isNetworkConnectionAvailable(Autoblog360Activity.this)) {
                        if (detailsMoreInfo[SHOW_IN_WEBVIEW].equalsIgnoreCase("yes")) {

                            Intent wvMoreInfo = new Intent(Autoblog360Activity.this, DetailsWebViewActivity.class);
                            wvMoreInfo.putExtra("url", detailsMoreInfo[URL]);
                            wvMoreInfo.putExtra("make", mMake);
                            wvMoreInfo.putExtra("model", mModel);
                            wvMoreInfo.putExtra("selectedShowroomId", mSelectedShowroomId);
                            startActivity(wvMoreInfo);
                        } else if (detailsMoreInfo[SHOW_IN_WEBVIEW].equalsIgnoreCase("no")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(detailsMoreInfo[URL]));
                            startActivity(intent);
                        }
                    } else {
                        UiUtils.showErrorDialog(Autoblog360Activity.this,
                                getString(R.string.no_network_message), new DialogHandler() {

                                    public void handleResponse() {
                                    }

                                    public void cancel() {
                                    }
                                });
                    }
                }

            }
        });

        // The test drive string is split again here and the result replaces mDetailsTestDrive, the
        // same array enableButtons checks later.
        ImageButton testDriveButton = (ImageButton) findViewById(R.id.imageButton_testdrive);
        mDetailsTestDrive = mTestDriveDetails.split(",");
        if (mDetailsTestDrive[ENABLED].equalsIgnoreCase("no")) {
            // With test drive disabled the button takes zero width and is invisible, so the row
            // closes up and no click listener is attached to it.
            testDriveButton.getLayoutParams().width = 0;
            testDriveButton.setVisibility(View.INVISIBLE);
            // StateListDrawable uses the first state set that matches, so pressed and not-enabled
            // come first and the empty catch-all set must stay last or it would hide the other
            // two.
            final StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[] { android.R.attr.state_pressed },
                    getResources().getDrawable(R.drawable.interior_bottom_share_rounded_active));
            stateListDrawable.addState(new int[] { -android.R.attr.state_enabled },
                    getResources().getDrawable(R.drawable.interior_bottom_share_rounded_disabled));
            stateListDrawable.addState(new int[] {},
                    getResources().getDrawable(R.drawable.interior_bottom_share_rounded_inactive));
            ((ImageButton) findViewById(R.id.imageButton_share)).setImageDrawable(stateListDrawable);
        } else {
            testDriveButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                	// Opening the page goes through onTestDriveClicked so the settings dismiss
                	// handler can reuse it after sign-in.
                	onTestDriveClicked();
                    Autoblog360Application.pageview("test drive", mMetricsMap);
                }
            });
        }
        

        ((ImageButton) findViewById(R.id.imageButton_share)).setOnClickListener(new View.OnClickListener() {

            // Shares the JPEG that buildShareImage saved under the car name. File.length() is 0
            // for a missing or empty file, and in that case only subject and text are sent,
            // without the image stream.
            public void onClick(View v) {
                final Map<String, String> shareMetricsMap = new HashMap<String, String>();
                shareMetricsMap.putAll(mMetricsMap);
                shareMetricsMap.put("pageName", "share");

                // This path must match the one buildShareImage writes to, since both are built
                // from the car name text view.
                File fileShare = new File(Environment.getExternalStorageDirectory() + File.separator
                        + mCarNameTextView.getText() + ".jpg");

                Autoblog360Application.event("event3", shareMetricsMap);

                if (fileShare.length() > 0) {
                    Intent imageShare = new Intent(Intent.ACTION_SEND);
                    imageShare.setType("image/jpeg");
                    imageShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileShare));
                    imageShare.putExtra(Intent.EXTRA_SUBJECT, mDetailsShare[SHARE_SUBJECT]);
                    // The message and the SHARE_GOOGLE field go into both sms_body and EXTRA_TEXT,
                    // so messaging apps and other share targets get the same text.
                    imageShare.putExtra("sms_body", mDetailsShare[SHARE_MESSAGE] + "\n"
                            + mDetailsShare[SHARE_GOOGLE]);
                    imageShare.putExtra(Intent.EXTRA_TEXT, mDetailsShare[SHARE_MESSAGE] + "\n"
                            + mDetailsShare[SHARE_GOOGLE]);
                    startActivity(Intent.createChooser(imageShare, getString(R.string.share_via)));
                } else {
                    Intent shareTextOnly = new Intent(Intent.ACTION_SEND);
                    shareTextOnly.setType("text/plain");
                    shareTextOnly.putExtra(Intent.EXTRA_SUBJECT, mDetailsShare[SHARE_SUBJECT]);
                    shareTextOnly.putExtra(Intent.EXTRA_TEXT, mDetailsShare[SHARE_MESSAGE] + "\n"
                            + mDetailsShare[SHARE_GOOGLE]);
                    startActivity(Intent.createChooser(shareTextOnly, getString(R.string.share_via)));
                }

            }
        });
        // set up refresh button
        mRefresh = (ImageButton) findViewById(R.id.imageButton_refresh);
        mRefresh.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Resets the panorama view through the surface view and logs a reset interaction.
                mGLSurfaceView.reset();
                final Map<String, String> resetMetricsMap = new HashMap<String, String>();
                resetMetricsMap.putAll(mMetricsMap);
                resetMetricsMap.put("interactionName", "reset");
                resetMetricsMap.put("pageName", "interior");
                Autoblog360Application.event("event1", resetMetricsMap);
            }
        });

        mSettings = (ImageButton) findViewById(R.id.imageButton_settings);

        mSettings.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onSettingsClicked();
            }
        });

        // This disables the exterior button before mExterior is assigned; it is the same view,
        // looked up by ID.
        if (mDetailsExteriorOverview[ENABLED].equalsIgnoreCase("no")) {
            ((ImageButton) findViewById(R.id.imageButton_exterior)).setEnabled(false);
        }
        mExterior = (ImageButton) findViewById(R.id.imageButton_exterior);
        
        if(mFeatured.equalsIgnoreCase("yes")) {
        mExterior.setImageDrawable(getResources().getDrawable(R.drawable.selector_interior_exterior_featured));
        }
        else {
            mExterior.setImageDrawable(getResources().getDrawable(R.drawable.selector_interior_exterior_non_featured));
        }
        mExterior.setOnClickListener(new View.OnClickListener() {

            // Featured cars get the native exterior viewer, but only when the hotspot overlay is
            // not already up. If the exterior images are loaded the viewer opens with all the
            // details strings; otherwise the toolbar is locked, the shared overlay is reset to 0%
            // and shown, and the flag tells exterior360Imageloaded to open the viewer when the
            // last image arrives.
            public void onClick(View v) {

                if(mFeatured.equalsIgnoreCase("yes")) {
                    if (!mHotspotLoadingOverlay) {
                        if (mIsExterior360ImagesLoaded) {
                            Intent exteriorIntent = new Intent(Autoblog360Activity.this, PremiumExterior360Activity.class);
                            exteriorIntent.putStringArrayListExtra("exterior_360_urls", mExterior360Urls);
                            exteriorIntent.putExtra("make", mMake);
                            exteriorIntent.putExtra("model", mModel);
                            exteriorIntent.putExtra("year", mYear);
                            exteriorIntent.putExtra("car_details", mYear + " " + mMake + " " + mModel);

                            exteriorIntent.putExtra("vital_stats_details", mVitalStatsDetails);
                            exteriorIntent.putExtra("more_info_details", mMoreInfoDetails);
                            exteriorIntent.putExtra("test_drive_details", mTestDriveDetails);
                            exteriorIntent.putExtra("overview_details", mOverviewDetails);
                            exteriorIntent.putExtra("feedback_details", mFeedbackDetails);
                            exteriorIntent.putExtra("share_details", mShareDetails);

                            exteriorIntent.putExtra("selectedShowroomId", mSelectedShowroomId);
                            startActivityForResult(exteriorIntent, REQUEST_CODE_PAGEVIEW);
                        } else {
                            try {
                                disableButtons();
                                mLoadingDots.setBackgroundResource(R.drawable.animation_loading);
                                mLoadingPercentage.setText("0%");
                                mLoadingAnimation = (AnimationDrawable) mLoadingDots.getBackground();
                                mLoadingAnimation.start();
                                // addView throws if the overlay already has a parent, which is why
                                // this block is wrapped in try and the exception only printed.
                                mParentFrameLayout.addView(mHotspotLoadingOverlayView);
                                mExterior360ImagesLoadingOverlay = true;
                            } catch (Exception e) {

                                e.printStackTrace();
                            }

                        }
                    }
                }
                else{
                    // Non-featured cars open the exterior details page instead, with the same
                    // enabled, network and web-view checks as the other details buttons plus a
                    // white background and wide viewport extras for the web view.
                    String[] detailsExteriorOverview = mExteriorDetails.split(",");
                    Autoblog360Application.pageview("exterior", mMetricsMap);

                    if (detailsExteriorOverview[ENABLED].equalsIgnoreCase("yes")) {
                        if (UiUtils.isNetworkConnectionAvailable(Autoblog360Activity.this)) {
                            if (detailsExteriorOverview[SHOW_IN_WEBVIEW].equalsIgnoreCase("yes")) {

                                final Intent exteriorWebView = new Intent(Autoblog360Activity.this, DetailsWebViewActivity.class);
                                exteriorWebView.putExtra("url", detailsExteriorOverview[URL]);
                                exteriorWebView.putExtra("make", mMake);
                                exteriorWebView.putExtra("model", mModel);
                                exteriorWebView.putExtra("selectedShowroomId", mSelectedShowroomId);
                                exteriorWebView.putExtra("bg_color", Color.WHITE);
                                exteriorWebView.putExtra("wide_viewport", true);

                                startActivity(exteriorWebView);

                            } else if (detailsExteriorOverview[SHOW_IN_WEBVIEW].equalsIgnoreCase("no")) {

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(detailsExteriorOverview[URL]));
                                startActivity(intent);
                            }
                        } else {
                            UiUtils.showErrorDialog(Autoblog360Activity.this,
                                    getString(R.string.no_network_message), new DialogHandler() {

                                        public void handleResponse() {
                                        }

                                        public void cancel() {

                                        }
                                    });
                        }
                    }
                }
            }
        });

        // The popup layout is inflated once; its back, next and close buttons are wired here and
        // updatePopup refills its image for each hotspot.
        mPopup = LayoutInflater.from(this).inflate(R.layout.popup, null);
        // Back arrow clicked
        ((ImageButton) mPopup.findViewById(R.id.imageButton_popup_back)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Autoblog360Application.pageview("hotspot image", mMetricsMap);
                // Steps back with wraparound; adding the length first keeps the value
                // non-negative, e.g. length 5 and index 0 gives (5 + 0 - 1) % 5 = 4.
                mPopupIndex = (mHotSpots.length + mPopupIndex - 1) % mHotSpots.length;
                updatePopup(mPopupIndex);

            }
        });
        // Next arrow clicked
        ((ImageButton) mPopup.findViewById(R.id.imageButton_popup_next)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Autoblog360Application.pageview("hotspot image", mMetricsMap);
                // Steps forward with wraparound, e.g. index 4 of 5 becomes (4 + 1) % 5 = 0.
                mPopupIndex = (mPopupIndex + 1) % mHotSpots.length;
                updatePopup(mPopupIndex);

            }
        });
        // Close PopUp clicked
        ((ImageButton) mPopup.findViewById(R.id.imageButton_popup_close)).setOnClickListener(new View.OnClickListener() {

            // Undoes what showing the popup did, in reverse: hide the dimming layer, stop the
            // frame animation, dismiss the window, clear the visible flag and unlock the toolbar.
            public void onClick(View v) {
                ((FrameLayout) findViewById(R.id.root)).getForeground().setAlpha(0); // hide
                mPopupAnimation.stop();
                mPopupWindow.dismiss();
                mIsPopupVisible = false;
                enableButtons();

            }
        });
        mPopupWindow = new PopupWindow(mPopup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mGLSurfaceView.setListener(new Autoblog360SurfaceView.CollisionListener() {

            // Called by the surface view with the tapped hotspot's index. Taps are ignored while
            // the popup or the exterior loading overlay is up. Once hotspots are loaded, featured
            // cars open PremiumHotspotActivity and others show the animated popup; before that,
            // the loading overlay is shown and hotspotLoaded finishes the job using
            // mHotspotSelected.
            public void collidedWith(int index) {
                mHotspotSelected = index;
                mPopupIndex = index;
                if (mFeatured.equalsIgnoreCase("no")) {
                    // Non-featured pageviews are logged on every tap, even when the tap is ignored
                    // below; the featured flow does not log one here.
                    Autoblog360Application.pageview("hotspot image", mMetricsMap);
                }

                if (!mIsPopupVisible && !mExterior360ImagesLoadingOverlay) {
                    if (mIsHotspotsLoaded) {
                        if (mFeatured.equalsIgnoreCase("yes")) {
                            final Intent hotspotIntent = new Intent(Autoblog360Activity.this, PremiumHotspotActivity.class);
                            hotspotIntent.putExtra("selectedHotspot", index);
                            hotspotIntent.putExtra("hotspotCount", mHotSpotViewPagerCount);
                            hotspotIntent.putExtra("hotspots", mParcelables);
                            hotspotIntent.putExtra("isThisExteriorHotspot", mIsThisExteriorHotspot);
                            hotspotIntent.putExtra("selectedShowroomId", mSelectedShowroomId);
                            hotspotIntent.putExtra("make", mMake);
                            hotspotIntent.putExtra("model", mModel);
                            startActivity(hotspotIntent);

                        } else {
                            disableButtons();
                            mIsPopupVisible = true;
                            updatePopup(mPopupIndex);
                            mPopupWindow.showAtLocation((View) findViewById(R.id.root), Gravity.CENTER, 0, 0);
                        }
                    } else {
                        // Showing the overlay resets the dots animation and percentage, and
                        // setting mHotspotLoadingOverlay is what makes hotspotLoaded open the
                        // viewer on completion.
                        try {
                            disableButtons();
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

            }
        });

        // The bottom panel starts fully shown; the arrow toggles it by scrolling its content
        // rather than changing its size.
        mIsBottomPanelVisible = true;
        mBottomPanel = (RelativeLayout) findViewById(R.id.relativeLayout_bottom_panel);

        mBottomPanelArrow = (ImageButton) findViewById(R.id.imageButton_menu_arrow);
        final int widthSpec = android.view.View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.FILL_PARENT,
                View.MeasureSpec.EXACTLY);
        final int heightSpec = android.view.View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT,
                View.MeasureSpec.EXACTLY);
        // Measures the panel up front, before the first layout pass.
        mBottomPanel.measure(widthSpec, heightSpec);

        mBottomPanelArrow.setOnClickListener(new View.OnClickListener() {

            // Scrolls the content by panel height minus arrow height, so only the arrow stays
            // visible, e.g. 200 and 40 give scrollBy(0, -160), and the reverse tap scrolls +160
            // back. Both taps read the current heights, so the two moves cancel only if those
            // heights have not changed in between.
            public void onClick(View view) {
                if (mIsBottomPanelVisible) {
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

        // Runs last, after the car name text is set, because both the drawn title and the file
        // name come from that text view.
        buildShareImage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with RESULT_OK count; returning from the exterior viewer this way logs the
        // interior pageview again.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_PAGEVIEW:
                Autoblog360Application.pageview("interior", mMetricsMap);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Adds the help overlay and wires its dismiss tap. A second add while it is still attached
     * throws and is only printed, but the listener is set up and the pageview logged anyway.
     */
    @Override
    public void showHelp() {
        try {
            mParentFrameLayout.addView(mHelpOverlayView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setUpHelpOverlayListener();
        Autoblog360Application.pageview("help", mMetricsMap);
    }

    /**
     * Shared by the test drive button and the settings dismiss handler; it splits the test drive
     * string again, and with ENABLED "yes" it picks the in-app page, an external viewer or the
     * no-network dialog in the same way as the other details buttons.
     */
    protected void onTestDriveClicked() {
        final String[] detailsTestDrive = mTestDriveDetails.split(",");
        if (detailsTestDrive[ENABLED].equalsIgnoreCase("yes")) {
            if (UiUtils.isNetworkConnectionAvailable(Autoblog360Activity.this)) {
                if (detailsTestDrive[SHOW_IN_WEBVIEW].equalsIgnoreCase("yes")) {
                    final Intent testdriveIntent = new Intent(Autoblog360Activity.this, DetailsWebViewActivity.class);
                    testdriveIntent.putExtra("url", detailsTestDrive[URL]);
                    testdriveIntent.putExtra("make", mMake);
                    testdriveIntent.putExtra("model", mModel);
                    testdriveIntent.putExtra("selectedShowroomId", mSelectedShowroomId);
                    startActivity(testdriveIntent);
                } else if (detailsTestDrive[SHOW_IN_WEBVIEW].equalsIgnoreCase("no")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(detailsTestDrive[URL]));
                    startActivity(intent);
                }
            } else {
                UiUtils.showErrorDialog(Autoblog360Activity.this,
                        getString(R.string.no_network_message), new DialogHandler() {

                            public void handleResponse() {
                            }

                            public void cancel() {
                            }
                        });
            }

        }
    }

    /**
     * Opens the settings popup anchored on the settings button and marks the button active. When
     * the popup is dismissed, a successful sign-in started from it goes straight on to the test
     * drive page, the sign-in flag is cleared and the button image is restored.
     */
    protected void onSettingsClicked() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Autoblog360Application.pageview("tools", mMetricsMap);

        int settingsPopupWidth = (int) getResources().getDimension(R.dimen.settings_popup_default_width);
        // Both popup dimensions are read from the same width dimension resource.
        int settingsPopupHeight = (int) getResources().getDimension(R.dimen.settings_popup_default_width);

        mSettingsLayout = (ViewGroup) inflater.inflate(R.layout.settings_popup, null, false);
        SettingsPopupWindow popup = new SettingsPopupWindow(this, mSelectedShowroomId, mMake, mModel);
        popup.setContentView(mSettingsLayout, mIsHelpNeeded);
        mSettings.setImageResource(R.drawable.interior_settings_active);
        Autoblog360Application.viewPopup.show(mSettings, getResources().getString(R.string.loading), popup,
                new ViewPopup.OnPopupDismissListener() {

                    public void onPopupDismiss() {
                        // mDidUserTryToSignIn is application-wide; clearing it on every dismiss
                        // stops onResume from reopening settings again.
                        if (Autoblog360Application.mDidUserTryToSignIn && Autoblog360AccountHelper.isAccountSignedIn(Autoblog360Activity.this)) {
							onTestDriveClicked();
						}
                        Autoblog360Application.mDidUserTryToSignIn = false;
                        if(mListener != null){
                            mSettings.setImageResource(R.drawable.selector_settings);
                            mListener.windowClosed();
                        }
                    }

                }, settingsPopupWidth, settingsPopupHeight, true);

    }

    /**
     * Restores the toolbar after a popup or overlay closes. Toggle backgrounds are picked from the
     * current checked state and the featured flag, since disableButtons replaced them with
     * disabled images, and details buttons come back only if their ENABLED field is "yes".
     */
    private void enableButtons() {
        mSensorStatus.setEnabled(true);
        if (mSensorStatus.isChecked()) {
            ((ToggleButton) findViewById(R.id.toggleButton_gyroscope)).setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.interior_gyroscope_active));
        } else {
            ((ToggleButton) findViewById(R.id.toggleButton_gyroscope)).setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.interior_gyroscope_inactive));
        }
        mHotspotStatus.setEnabled(true);
        if (mHotspotStatus.isChecked()){
            if(mFeatured.equalsIgnoreCase("yes"))
                ((ToggleButton) findViewById(R.id.toggleButton_hotspot)).setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.interior_hotspot_active_premium));
            else
                ((ToggleButton) findViewById(R.id.toggleButton_hotspot)).setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.interior_hotspot_active));
        }

        else {
            if(mFeatured.equalsIgnoreCase("yes"))
            ((ToggleButton) findViewById(R.id.toggleButton_hotspot)).setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.interior_hotspot_inactive_premium));
            else
                ((ToggleButton) findViewById(R.id.toggleButton_hotspot)).setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.interior_hotspot_inactive));
        }
        mRefresh.setEnabled(true);
        mSettings.setEnabled(true);
        ((ImageButton) findViewById(R.id.imageButton_help)).setEnabled(true);
        ((ImageButton) findViewById(R.id.imageButton_share)).setEnabled(true);

        if (mDetailsFeedback[ENABLED].equalsIgnoreCase("yes")) {
            ((ImageButton) findViewById(R.id.imageButton_feedback)).setEnabled(true);
        }

        if (mDetailsVitalStats[ENABLED].equalsIgnoreCase("yes")) {
            ((ImageButton) findViewById(R.id.imageButton_vs)).setEnabled(true);
        }

        if (mDetailsOverview[ENABLED].equalsIgnoreCase("yes")) {
            ((ImageButton) findViewById(R.id.imageButton_overview)).setEnabled(true);
        }

        if (mDetailsMoreInfo[ENABLED].equalsIgnoreCase("yes")) {
            ((ImageButton) findViewById(R.id.imageButton_more_info)).setEnabled(true);
        }

        if (mDetailsExteriorOverview[ENABLED].equalsIgnoreCase("yes")) {
            ((ImageButton) findViewById(R.id.imageButton_exterior)).setEnabled(true);
        }

        if (mDetailsTestDrive[ENABLED].equalsIgnoreCase("yes")) {
            ((ImageButton) findViewById(R.id.imageButton_testdrive)).setEnabled(true);
        }

    }

    /**
     * Locks every toolbar button, including ones disabled at startup, and shows disabled images on
     * the two toggles while a popup or loading overlay is up.
     */
    private void disableButtons() {
        mSensorStatus.setEnabled(false);
        ((ToggleButton) findViewById(R.id.toggleButton_gyroscope)).setBackgroundDrawable(getResources().getDrawable(
                R.drawable.interior_gyroscope_disabled));
        mHotspotStatus.setEnabled(false);
        if(mFeatured.equalsIgnoreCase("yes"))
        ((ToggleButton) findViewById(R.id.toggleButton_hotspot)).setBackgroundDrawable(getResources().getDrawable(
                R.drawable.interior_hotspot_disabled_premium));
        else
            ((ToggleButton) findViewById(R.id.toggleButton_hotspot)).setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.interior_hotspot_disabled));
        mRefresh.setEnabled(false);
        mSettings.setEnabled(false);
        ((ImageButton) findViewById(R.id.imageButton_help)).setEnabled(false);
        ((ImageButton) findViewById(R.id.imageButton_share)).setEnabled(false);
        ((ImageButton) findViewById(R.id.imageButton_feedback)).setEnabled(false);
        ((ImageButton) findViewById(R.id.imageButton_vs)).setEnabled(false);
        ((ImageButton) findViewById(R.id.imageButton_overview)).setEnabled(false);
        ((ImageButton) findViewById(R.id.imageButton_more_info)).setEnabled(false);
        ((ImageButton) findViewById(R.id.imageButton_exterior)).setEnabled(false);
        ((ImageButton) findViewById(R.id.imageButton_testdrive)).setEnabled(false);
    }

    /**
     * Tapping the overlay image removes the help overlay. On the first-launch showing, devices
     * below Ice Cream Sandwich then also get a sensor warning dialog whose callbacks do nothing.
     */
    private void setUpHelpOverlayListener() {
        ((ImageView) findViewById(R.id.imageView_helpOverlay)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mParentFrameLayout.removeView(mHelpOverlayView);
                if (mEnableHelpOverlay && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    UiUtils.showErrorDialog(Autoblog360Activity.this,
                            getString(R.string.bad_sensor_device_message), new DialogHandler() {

                                public void handleResponse() {
                                }

                                public void cancel() {
                                }
                            });
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keep-screen-on flag is added here and cleared in onPause, so it only holds while the
        // activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // GLSurfaceView must be told about resume and pause so it can restart or stop its render
        // thread along with the activity.
        mGLSurfaceView.onResume();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to -1 when no save time is stored; the age is computed from it in seconds.
        long timeOfSave = sharedPrefs.getLong(Autoblog360LoginHelper.PREF_AUTH_TOKEN_SAVE_TIME, -1);

        if (Autoblog360AccountHelper.isAccountSignedIn(this)
                && Autoblog360AccountHelper.getAolUserAuthToken(this) != null
                && !Autoblog360AccountHelper.getAolUserAuthToken(this).equalsIgnoreCase("")) {
            // Converts the token age from milliseconds to seconds before comparing, e.g. saved
            // 7,200,000 ms ago gives 7200, which triggers a refresh if getExpiresIn returns 3600.
            final long tokenTimeDiff = System.currentTimeMillis() - timeOfSave;
            final long actualTimeDiff = tokenTimeDiff / 1000;
            if (actualTimeDiff > Autoblog360AccountHelper.getExpiresIn(this)) {

                Autoblog360AccountHelper.refreshAuthorization(this);

            }
        }

        // If the user began signing in from the settings popup but is not signed in on return, the
        // popup is opened again so they can finish.
        if (Autoblog360Application.mDidUserTryToSignIn && !Autoblog360AccountHelper.isAccountSignedIn(this)) {
            onSettingsClicked();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mGLSurfaceView.onPause();
    }

    /**
     * Builds a looping animation from the hotspot's frame URLs, split on ';' and read from the
     * AQuery cache. Each frame is scaled to two thirds of the screen height keeping its aspect
     * ratio, e.g. height 1200 gives h 800, and a 400x600 frame scales by 1.333 to 533x800. Each
     * frame shows for 700 ms, and an exception on one frame only skips that frame.
     */
    private void updatePopup(int index) {

        mPopupAnimation = new AnimationDrawable();
        mPopupAnimation.setOneShot(false);

        final DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = 0, h = 0;
        final TextUtils.SimpleStringSplitter stringSplitter = new TextUtils.SimpleStringSplitter(';');
        stringSplitter.setString(mHotSpots[index].getFrames());

        for (final String s : stringSplitter) {
            try {
                final Bitmap b = mAQuery.getCachedImage(s);

                // scale each frame to two thirds of the screen height
                h = (int) (2.0f * dm.heightPixels / 3.0f);
                final float f = (float) h / (float) b.getHeight();
                w = (int) (b.getWidth() * f);

                final BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(b,
                        w, h, false));

                // The unscaled bitmap is recycled right after scaling, so only the scaled copy is
                // kept in the animation.
                b.recycle();
                mPopupAnimation.addFrame(bitmapDrawable, 700);
            } catch (Exception e) {

                e.printStackTrace();
            }

        }

        // set frame rate and size
        ImageView iv = (ImageView) mPopup.findViewById(R.id.imageView_popup);
        // The image view takes the size of the last frame processed; if no frame loads, both stay
        // 0.
        iv.getLayoutParams().height = h;
        iv.getLayoutParams().width = w;
        iv.setImageDrawable(mPopupAnimation);
        // Posting defers the dimming and the animation start until the view has handled the new
        // size and drawable.
        iv.post(new Runnable() {

            public void run() {
                ((FrameLayout) findViewById(R.id.root)).getForeground().setAlpha(140);

                mPopupAnimation.start();
            }
        });
    }

    /**
     * Builds the image used for sharing and saves it to external storage.
     */
    private void buildShareImage() {
        // Draws an imitation of the screen into a bitmap: the front image scaled to the screen
        // width and centred vertically, translucent top and bottom bars, toolbar icons and the car
        // name. It then writes the result as a JPEG to the root of external storage under the car
        // name.
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The margins are converted from pixels by dividing by density, e.g. 24 px at density 2
        // gives 12, and those values are used as pixel offsets below.
        int marginLeftFeedBack = (int) (getResources().getDimension(R.dimen.margin_left_feedback_button) / getResources()
                .getDisplayMetrics().density);
        int marginLeftHelp = (int) (getResources().getDimension(R.dimen.margin_left_help_button) / getResources()
                .getDisplayMetrics().density);
        int marginVerticalFeedBack = (int) (getResources().getDimension(R.dimen.margin_vertical_feedback_button) / getResources()
                .getDisplayMetrics().density);
        final Bitmap b = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);

        final Canvas c = new Canvas(b);

        // load all the icons
        int margin = 10;
        Drawable drawSettings = getResources().getDrawable(R.drawable.interior_settings_inactive);
		// Top-bar icons are placed right to left, each one icon width plus margin left of the
		// previous, e.g. width 1080 with 80 px icons puts settings at 990, hotspot at 900 and
		// gyroscope at 810.
		int settingsLeft = metrics.widthPixels - drawSettings.getIntrinsicWidth() - margin;
		int settingsTop = margin;
		if(mFeatured.equalsIgnoreCase("yes")) {
			// Featured layouts push settings, gyroscope and refresh down by an extra top margin,
			// while hotspot and exterior stay at the plain margin.
			drawSettings.setBounds(settingsLeft, settingsTop + (int)getResources().getDimension(R.dimen.margin_top_refresh_gyroscope_settings), settingsLeft
					+ drawSettings.getIntrinsicWidth(), settingsTop + drawSettings.getIntrinsicHeight() + (int)getResources().getDimension(R.dimen.margin_top_refresh_gyroscope_settings));
		} else {
			drawSettings.setBounds(settingsLeft, settingsTop, settingsLeft + drawSettings.getIntrinsicWidth(), settingsTop + drawSettings.getIntrinsicHeight());
		}

        Drawable drawHotspot = null;
        if(mFeatured.equalsIgnoreCase("yes")) {
             drawHotspot = getResources().getDrawable(R.drawable.interior_hotspot_active_premium);
        }
        else {
             drawHotspot = getResources().getDrawable(R.drawable.interior_hotspot_active);
        }
        int hotspotLeft = settingsLeft - drawHotspot.getIntrinsicWidth() - margin;
        int hotspotTop = margin;
        drawHotspot.setBounds(hotspotLeft, hotspotTop, hotspotLeft + drawHotspot.getIntrinsicWidth(),
                hotspotTop + drawHotspot.getIntrinsicHeight());

        Drawable drawGyro = getResources().getDrawable(R.drawable.interior_gyroscope_active);
		int gyroLeft = hotspotLeft - drawGyro.getIntrinsicWidth() - margin;
		int gyroTop = margin;
		if(mFeatured.equalsIgnoreCase("yes")) {
			drawGyro.setBounds(gyroLeft, gyroTop + (int)getResources().getDimension(R.dimen.margin_top_refresh_gyroscope_settings), gyroLeft + drawGyro.getIntrinsicWidth(), gyroTop
					+ drawGyro.getIntrinsicHeight() + (int)getResources().getDimension(R.dimen.margin_top_refresh_gyroscope_settings));
		} else {
			drawGyro.setBounds(gyroLeft, gyroTop, gyroLeft + drawGyro.getIntrinsicWidth(), gyroTop + drawGyro.getIntrinsicHeight());
		}

        Drawable drawRefresh = getResources().getDrawable(R.drawable.interior_refresh_inactive);
		int refreshLeft = gyroLeft - drawRefresh.getIntrinsicWidth() - margin;
		int refreshTop = margin;
		if(mFeatured.equalsIgnoreCase("yes")) {
			drawRefresh.setBounds(refreshLeft, refreshTop + (int)getResources().getDimension(R.dimen.margin_top_refresh_gyroscope_settings), refreshLeft + drawRefresh.getIntrinsicWidth(), refreshTop
					+ drawRefresh.getIntrinsicHeight() + (int)getResources().getDimension(R.dimen.margin_top_refresh_gyroscope_settings));
		} else {
			drawRefresh.setBounds(refreshLeft, refreshTop, refreshLeft + drawRefresh.getIntrinsicWidth(), refreshTop + drawRefresh.getIntrinsicHeight());
		}

        Drawable drawExterior = null;
        if(mFeatured.equalsIgnoreCase("yes")) {
             drawExterior = getResources().getDrawable(R.drawable.toggle_exterior_premium);
        }
        else {
             drawExterior = getResources().getDrawable(R.drawable.toggle_exterior);
        }
        int exteriorLeft = refreshLeft - drawExterior.getIntrinsicWidth() - margin;
        int exteriorTop = margin;
        drawExterior.setBounds(exteriorLeft, exteriorTop, exteriorLeft + drawExterior.getIntrinsicWidth(),
                exteriorTop + drawExterior.getIntrinsicHeight());
        
        Drawable drawTestDrive = getResources().getDrawable(R.drawable.interior_bottom_testdrive_inactive_premium);
		int testDriveLeft = 0;
		// Only featured layouts draw the test drive icon in the bottom-right corner; otherwise
		// testDriveLeft stays 0 and the share icon goes to the right edge instead.
		if(mFeatured.equalsIgnoreCase("yes")) {
			 testDriveLeft = metrics.widthPixels - drawTestDrive.getIntrinsicWidth();
			int testDriveTop = metrics.heightPixels - drawTestDrive.getIntrinsicHeight();
			drawTestDrive.setBounds(testDriveLeft, testDriveTop,
					testDriveLeft
							+ drawTestDrive.getIntrinsicWidth(), testDriveTop
							+ drawTestDrive.getIntrinsicHeight());
		}
		int shareLeft, shareTop;
		Drawable drawShare;
		if(mFeatured.equalsIgnoreCase("yes")) {
		drawShare = getResources().getDrawable(R.drawable.interior_bottom_share_inactive);
		shareLeft = testDriveLeft - 1
				- drawShare.getIntrinsicWidth();
		}
        else {
            drawShare = getResources().getDrawable(R.drawable.interior_bottom_share_rounded_inactive);
            shareLeft = metrics.widthPixels-
                    drawShare.getIntrinsicWidth();
        }
		shareTop = metrics.heightPixels
				- drawShare.getIntrinsicHeight();
		drawShare.setBounds(shareLeft, shareTop, shareLeft
				+ drawShare.getIntrinsicWidth(), shareTop
				+ drawShare.getIntrinsicHeight());

        Drawable drawMoreinfo = getResources().getDrawable(R.drawable.interior_bottom_moreinfo_inactive);
        // Bottom icons continue right to left from share, each 1 px left of its neighbour and
        // aligned to the bottom edge.
        int moreinfoLeft = shareLeft - 1 - drawMoreinfo.getIntrinsicWidth();
        int moreinfoTop = metrics.heightPixels - drawMoreinfo.getIntrinsicHeight();
        drawMoreinfo.setBounds(moreinfoLeft, moreinfoTop, moreinfoLeft + drawMoreinfo.getIntrinsicWidth(), moreinfoTop
                + drawMoreinfo.getIntrinsicHeight());

        Drawable drawOverview = getResources().getDrawable(R.drawable.interior_bottom_overview_inactive);
        int overviewLeft = moreinfoLeft - 1 - drawOverview.getIntrinsicWidth();
        int overviewTop = metrics.heightPixels - drawOverview.getIntrinsicHeight();
        drawOverview.setBounds(overviewLeft, overviewTop, overviewLeft + drawOverview.getIntrinsicWidth(), overviewTop
                + drawOverview.getIntrinsicHeight());

        Drawable drawVitalStats = getResources().getDrawable(R.drawable.interior_bottom_vs_inactive);
        int vitalStatsLeft = overviewLeft - 1 - drawVitalStats.getIntrinsicWidth();
        int vitalStatsTop = metrics.heightPixels - drawVitalStats.getIntrinsicHeight();
        drawVitalStats.setBounds(vitalStatsLeft, vitalStatsTop,
                vitalStatsLeft + drawVitalStats.getIntrinsicWidth(), vitalStatsTop
                        + drawVitalStats.getIntrinsicHeight());

        Drawable drawMenuArrow = getResources().getDrawable(R.drawable.interior_menu_arrow_down);
        int menuArrowLeft = 0;
        // The arrow sits just above the bottom bar, whose height is taken from the share icon.
        int menuArrowTop = metrics.heightPixels - drawShare.getIntrinsicHeight()
                - drawMenuArrow.getIntrinsicHeight();
        drawMenuArrow.setBounds(menuArrowLeft, menuArrowTop, menuArrowLeft + drawMenuArrow.getIntrinsicWidth(),
                menuArrowTop + drawMenuArrow.getIntrinsicHeight());

        Drawable drawFeedBack = getResources().getDrawable(R.drawable.interior_feedback);
        int feedBackLeft = 0;
        final int feedBackTop = metrics.heightPixels - drawFeedBack.getIntrinsicHeight();
        drawFeedBack.setBounds(feedBackLeft + marginLeftFeedBack, feedBackTop - marginVerticalFeedBack, feedBackLeft
                + drawFeedBack.getIntrinsicWidth() + marginLeftFeedBack, feedBackTop
                + drawFeedBack.getIntrinsicHeight() - marginVerticalFeedBack);

        Drawable drawHelp = getResources().getDrawable(R.drawable.interior_help);
        final int helpLeft = drawFeedBack.getIntrinsicWidth();
        final int helpTop = metrics.heightPixels - drawHelp.getIntrinsicHeight();
        drawHelp.setBounds(helpLeft + marginLeftHelp, helpTop - marginVerticalFeedBack, helpLeft
                + drawHelp.getIntrinsicWidth() + marginLeftHelp, helpTop + drawHelp.getIntrinsicHeight()
                - marginVerticalFeedBack);

        // paints for the bar backgrounds and the title text
        final Paint rectPaint = new Paint();
        rectPaint.setColor(0xCC0C0C0C);
        final Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources()
                .getDisplayMetrics()));

        // load front view image

        final Bitmap frontViewRaw = mAQuery.getCachedImage(mUrls[0]);
        final float carFrontImageWidth = frontViewRaw.getWidth();
        final float carFrontImageHeight = frontViewRaw.getHeight();
        final float frontScale = (float) metrics.widthPixels / carFrontImageWidth;
        // front view left = 0
        // front view top = (device height - scaled image height) /2
        final float top = (metrics.heightPixels - carFrontImageHeight * frontScale) / 2;
        final float left = 0;
        final Matrix imageMatrix = new Matrix();
        // preScale after postTranslate makes the matrix scale first and then translate, so the
        // offset is applied in screen pixels.
        imageMatrix.postTranslate(left, top);
        imageMatrix.preScale(frontScale, frontScale);
        final Paint paint = new Paint();
        paint.setFilterBitmap(true);
        c.drawBitmap(frontViewRaw, imageMatrix, paint);

        // add translucent grey bar to top over front view image
        c.drawRect(0, 0, metrics.widthPixels, drawHotspot.getIntrinsicHeight() + 20, rectPaint);

        // add translucent grey bar to bottom over front view image
        c.drawRect(0, metrics.heightPixels - drawShare.getIntrinsicHeight(), metrics.widthPixels, metrics.heightPixels,
                rectPaint);

        // add icons to bitmap
        drawSettings.draw(c);
        drawHotspot.draw(c);
        drawGyro.draw(c);
        drawRefresh.draw(c);
        drawExterior.draw(c);
        if(mFeatured.equalsIgnoreCase("yes"))
        drawTestDrive.draw(c);
        drawShare.draw(c);
        drawOverview.draw(c);
        drawMoreinfo.draw(c);
        drawVitalStats.draw(c);
        drawMenuArrow.draw(c);
        drawFeedBack.draw(c);
        drawHelp.draw(c);
        // The title is centred horizontally, with its baseline half way down the top bar plus 10.
        c.drawText(mCarNameTextView.getText().toString(), metrics.widthPixels / 2,
                (drawHotspot.getIntrinsicHeight() + 30) / 2, textPaint);

        String filename = mCarNameTextView.getText() + ".jpg";
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + filename);

        // Any file left from an earlier run is deleted first, and JPEG quality is 100.
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream os = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both bitmaps are recycled after saving, since only the file is used afterwards.
        frontViewRaw.recycle();
        b.recycle();
    }

    /**
     * Builds a DBCursorLoader for either ID, matching rows whose description equals make, model
     * and year joined by single spaces; any other ID returns null.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        String selection = null;
        String[] selectionArgs = null;

        if (id == mHotSpotLoaderId) {
            selection = "hotspot_description = ? ";

            selectionArgs = new String[] { mMake + " " + mModel + " " + mYear };

            loader = new DBCursorLoader(this, "table_hotspot", null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null,
                    null);
        }

        else if (id == mExterior360LoaderId) {
            selection = "exterior_360_description = ? ";

            selectionArgs = new String[] { mMake + " " + mModel + " " + mYear };

            loader = new DBCursorLoader(this, "table_exterior_360", null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null,
                    null);
        }

        return loader;
    }

    /**
     * For hotspot rows, each row's hotspot_spots value is split on ';' and appended, e.g. rows
     * "a;b;c" and "d;e" give 5 URLs, mHotSpotCount 5 and mHotSpotViewPagerCount 2. Only the first
     * URL is requested here, and hotspotLoaded chains the rest. With no rows and no network, the
     * overlay's dots are hidden and a network message is shown.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == mHotSpotLoaderId) {
            mHotspotPosition = 0;
            mHotSpotCount = 0;
            mHotSpotViewPagerCount = 0;

            if (data.getCount() > 0 && data.moveToFirst()) {

                mHotspotUrls = new ArrayList<String>();

                data.moveToFirst();

                for (int i = 0; i < data.getCount(); i++) {

                    final List<String> urls = Arrays.asList(data.getString(
                            data.getColumnIndex("hotspot_spots")).split(";"));
                    mHotspotUrls.addAll(urls);
                    mHotSpotCount += urls.size();
                    mHotSpotViewPagerCount = data.getCount();

                    data.moveToNext();
                }

                loadHotSpot(mHotspotUrls.get(0));
                // The exterior query only starts after hotspot rows are found for a featured car,
                // so the two image chains run side by side from then on.
                if (mFeatured.equalsIgnoreCase("yes")) {
                    mLoaderManager.initLoader(mExterior360LoaderId, null, this);
                }

            } else {

                if (!UiUtils.isNetworkConnectionAvailable(Autoblog360Activity.this)) {
                    mLoadingLayout.setVisibility(View.INVISIBLE);
                    mLoadingTextView.setVisibility(View.VISIBLE);
                    mLoadingTextView.setText(getString(R.string.network_unavailable));
                }

            }
        }

        else if (loader.getId() == mExterior360LoaderId) {

            // Exterior rows are handled the same way, using exterior_360_spots; no rows leaves
            // mExterior360Urls unset and nothing is fetched.
            mExterior360ImagePosition = 0;
            mExterior360ImageCount = 0;

            if (data.getCount() > 0) {

                if (data.moveToFirst()) {

                    mExterior360Urls = new ArrayList<String>();

                    data.moveToFirst();

                    for (int i = 0; i < data.getCount(); i++) {

                        final List<String> urls = Arrays.asList(data.getString(
                                data.getColumnIndex("exterior_360_spots")).split(";"));
                        mExterior360Urls.addAll(urls);
                        mExterior360ImageCount += urls.size();
                        data.moveToNext();
                    }

                    loadExterior360Images(mExterior360Urls.get(0));
                }

            }
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Fetches one image into the file cache only, which is where updatePopup reads it from later.
     * weakHandler calls the method named by the string on this activity, so that name must match
     * hotspotLoaded exactly.
     */
    private void loadHotSpot(String url) {

        AjaxCallback<Bitmap> cb = new AjaxCallback<Bitmap>();
        cb.url(url).type(Bitmap.class).fileCache(true).memCache(false).weakHandler(Autoblog360Activity.this, "hotspotLoaded");
        mAQuery.ajax(cb);
    }

    /**
     * Same as loadHotSpot for exterior images; the callback name must match
     * exterior360Imageloaded.
     */
    private void loadExterior360Images(String url) {

        AjaxCallback<Bitmap> cb = new AjaxCallback<Bitmap>();
        cb.url(url).type(Bitmap.class).fileCache(true).memCache(false).weakHandler(Autoblog360Activity.this, "exterior360Imageloaded");
        mAQuery.ajax(cb);
    }

    /**
     * Called once per exterior image. On success it advances the position, updates the percentage
     * unless the hotspot overlay owns it, and requests the next URL; after the last one it sets
     * the loaded flag and, if the user is waiting on the overlay, opens the exterior viewer and
     * takes the overlay down. A non-network failure with a null bitmap matches neither branch, so
     * the chain stops there.
     */
    public void exterior360Imageloaded(String url, Bitmap bm, AjaxStatus status) {

        if (status.getCode() != AjaxStatus.NETWORK_ERROR && bm != null) {
            mExterior360ImagePosition++;
            // Progress is the received fraction as a percent plus 0 to 8, capped at 100, e.g. 3 of
            // 12 gives 25 plus up to 8.
            int progress = (int) (mExterior360ImagePosition / (float) mExterior360ImageCount * 100)
                    + mRandom.nextInt(9);
            progress = Math.min(100, progress);
            if (!mHotspotLoadingOverlay) {
                mLoadingPercentage.setText(progress + "%");
            }

            if (mExterior360ImagePosition < mExterior360ImageCount) {

                loadExterior360Images(mExterior360Urls.get(mExterior360ImagePosition));

            } else {

                mIsExterior360ImagesLoaded = true;
                if (mFeatured.equalsIgnoreCase("yes")) {
                    if (mExterior360ImagesLoadingOverlay) {

                        final Intent exteriorIntent = new Intent(Autoblog360Activity.this, PremiumExterior360Activity.class);
                        exteriorIntent.putStringArrayListExtra("exterior_360_urls", mExterior360Urls);
                        exteriorIntent.putExtra("make", mMake);
                        exteriorIntent.putExtra("model", mModel);
                        exteriorIntent.putExtra("year", mYear);
                        exteriorIntent.putExtra("selectedShowroomId", mSelectedShowroomId);
                        exteriorIntent.putExtra("car_details", mYear + " " + mMake + " " + mModel);

                        exteriorIntent.putExtra("vital_stats_details", mVitalStatsDetails);
                        exteriorIntent.putExtra("more_info_details", mMoreInfoDetails);
                        exteriorIntent.putExtra("test_drive_details", mTestDriveDetails);
                        exteriorIntent.putExtra("overview_details", mOverviewDetails);
                        exteriorIntent.putExtra("feedback_details", mFeedbackDetails);
                        exteriorIntent.putExtra("share_details", mShareDetails);
                        startActivityForResult(exteriorIntent, REQUEST_CODE_PAGEVIEW);
                        mLoadingAnimation.stop();
                        mParentFrameLayout.removeView(mHotspotLoadingOverlayView);

                        mExterior360ImagesLoadingOverlay = false;
                        enableButtons();
                    }
                }
            }

        } else if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
            // On a network error the chain restarts from the first URL once, using the shared
            // attempt counter. After that a two-button dialog either restarts from 0 or, on
            // cancel, removes the overlay if the exterior flow had put it up.
            if (mLoadAttemptCounter < mLoadAttempts) {
                mExterior360ImagePosition = 0;
                loadExterior360Images(mExterior360Urls.get(0));
                mLoadAttemptCounter++;
            } else {

                UiUtils.showTwoButtonErrorDialog(this, getString(R.string.loading_failed_hotspot_message),
                        new DialogHandler() {

                            public void handleResponse() {
                                mExterior360ImagePosition = 0;
                                loadExterior360Images(mExterior360Urls.get(0));
                            }

                            public void cancel() {

                                if (mExterior360ImagesLoadingOverlay) {
                                    mLoadingAnimation.stop();
                                    mParentFrameLayout.removeView(mHotspotLoadingOverlayView);
                                    mExterior360ImagesLoadingOverlay = false;
                                    enableButtons();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Hotspot counterpart of exterior360Imageloaded, with the same progress, chaining and retry
     * rules. On completion a waiting featured user gets PremiumHotspotActivity for
     * mHotspotSelected; a waiting non-featured user gets the popup for that hotspot instead.
     */
    public void hotspotLoaded(String url, Bitmap bm, AjaxStatus status) {

        if (status.getCode() != AjaxStatus.NETWORK_ERROR && bm != null) {

            mHotspotPosition++;
            int progress = (int) (mHotspotPosition / (float) mHotSpotCount * 100) + mRandom.nextInt(9);
            progress = Math.min(100, progress);
            if (!mExterior360ImagesLoadingOverlay) {
                mLoadingPercentage.setText(progress + "%");
            }
            if (mHotspotPosition < mHotSpotCount) {

                loadHotSpot(mHotspotUrls.get(mHotspotPosition));
            } else {
                mIsHotspotsLoaded = true;
                if (mFeatured.equalsIgnoreCase("yes")) {
                    if (mHotspotLoadingOverlay) {
                        final Intent hotspotIntent = new Intent(Autoblog360Activity.this, PremiumHotspotActivity.class);
                        hotspotIntent.putExtra("selectedHotspot", mHotspotSelected);
                        hotspotIntent.putExtra("hotspotCount", mHotSpotViewPagerCount);
                        hotspotIntent.putExtra("hotspots", mParcelables);
                        hotspotIntent.putExtra("isThisExteriorHotspot", mIsThisExteriorHotspot);
                        hotspotIntent.putExtra("selectedShowroomId", mSelectedShowroomId);
                        hotspotIntent.putExtra("make", mMake);
                        hotspotIntent.putExtra("model", mModel);
                        startActivity(hotspotIntent);
                        mLoadingAnimation.stop();
                        mParentFrameLayout.removeView(mHotspotLoadingOverlayView);

                        mHotspotLoadingOverlay = false;
                        enableButtons();
                    }
                } else {
                    if (mHotspotLoadingOverlay) {
                        // The toolbar stays locked here because the popup is now up; the popup's
                        // close button is what unlocks it.
                        disableButtons();
                        mIsPopupVisible = true;
                        mPopupIndex = mHotspotSelected;
                        updatePopup(mPopupIndex);
                        mPopupWindow.showAtLocation((View) findViewById(R.id.root), Gravity.CENTER, 0, 0);
                        mLoadingAnimation.stop();
                        mParentFrameLayout.removeView(mHotspotLoadingOverlayView);
                        mHotspotLoadingOverlay = false;
                    }

                }

            }

        } else if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
            // mLoadAttemptCounter is the same field the exterior chain uses, so one automatic
            // restart is allowed across both chains, and after that each network error goes to the
            // dialog.
            if (mLoadAttemptCounter < mLoadAttempts) {
                mHotspotPosition = 0;
                loadHotSpot(mHotspotUrls.get(0));
                mLoadAttemptCounter++;
            } else {

                UiUtils.showTwoButtonErrorDialog(this, getString(R.string.loading_failed_hotspot_message),
                        new DialogHandler() {

                            public void handleResponse() {
                                mHotspotPosition = 0;
                                loadHotSpot(mHotspotUrls.get(0));

                            }

                            public void cancel() {

                                if (mHotspotLoadingOverlay) {
                                    mLoadingAnimation.stop();
                                    mParentFrameLayout.removeView(mHotspotLoadingOverlayView);
                                    mHotspotLoadingOverlay = false;
                                    enableButtons();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Back closes the activity only when no loading overlay is up; otherwise it just takes the
     * shared overlay down, clears whichever flow flag was set and unlocks the toolbar, while the
     * background fetch keeps running.
     */
    @Override
    public void onBackPressed() {
        if (!mHotspotLoadingOverlay && !mExterior360ImagesLoadingOverlay) {
            finish();
        } else {
            mLoadingAnimation.stop();
            mParentFrameLayout.removeView(mHotspotLoadingOverlayView);
            if (mHotspotLoadingOverlay) {
                mHotspotLoadingOverlay = false;
            }
            if (mExterior360ImagesLoadingOverlay) {
                mExterior360ImagesLoadingOverlay = false;
            }
            enableButtons();
        }
    }

    /**
     * Called from the settings popup dismiss handler through mListener; it does nothing here.
     */
    public void windowClosed() {
    }

}
