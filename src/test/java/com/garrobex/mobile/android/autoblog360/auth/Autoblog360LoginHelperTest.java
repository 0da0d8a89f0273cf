/*
 * Drives the sign-in WebView through its WebViewClient. start() loads the authorize page, and
 * shouldOverrideUrlLoading decides which URLs the WebView keeps and which redirects the helper
 * consumes and reports to the AolLoginListener. The listener records each callback as a string, so
 * a test checks both which callbacks came and their order. The second test swaps the app's static
 * Volley queue for one that answers locally, to reach the user-data step.
 */
package com.garrobex.mobile.android.autoblog360.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.garrobex.mobile.android.autoblog360.Autoblog360Application;
import com.garrobex.mobile.android.autoblog360.sync.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Autoblog360LoginHelperTest {

    /**
     * Filled by the listener's callbacks in the order they are called.
     */
    private final List<String> heard = new ArrayList<String>();

    private final Autoblog360LoginHelper.AolLoginListener listener = new Autoblog360LoginHelper.AolLoginListener() {
        public void onLoginSuccess(String token, String id, String name, int expiresIn, String refresh) {
            heard.add("success " + id);
        }

        public void onLoginPageLoaded() {
            heard.add("loaded");
        }

        public void onLoginError(String errorCode, String message) {
            heard.add("error " + errorCode + ": " + message);
        }
    };

    @Test
    public void startLoadsAuthorizeUrlAndRedirectsAreHandled() {
        WebView web = new WebView(RuntimeEnvironment.getApplication());
        new Autoblog360LoginHelper(RuntimeEnvironment.getApplication(), web, listener).start();
        String start = shadowOf(web).getLastLoadedUrl();
        Uri auth = Uri.parse(start);
        assertEquals("https://api.screenname.garrobex.com/auth/authorize", start.substring(0, start.indexOf('?')));
        assertEquals("facebook,google,twitter,yahoo,linkedin", auth.getQueryParameter("supportedIdType"));
        assertEquals("YOUR_CLIENT_ID", auth.getQueryParameter("client_id"));
        assertEquals("autoblog://oauth2", auth.getQueryParameter("redirect_uri"));
        assertEquals("code", auth.getQueryParameter("response_type"));

        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, start);
        // Pages on the sign-in host return false, so the WebView goes on loading them itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://api.screenname.garrobex.com/auth/login"));
        assertTrue(client.shouldOverrideUrlLoading(web, "autoblog://oauth2?error=access_denied&error_description=Denied%20by%20user"));
        // A redirect with neither code nor error is still consumed but fires no callback, which is
        // why only two entries are heard.
        assertTrue(client.shouldOverrideUrlLoading(web, "autoblog://oauth2?state=none"));
        assertEquals(List.of("loaded", "error access_denied: Denied by user"), heard);

        // After a registration page, the completion URL is consumed and the WebView goes back to
        // the authorize URL from start(), so the last loaded URL equals start again.
        web.loadUrl("https://api.screenname.garrobex.com/auth/register");
        assertTrue(client.shouldOverrideUrlLoading(web, "http://registration.mobile.garrobex.com/oauth2/regComplete?ok=1"));
        assertEquals(start, shadowOf(web).getLastLoadedUrl());

        // A code is exchanged for a token; the service cannot be reached, so its error path runs.
        heard.clear();
        assertTrue(client.shouldOverrideUrlLoading(web, "autoblog://oauth2?code=c0de"));
        TestHost.waitFor(() -> !heard.isEmpty());
        // The error code is empty, and the message carries the failure text after a fixed prefix.
        assertTrue(heard.get(0), heard.get(0).startsWith("error : error getting auth token: "));
    }

    @Test
    public void userDataWithoutTheUserIsReportedAsAnError() throws Exception {
        // The sign-in service answers from here: a token, then an error payload for the user data.
        RequestQueue service = new RequestQueue(new NoCache(), request -> new NetworkResponse(
                (request.getUrl().contains("/auth/getUserData") ? "{\"response\":{\"statusCode\":401}}"
                        : "{\"access_token\":\"t0ken\",\"expires_in\":3600,\"refresh_token\":\"r3fresh\"}").getBytes()));
        // The static field is written with a null target. It is reset to null in finally so later
        // tests never reach this queue, and start() runs the queue's dispatcher threads.
        Field queue = Autoblog360Application.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        queue.set(null, service);
        service.start();
        try {
            WebView web = new WebView(RuntimeEnvironment.getApplication());
            new Autoblog360LoginHelper(RuntimeEnvironment.getApplication(), web, listener).start();
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "autoblog://oauth2?code=c0de"));
            TestHost.waitFor(() -> !heard.isEmpty());
        } finally {
            service.stop();
            queue.set(null, null);
        }
        // The token step succeeds. Reading data from the user-data payload then throws org.json's
        // "No value for data", which reaches the listener with an empty code.
        assertEquals(List.of("error : No value for data"), heard);
    }
}
