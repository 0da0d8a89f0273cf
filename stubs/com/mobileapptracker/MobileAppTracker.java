/*
 * Stand-in for the MobileAppTracker ad/attribution SDK, which is not rebuilt here. It sends
 * nothing: each call is only written to the log.
 */
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

public class MobileAppTracker {

    private static final String TAG = "MobileAppTracker";

    private final String mAdvertiserId;

    public MobileAppTracker(Context context, String advertiserId, String key) {
        mAdvertiserId = advertiserId;
    }

    public void trackInstall() {
        Log.i(TAG, "trackInstall " + mAdvertiserId);
    }

    public void trackUpdate() {
        Log.i(TAG, "trackUpdate " + mAdvertiserId);
    }

    public void trackAction(String action) {
        Log.i(TAG, "trackAction " + action);
    }
}
