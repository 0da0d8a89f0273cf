/*
 * Runs an OAuth authorization-code sign-in inside a caller-supplied WebView and reports the
 * outcome to its listener. The constructor clears cookies and saved form data and installs the
 * clients. start loads the authorization page, and shouldOverrideUrlLoading catches the redirect
 * to the app's scheme. handleCallback posts the code to the token endpoint, then handleLogin
 * fetches the login id and display name with the new access token, and only that second reply
 * triggers onLoginSuccess. Errors from the redirect, from either request or from JSON parsing
 * reach onLoginError; apart from the token save time, nothing is stored here.
 */
package com.garrobex.mobile.android.autoblog360.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garrobex.mobile.android.autoblog360.Autoblog360Application;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class for simplifying working with the WebView and handling all
 * authentication completely in this class.
 * 
 */
public class Autoblog360LoginHelper {

    private static final String TAG = "Autoblog360LoginHelper";
    /**
     * Preference key for the wall-clock milliseconds at which a token was last obtained; the code
     * exchange here and the account helper's refresh both write it.
     */
    public static final String PREF_AUTH_TOKEN_SAVE_TIME = "authSaveTime";

    /**
     * onLoginSuccess fires at most once per completed code exchange and user-data fetch.
     * onLoginPageLoaded fires after every finished page load, not only the first. onLoginError
     * gets an empty code when no HTTP status or error parameter is available.
     */
    public interface AolLoginListener {

        public void onLoginSuccess(String authToken, String loginId,
                String displayName, int expiresIn, String refreshToken);

        public void onLoginPageLoaded();

        public void onLoginError(String errorCode, String message);

    }

    private final AolLoginListener mAolLoginListener;
    private final Context mCtx;

    private final WebView mWebView;

    // The start URL
    private String mStartUrl;

    /**
     * Prepares the WebView before any page loads. Cookies are wiped and then accepted again so the
     * authorization page starts with none from earlier sign-ins. JavaScript is enabled for the
     * login pages, and password and form-data saving are turned off and existing form data
     * cleared, so typed credentials are not kept by the WebView.
     */
    public Autoblog360LoginHelper(Context ctx, WebView webView,
            AolLoginListener aolLoginListener) {
        mCtx = ctx;
        mWebView = webView;
        mAolLoginListener = aolLoginListener;

        // CookieManager is a process-wide singleton, so this also clears cookies for any other
        // WebView in the app.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(false);
        mWebView.clearFormData();

        WebViewDatabase.getInstance(mCtx).clearFormData();

        // Constructing the helper loads no page; the flow begins only when start is called.
        mWebView.setWebViewClient(getWebViewClient());
        mWebView.setWebChromeClient(getWebChromeClient());
    }

    /**
     * Appends the client id, redirect URI and response type after the query the authorization
     * endpoint already carries, then loads it as the start page.
     */
    public void start() {
        String url = Autoblog360AccountHelper
                .buildAuthUrl("https://api.screenname.garrobex.com/auth/authorize?supportedIdType=facebook,google,twitter,yahoo,linkedin");
        start(url);
    }

    /**
     * The stored URL is what handleRegistrationCallback reloads to bring the user back to sign-in
     * after registering.
     */
    public void start(String startUrl) {
        mStartUrl = startUrl;
        mWebView.loadUrl(startUrl);
    }

    /**
     * Reports an exception with an empty error code and the exception's message, which may be
     * null.
     */
    private void handleError(Exception e) {
        if (mAolLoginListener != null) {
            mAolLoginListener.onLoginError("", e.getMessage());
        }
    }

    private void handleError(String errorCode, String message) {
        if (mAolLoginListener != null) {
            mAolLoginListener.onLoginError(errorCode, message);
        }
    }

    /**
     * Second step of a login: uses the new access token to fetch the account's login id and
     * display name. It then passes them, along with the token values from the token reply, to
     * onLoginSuccess.
     */
    private void handleLogin(final String accessToken, String tokentype,
            final int expiresIn,
            final String refreshToken) {

        Uri.Builder userDataUrl = Uri.parse(
                "https://api.screenname.garrobex.com/auth/getUserData?f=json&attribute=displayName,lastAuth,loginId,providerDisplayName,guid")
                .buildUpon();

        // The access token travels as a query parameter of this GET request rather than in a
        // header.
        userDataUrl.appendQueryParameter("f",
                "json").appendQueryParameter(
                "access_token", accessToken);

        String url = userDataUrl.build().toString();

        StringRequest strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // A null or empty body produces no callback at all, neither success nor
                        // error.
                        if (!StringUtil.isNullOrEmpty(response)) {
                            try {
                                // getJSONObject throws if response, data or userData is missing,
                                // and that exception reaches onLoginError. Inside userData,
                                // optString turns a missing loginId or displayName into an empty
                                // string instead.
                                JSONObject userDataObj = (new JSONObject(
                                        response))
                                        .getJSONObject(
                                                "response")
                                        .getJSONObject(
                                                "data")
                                        .getJSONObject(
                                                "userData");

                                String id = userDataObj
                                        .optString("loginId");
                                String displayName = userDataObj
                                        .optString("displayName");
                                if (mAolLoginListener != null) {
                                    mAolLoginListener.onLoginSuccess(
                                            accessToken, id, displayName,
                                            expiresIn, refreshToken);
                                }

                            } catch (JSONException e) {
                                handleError(e);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // networkResponse is set only when the server answered, so its HTTP status
                        // becomes the error code; timeouts and connection failures carry none and
                        // report an empty code.
                        if (error.networkResponse != null) {
                            handleError(
                                    String.valueOf(error.networkResponse.statusCode),
                                    "error getting user data: "
                                            + error.getMessage());
                        } else {
                            handleError("", "error getting user data: "
                                    + error.getMessage());
                        }
                    }
                });

