/*
 * Keeps one signed-in account as five encrypted strings in the app's default shared preferences
 * and rebuilds it on demand. getSavedAccount is the only reader. The public getters,
 * isAccountSignedIn, logoutFromAol and refreshAuthorization all call it, and the getters fall back
 * to an empty string or -1 when it returns null. securelySaveAccountInfo writes all five entries,
 * refreshUserToken rewrites only the access token and expiry, and removeSavedAccount deletes all
 * five. refreshAuthorization posts the stored refresh token through the application's Volley queue
 * and clears the account on any error; the URL builders assemble the authorization and refresh
 * query strings.
 */
package com.garrobex.mobile.android.autoblog360.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garrobex.mobile.android.autoblog360.Autoblog360Application;
import com.garrobex.mobile.android.autoblog360.model.Autoblog360AccountData;
import com.garrobex.mobile.core.crypto.Crypto;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the AOL account credentials encrypted in the default shared
 * preferences and refreshes the access token with the stored refresh token.
 */
public class Autoblog360AccountHelper {
    private static final String TAG = "Autoblog360AccountHelper";

    /**
     * Every Crypto.encrypt and Crypto.decrypt call in this class uses this key, so stored entries
     * can be read back only while it matches the key they were written with.
     */
    private static final String CIPHER_KEY = "YOUR_CIPHER_KEY";

    /**
     * Preference keys for the five encrypted account fields. removeSavedAccount must list every
     * one of them, and getSavedAccount treats an empty login-id entry as no saved account.
     */
    private static final String PREF_AOL_ACCESSTOKEN = "accessToken";
    private static final String PREF_AOL_REFRESHTOKEN = "refreshToken";
    private static final String PREF_AOL_EXPIRES = "expires";
    private static final String PREF_AOL_DISPLAYNAME = "displayName";
    private static final String PREF_AOL_LOGINID = "loginId";

    /**
     * Reads the account before deleting its entries, then wipes every WebView cookie so a later
     * login page starts without cookies from this sign-in.
     */
    public static void logoutFromAol(Activity ctx) {
        Autoblog360AccountData acctData = Autoblog360AccountHelper
                .getSavedAccount(ctx);

        Autoblog360AccountHelper.removeSavedAccount(ctx);
        if (acctData != null) {
            acctData.getLoginId();
            acctData.getDisplayName();
        }

        // Sets up the cookie sync singleton for this context before the cookie store is cleared;
        // removeAllCookie then drops every cookie held for the app's WebViews.
        CookieSyncManager.createInstance(ctx);
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookie();
    }

    /**
     * Returns an empty string both when nothing is saved and when the stored entries fail to
     * decode, because getSavedAccount returns null in both cases.
     */
    public static String getAolUserName(Context ctx) {
        Autoblog360AccountData acctData = Autoblog360AccountHelper
                .getSavedAccount(ctx);
        if (acctData != null) {
            return acctData.getLoginId();
        }
        return "";
    }

    /**
     * The value is the one last stored by securelySaveAccountInfo or refreshUserToken; -1 means no
     * readable account.
     */
    public static int getExpiresIn(Context ctx) {
        Autoblog360AccountData acctData = Autoblog360AccountHelper
                .getSavedAccount(ctx);
        if (acctData != null) {
            return acctData.getExpiresIn();
        }
        return -1;
    }

    /**
     * Returns the saved account's display name, or an empty string when no readable account is
     * stored.
     */
    public static String getAolUserDisplayName(Context ctx, String loginId) {
        Autoblog360AccountData acctData = Autoblog360AccountHelper
                .getSavedAccount(ctx);
        if (acctData != null) {
            return acctData.getDisplayName();
        }
        return "";
    }

    /**
     * Returns the access token only while a saved account can be read, otherwise an empty string.
     */
    public static String getAolUserAuthToken(Context ctx) {
        Autoblog360AccountData acctData = Autoblog360AccountHelper
                .getSavedAccount(ctx);
        if (acctData != null) {
            return Autoblog360AccountData.getAccessToken();
        }
        return "";
    }

    /**
     * Supplies the refresh token that buildBootstrapTokenUrl puts in its query string, or an empty
     * string when no account is saved.
     */
    public static String getAolUserRefreshToken(Context ctx) {
        Autoblog360AccountData acctData = Autoblog360AccountHelper
                .getSavedAccount(ctx);
        if (acctData != null) {
            return acctData.getRefreshToken();
        }
        return "";
    }

