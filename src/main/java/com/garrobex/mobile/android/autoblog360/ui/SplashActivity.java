/*
 * Shows the splash screen and scales its start button to match the screen's height. It reports an
 * install or update to MobileAppTracker and refreshes authorization when a signed-in user's saved
 * token has expired. Pressing the button plays an engine sound, and when the sound finishes
 * ShowroomSelectActivity opens. The media player exists only between onResume and onPause: it is
 * created on resume, released on pause or on completion, and pressing the button plays it only
 * while it is non-null.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.garrobex.mobile.android.autoblog360.Autoblog360Application;
import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.auth.Autoblog360AccountHelper;
import com.garrobex.mobile.android.autoblog360.auth.Autoblog360LoginHelper;
import com.garrobex.mobile.android.autoblog360.util.SharedPrefs;
import com.mobileapptracker.MobileAppTracker;

import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";
    /**
     * Static and public, so it outlives this activity instance; onStart checks it for null before
     * tracking.
     */
    public static MobileAppTracker mMobileAppTracker = null;
    private static final String HAS_OFFERS_ADVERTISER_ID = "YOUR_HAS_OFFERS_ADVERTISER_ID";
    private static final String HAS_OFFERS_KEY = "YOUR_HAS_OFFERS_KEY";
    /**
     * Top offset measured against the splash drawable's own height, then scaled by the same factor
     * as the button.
     */
    private static final int BUTTON_OFFSET_PIXEL = 620;

    private ImageButton mStartButton;
    private MediaPlayer mMediaPlayer;

    private Map<String, String> mMetricsMap = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mMetricsMap.put("pageType", "autoblog360");
        mMetricsMap.put("pageSubType", "main");
        mMetricsMap.put("sdkVer", "3.2.3");
        mMetricsMap.put("channel", "us.autoblog360_app");
        mMetricsMap.put("appFriendlyName", "autoblog360");
        mMetricsMap.put("verticalMap", "us.auto");

        mStartButton = (ImageButton) findViewById(R.id.imageButton_start);

        // get the screen resolution
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // get the height of the image
        Drawable splash = getResources().getDrawable(R.drawable.splash);
        // calculate the resize factor
        float resizeFactor = (float) (dm.heightPixels) / (float) (splash.getIntrinsicHeight());

        // scale the button by the resize factor
        Drawable startbuttonDefault = getResources().getDrawable(R.drawable.startbutton_default);
        // Editing the existing params in place works because onCreate runs before the first layout
        // pass.
        mStartButton.getLayoutParams().width = (int) (resizeFactor * (float) (startbuttonDefault.getIntrinsicWidth()));
        mStartButton.getLayoutParams().height = (int) (resizeFactor * (float) (startbuttonDefault.getIntrinsicHeight()));

        // margin settings
        int topMargin = (int) ((float) BUTTON_OFFSET_PIXEL * resizeFactor);
        // The cast requires the button's parent in activity_splash to be a RelativeLayout.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mStartButton.getLayoutParams();
        rlp.setMargins(0, topMargin, 0, 0);

        // init hasoffers tracker
        mMobileAppTracker = new MobileAppTracker(this, HAS_OFFERS_ADVERTISER_ID, HAS_OFFERS_KEY);
        // The help-overlay flag defaults to true when never stored, so a first run reports an
        // install and later runs report an update.
        if (SharedPrefs.getBooleanPref(this, SharedPrefs.HELP_OVERLAY_STATUS, true))
            mMobileAppTracker.trackInstall();
        else
            mMobileAppTracker.trackUpdate();
        
        // -1 when no save time has been recorded.
        long authTokenLastSaveTime = PreferenceManager.getDefaultSharedPreferences(this).getLong(Autoblog360LoginHelper.PREF_AUTH_TOKEN_SAVE_TIME, -1);
        // A refresh is considered only for a signed-in account whose token is non-null and
        // non-empty.
        if (Autoblog360AccountHelper.isAccountSignedIn(this)) {
            if (Autoblog360AccountHelper.getAolUserAuthToken(this) != null && !Autoblog360AccountHelper.getAolUserAuthToken(this).equalsIgnoreCase("")) {
                // Elapsed milliseconds divided by 1000 give seconds. For example, 7,200,000 ms is
                // 7200 s, which triggers a refresh when getExpiresIn returns 3600. A save time of
                // -1 makes the elapsed time enormous, so a refresh always follows.
                if ((System.currentTimeMillis() - authTokenLastSaveTime)/1000 > Autoblog360AccountHelper.getExpiresIn(this)) {
                    Autoblog360AccountHelper.refreshAuthorization(this);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // general tracking
        Autoblog360Application.pageview("start", mMetricsMap);

        // track with hasoffers
        if (mMobileAppTracker != null)
            mMobileAppTracker.trackAction("open");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // load the media player
        mMediaPlayer = MediaPlayer.create(this, R.raw.car_rev);

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // release mediaplayer from memory
                mMediaPlayer.release();
                // Cleared after release so onPause skips a second release and button presses no
                // longer reach it.
                mMediaPlayer = null;
                // open the showroom select activity
                Intent i = new Intent(SplashActivity.this, ShowroomSelectActivity.class);
                // finish() is not called, so the splash stays on the back stack, and returning to
                // it creates a new player in onResume.
                startActivity(i);
            }
        });

        // play the sound when the start button is clicked
        mStartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.start();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stop media player

        if (mMediaPlayer != null) {
            // release mediaplayer from memory
            mMediaPlayer.stop();
            mMediaPlayer.release();
            // Cleared so the click handler does nothing until the next onResume creates a new
            // player.
            mMediaPlayer = null;
        }
    }

}