        Autoblog360Application.getRequestQueue().add(strReq);
    }

    private WebChromeClient getWebChromeClient() {
        return new WebChromeClient() {
            // Returning true tells the WebView that each page console message was handled, so the
            // default handling of those messages is skipped.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return true;
            }
        };
    }

    private WebViewClient getWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mAolLoginListener.onLoginPageLoaded();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("autoblog://oauth2")) {
                    return handleCallback(url);
                }

                if (url.startsWith("http://registration.mobile.garrobex.com/oauth2/regComplete")) {
                    return handleRegistrationCallback(url);
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    /**
     * Sends the user back to the authorization page recorded by start, so the flow continues from
     * sign-in; the completion URL itself is never loaded.
     */
    private boolean handleRegistrationCallback(String url) {
        mWebView.loadUrl(mStartUrl);
        return true;
    }

    /**
     * Handles the redirect back to the app's scheme. A code starts the token exchange; otherwise
     * an error parameter is reported with its description, and if neither is present nothing is
     * reported. It always returns true, so the WebView never tries to load the custom-scheme URL.
     * Example: a redirect carrying error=access_denied and an error_description calls onLoginError
     * with "access_denied" and that description.
     */
    private boolean handleCallback(String uriStr) {

        Uri uri = Uri.parse(uriStr);
        final String authCode = uri.getQueryParameter("code");
        String error = uri.getQueryParameter("error");
        String errorMsg = uri
                .getQueryParameter("error_description");

        // Exchange the authorization code for an access token
        if (!StringUtil.isNullOrEmpty(authCode)) {

            StringRequest strReq = new StringRequest(Request.Method.POST,
                    "https://api.screenname.garrobex.com/auth/access_token",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            SharedPreferences sharedPrefs = PreferenceManager
                                    .getDefaultSharedPreferences(mCtx);
                            // As in handleLogin, a null or empty body leads to no callback.
                            if (!StringUtil.isNullOrEmpty(response)) {
                                try {
                                    JSONObject json = new JSONObject(response);
                                    // optString and optInt yield empty strings and 0 for missing
                                    // fields, so a reply lacking access_token still goes on to the
                                    // user-data request, with an empty token.
                                    String accessToken = json
                                            .optString("access_token");
                                    String tokenType = json
                                            .optString("token_type");
                                    int expiresIn = json
                                            .optInt("expires_in");
                                    String refreshToken = json
                                            .optString("refresh_token");

                                    // handleLogin only queues the user-data request, so the save
                                    // time below is written before onLoginSuccess fires, and it is
                                    // written even if that request later fails.
                                    handleLogin(accessToken, tokenType,
                                            expiresIn,
                                            refreshToken);
                                    try {
                                        sharedPrefs
                                                .edit()
                                                .putLong(
                                                        PREF_AUTH_TOKEN_SAVE_TIME,
                                                        System.currentTimeMillis())
                                                .commit();

                                    } catch (Exception e) {
                                        Log.e(TAG,
                                                "Unable to store current time information");
                                    }
                                } catch (JSONException e) {
                                    handleError(e);
                                }

                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Same rule as the user-data request: the HTTP status when the server
                            // answered, otherwise an empty code.
                            if (error.networkResponse != null) {
                                handleError(
                                        String.valueOf(error.networkResponse.statusCode),
                                        "error getting auth token: "
                                                + error.getMessage());
                            } else {
                                handleError("", "error getting auth token: "
                                        + error.getMessage());
                            }
                        }
                    }) {
                // Volley calls this to build the form-encoded POST body. The redirect_uri must
                // equal the one in the authorization URL, and the code is the one captured from
                // this redirect.
                @Override
                protected Map<String, String> getParams()
                        throws AuthFailureError {
                    Map<String, String> postEntries = new HashMap<String, String>();
                    postEntries.put("client_id",
                            Autoblog360AccountHelper.getCorrectAuthClientId(mCtx));
                    postEntries.put("client_secret",
                            "YOUR_CLIENT_SECRET");
                    postEntries.put("grant_type",
                            "authorization_code");
                    postEntries.put("code", authCode);
                    postEntries.put("redirect_uri",
                            "autoblog://oauth2");
                    postEntries
                            .put("oauth_version",
                                    "2.0");
                    return postEntries;
                }
            };

            Autoblog360Application.getRequestQueue().add(strReq);

        } else if (!StringUtil.isNullOrEmpty(error)) {
            handleError(error, errorMsg);
        }

        return true;

    }

}