    /**
     * Exchanges the saved refresh token for a new access token without blocking. With no readable
     * account it only clears the entries, which also removes leftovers that lack a login id or
     * fail to decode. The request is added to the shared Volley queue and the method returns at
     * once. On success the new token and expiry are stored and the save time is stamped. On any
     * network or HTTP error the whole account is removed, so isAccountSignedIn then returns false.
     */
    public static void refreshAuthorization(final Context ctx) {
        Autoblog360AccountData accountData = Autoblog360AccountHelper
                .getSavedAccount(ctx);

        if (accountData == null) {
            Autoblog360AccountHelper.removeSavedAccount(ctx);
        } else {
            final String refreshToken = accountData.getRefreshToken();

            StringRequest strReq = new StringRequest(Request.Method.POST,
                    "https://api.screenname.garrobex.com/auth/access_token",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                SharedPreferences sharedPrefs = PreferenceManager
                                        .getDefaultSharedPreferences(ctx);

                                // optString and optInt never throw on missing fields: a reply
                                // without access_token stores an empty token, and a reply without
                                // expires_in stores 0.
                                JSONObject obj = new JSONObject(response);
                                String authToken = obj
                                        .optString("access_token");
                                int expiresIn = obj
                                        .optInt("expires_in");
                                // Only the token and expiry are rewritten; the login id, display
                                // name and refresh token stay as saved, so the next refresh sends
                                // the same refresh token. If encryption throws here, the outer
                                // catch swallows it and the save time below is not written.
                                Autoblog360AccountHelper.refreshUserToken(ctx,
                                        authToken, expiresIn);

                                try {
                                    // Records when this token was stored, under the same key the
                                    // login helper writes after its first code exchange.
                                    sharedPrefs
                                            .edit()
                                            .putLong(
                                                    Autoblog360LoginHelper.PREF_AUTH_TOKEN_SAVE_TIME,
                                                    System.currentTimeMillis())
                                            .commit();

                                } catch (Exception e) {
                                    Log.e(TAG,
                                            "Unable to save current time information");
                                }
                            } catch (JSONException e) {
                            } catch (Exception e) {
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any Volley error, including a failure with no HTTP response, deletes
                            // every saved account entry.
                            Autoblog360AccountHelper.removeSavedAccount(ctx);
                        }
                    }) {
                // Volley calls this when building the request body and sends the four values
                // form-encoded in the POST body; the refresh token is the one captured when the
                // request was created.
                @Override
                protected Map<String, String> getParams()
                        throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("client_id",
                            getCorrectAuthClientId(ctx));
                    params.put("client_secret",
                            "YOUR_CLIENT_SECRET");
                    params.put("grant_type",
                            "refresh_token");
                    params.put("refresh_token",
                            refreshToken);
                    return params;
                }
            };

            Autoblog360Application.getRequestQueue().add(strReq);
        }
    }

    /**
     * True only when getSavedAccount yields an account. That needs a non-empty stored login id and
     * every entry decoding without an exception, including the expiry parsing as an integer. Token
     * expiry is not checked here.
     */
    public static boolean isAccountSignedIn(Context ctx) {
        boolean retval = false;

        Autoblog360AccountData accountData = Autoblog360AccountHelper
                .getSavedAccount(ctx);
        if (accountData != null) {
            retval = true;
        }
        return retval;
    }

    /**
     * Overwrites only the access-token and expiry entries. The expiry is encrypted as decimal
     * text, so 3600 is stored as the encryption of "3600" and parsed back with Integer.parseInt.
     * Both encrypt calls run before commit, so if either throws, neither entry changes.
     */
    private static void refreshUserToken(Context ctx, String newAuthToken,
            int newExpires) throws Exception {

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);

        sharedPrefs
                .edit()
                .putString(
                        PREF_AOL_ACCESSTOKEN,
                        Crypto.encrypt(CIPHER_KEY, newAuthToken))
                .putString(PREF_AOL_EXPIRES,
                        Crypto.encrypt(CIPHER_KEY, Integer.toString(newExpires)))
                .commit();
    }

    /**
     * Writes all five fields in one editor commit, so a successful save replaces the whole stored
     * account at once. If encryption throws, the exception is only logged and the previous entries
     * stay untouched. A null aolAccountData throws inside the try and is likewise only logged.
     */
    public static void securelySaveAccountInfo(Context ctx,
            Autoblog360AccountData aolAccountData) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);

        try {
            sharedPrefs
                    .edit()
                    .putString(PREF_AOL_ACCESSTOKEN,
                            Crypto.encrypt(CIPHER_KEY,
                                    Autoblog360AccountData.getAccessToken()))
                    .putString(PREF_AOL_LOGINID,
                            Crypto.encrypt(CIPHER_KEY,
                                    aolAccountData.getLoginId()))
                    .putString(PREF_AOL_DISPLAYNAME,
                            Crypto.encrypt(CIPHER_KEY,
                                    aolAccountData.getDisplayName()))
                    .putString(
                            PREF_AOL_EXPIRES,
                            Crypto.encrypt(CIPHER_KEY, Integer
                                    .toString(aolAccountData.getExpiresIn())))
                    .putString(PREF_AOL_REFRESHTOKEN,
                            Crypto.encrypt(CIPHER_KEY,
                                    aolAccountData.getRefreshToken()))
                    .commit();
        } catch (Exception e) {
            Log.e(TAG, "Unable to save account information");
        }
    }

    /**
     * Deletes all five account entries in one commit; the token save-time entry written by the
     * refresh and login callbacks stays in place.
     */
    public static void removeSavedAccount(Context ctx) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);

        prefs.edit().remove(PREF_AOL_ACCESSTOKEN).remove(PREF_AOL_LOGINID)
                .remove(PREF_AOL_DISPLAYNAME).remove(PREF_AOL_EXPIRES)
                .remove(PREF_AOL_REFRESHTOKEN).commit();

    }

    /**
     * Rebuilds the account from storage. Only the login id decides whether an account exists. Once
     * it is present, the other four fields must also decode, or the catch logs the exception and
     * the method returns null.
     */
    public static Autoblog360AccountData getSavedAccount(Context ctx) {
        Autoblog360AccountData retval = null;

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        try {
            String cipherLoginId = sharedPrefs.getString(PREF_AOL_LOGINID, "");
            String cipherDisplayName = sharedPrefs.getString(
                    PREF_AOL_DISPLAYNAME, "");
            String cipherAccessToken = sharedPrefs.getString(
                    PREF_AOL_ACCESSTOKEN, "");
            String cipherExpires = sharedPrefs
                    .getString(PREF_AOL_EXPIRES, "");
            String cipherRefresh = sharedPrefs.getString(PREF_AOL_REFRESHTOKEN,
                    "");

            // Only decrypt when a login id has been stored
            if (!StringUtil.isNullOrEmpty(cipherLoginId)) {
                String plainLoginId = Crypto.decrypt(CIPHER_KEY, cipherLoginId);
                String plainDisplayName = Crypto.decrypt(CIPHER_KEY,
                        cipherDisplayName);
                String plainAccessToken = Crypto.decrypt(CIPHER_KEY,
                        cipherAccessToken);
                String plainExpires = Crypto.decrypt(CIPHER_KEY, cipherExpires);
                String plainRefresh = Crypto.decrypt(CIPHER_KEY, cipherRefresh);

                // Example: a stored expiry that decrypts to "3600" becomes 3600, while text such
                // as "abc" throws NumberFormatException and the method returns null.
                retval = new Autoblog360AccountData(plainAccessToken,
                        plainLoginId, plainDisplayName,
                        Integer.parseInt(plainExpires), plainRefresh);
            }

        } catch (Exception e) {
            Log.e(TAG, "unable to retrieve cached user");
        }
        return retval;
    }

    /**
     * Builds the authorization URL from a specified base by appending the
     * client id, redirect uri and response type.
     * 
     * @param baseUrl
     * @return the authorization URL
     */
    public static String buildAuthUrl(String baseUrl) {
        // Uri.Builder keeps any query the base already has and appends the three parameters after
        // it, encoding their values, so the colon and slashes of the redirect URI are
        // percent-encoded.
        Uri.Builder authUrl = Uri.parse(baseUrl).buildUpon();
        // This redirect URI must match both the prefix the login helper's WebViewClient intercepts
        // and the redirect_uri it posts when exchanging the code.
        authUrl.appendQueryParameter("client_id",
                getCorrectAuthClientId(Autoblog360Application.getAppContext()))
                .appendQueryParameter("redirect_uri",
                        "autoblog://oauth2")
                .appendQueryParameter("response_type",
                        "code");

        return authUrl.build().toString();
    }

    /**
     * Builds the access token URL that exchanges the saved refresh token for
     * a new access token.
     * 
     * @param ctx
     * @return the access token URL
     */
    public static String buildBootstrapTokenUrl(Context ctx) {
        // Unlike refreshAuthorization, which sends the same four values in a POST body, this
        // returns them as query parameters. When no account is saved, the refresh_token parameter
        // is an empty string.
        Uri.Builder bootstrapTokenUrl = Uri.parse(
                "https://api.screenname.garrobex.com/auth/access_token").buildUpon();
        bootstrapTokenUrl
                .appendQueryParameter("client_id",
                        getCorrectAuthClientId(ctx))
                .appendQueryParameter(
                        "client_secret",
                        "YOUR_CLIENT_SECRET")
                .appendQueryParameter("grant_type",
                        "refresh_token")
                .appendQueryParameter("refresh_token",
                        getAolUserRefreshToken(ctx));

        return bootstrapTokenUrl.build().toString();
    }

    /**
     * Returns the OAuth client id used for authentication.
     * 
     * @param ctx
     * @return the client id
     */
    public static String getCorrectAuthClientId(Context ctx) {
        // Returns the same constant for every context; ctx is not read.
        return "YOUR_CLIENT_ID";
    }

}
