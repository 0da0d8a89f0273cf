/*
 * Keeps process-wide statics that the rest of the app reaches through static methods. onCreate
 * stores the application context and builds the popup from the default display. The Volley queue
 * is built on first request. Because getRequestQueue and setUpTestDriveCookie read the stored
 * context, they depend on onCreate having run first. pageview and event only write a line to the
 * log.
 */
package com.garrobex.mobile.android.autoblog360;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.garrobex.mobile.android.autoblog360.auth.Autoblog360AccountHelper;
import com.garrobex.mobile.android.autoblog360.popup.ViewPopup;

import java.util.Map;

/**
 * Holds the app-wide state: the application context, the settings popup, the sign-in attempt flag
 * and the Volley queue. Page views and events are written to the log.
 */
public class Autoblog360Application extends Application {

    private static final String TAG = "Autoblog360Application";

    private static Context mAppContext;
    private static RequestQueue mRequestQueue;

    public static ViewPopup viewPopup;
    /**
     * Public and mutable; nothing in this class reads or changes it beyond its initial false.
     */
    public static boolean mDidUserTryToSignIn = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = getApplicationContext();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        viewPopup = new ViewPopup(this, windowManager.getDefaultDisplay());
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    public static RequestQueue getRequestQueue() {
        // Built on the first call and reused afterwards, so every caller shares one Volley queue.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mAppContext);
        }
        return mRequestQueue;
    }

    public static void pageview(String page, Map<String, String> values) {
        Log.i(TAG, "pageview " + page + " " + values);
    }

    public static void event(String name, Map<String, String> values) {
        Log.i(TAG, "event " + name + " " + values);
    }

    /**
     * Lets the test-drive page see the signed-in user: the access token goes on its host as a
     * cookie. Nothing is set when no account is signed in.
     */
    public static void setUpTestDriveCookie() {
        if (Autoblog360AccountHelper.isAccountSignedIn(mAppContext)) {
            // Only the host of the configured login URL is used as the cookie URL, so the token
            // applies to that whole host rather than one page.
            String host = Uri.parse(mAppContext.getString(R.string.test_drive_show_login_url)).getHost();
            CookieManager.getInstance().setCookie(host,
                    "access_token=" + Autoblog360AccountHelper.getAolUserAuthToken(mAppContext));
        }
    }
}
