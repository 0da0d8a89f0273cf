/*
 * Robolectric tests of the web page screen opened from the hub's settings, built from the feedback
 * row's intent so it opens as the app opens it. The first test checks the loaded URL, the
 * access-token cookie set from a stored account, the page's size and margin, and how its
 * WebViewClient handles ordinary links, back navigation and the test drive's special URLs. The
 * second checks that analytics URLs are logged and never loaded.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.garrobex.mobile.android.autoblog360.Autoblog360Application;
import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.auth.Autoblog360AccountHelper;
import com.garrobex.mobile.android.autoblog360.model.Autoblog360AccountData;
import com.garrobex.mobile.android.autoblog360.sync.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DetailsWebViewActivityTest {

    /**
     * Starts the content server, opens the hub and taps Send feedback, returning the intent that
     * tap started; callers build the page from it.
     */
    private Intent feedbackPage() throws Exception {
        TestHost.startContentServer();
        ShowroomSelectActivity hub = TestHost.openHub();
        TestHost.tapSettingsRow(TestHost.openSettings(hub), "Send feedback");
        return shadowOf(hub).getNextStartedActivity();
    }

    @Test
    public void detailsPageLoadsSizedWithCookieAndCloses() throws Exception {
        Intent intent = feedbackPage();
        // The account is saved before the page is built, because the cookie is checked for its
        // token right after setup.
        Autoblog360AccountHelper.securelySaveAccountInfo(Autoblog360Application.getAppContext(),
                new Autoblog360AccountData("t0ken", "jdoe", "Jane Doe", 3600, "r3fresh"));
        DetailsWebViewActivity page = Robolectric.buildActivity(DetailsWebViewActivity.class, intent).setup().get();

        WebView web = (WebView) page.findViewById(R.id.webView);
        String feedback = page.getString(R.string.feedback_url);
        assertEquals(feedback, shadowOf(web).getLastLoadedUrl());
        // The cookie read back for the test drive login URL must carry the stored token.
        assertTrue(CookieManager.getInstance().getCookie(page.getString(R.string.test_drive_show_login_url))
                .contains("access_token=t0ken"));
        DisplayMetrics dm = page.getResources().getDisplayMetrics();
        FrameLayout.LayoutParams size = (FrameLayout.LayoutParams) web.getLayoutParams();
        // Height is 2.4/3, or 80%, of the screen height, and width is the screen width times the
        // same ratio. For example, a screen 320 wide and 470 high gives a page 256 wide and 376
        // high.
        assertEquals((int) (dm.heightPixels * 2.4f / 3), size.height);
        assertEquals((int) (dm.widthPixels * ((float) size.height / dm.heightPixels)), size.width);
        // The top margin equals the intrinsic width of the close button's drawable.
        assertEquals(page.getResources().getDrawable(R.drawable.selector_close_rounded).getIntrinsicWidth(), size.topMargin);

        // The root background must carry a colour filter.
        assertTrue(page.findViewById(R.id.root).getBackground().getColorFilter() instanceof PorterDuffColorFilter);
        // A link loads in the page; back returns through its history before closing.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // True here means the client loads the link itself in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.autoblog360.example.com/next.html"));
        assertEquals("https://www.autoblog360.example.com/next.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(feedback); // the device's history of the two pages
        shadowOf(web).pushEntryToHistory("https://www.autoblog360.example.com/next.html");
        // With two entries in history, back goes to the previous page and the screen does not
        // finish.
        page.onBackPressed();
        assertFalse(page.isFinishing());
        assertEquals(feedback, web.getOriginalUrl());

        // The test drive's show-login URL marks the sign-in attempt and closes the page.
        Autoblog360Application.mDidUserTryToSignIn = false;
        client.shouldOverrideUrlLoading(web, page.getString(R.string.test_drive_show_login_url));
        assertTrue(Autoblog360Application.mDidUserTryToSignIn);
        assertTrue(page.isFinishing());
        Autoblog360Application.mDidUserTryToSignIn = false;

        DetailsWebViewActivity again = Robolectric.buildActivity(DetailsWebViewActivity.class, intent).setup().get();
        WebView web2 = (WebView) again.findViewById(R.id.webView);
        // The test drive's show-360 URL also closes the page.
        shadowOf(web2).getWebViewClient().shouldOverrideUrlLoading(web2, again.getString(R.string.test_drive_show_360_url));
        assertTrue(again.isFinishing());

        DetailsWebViewActivity third = Robolectric.buildActivity(DetailsWebViewActivity.class, intent).setup().get();
        // The close button finishes the page too.
        third.findViewById(R.id.imageButton_popup_close).performClick();
        assertTrue(third.isFinishing());
    }

    @Test
    public void trackingUrlsAreLoggedNotLoaded() throws Exception {
        DetailsWebViewActivity page = Robolectric.buildActivity(DetailsWebViewActivity.class, feedbackPage()).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String omni = page.getString(R.string.omni_url);
        // The log is cleared first so only the three intercepted URLs' messages are counted.
        ShadowLog.clear();

        // Each call returns true, and the WebView's last loaded URL stays the feedback page, so
        // none of these URLs is loaded.
        assertTrue(client.shouldOverrideUrlLoading(web, omni + "research"));
        assertTrue(client.shouldOverrideUrlLoading(web, omni + "best%20deal"));
        assertTrue(client.shouldOverrideUrlLoading(web, omni + "specs"));
        assertEquals(page.getString(R.string.feedback_url), shadowOf(web).getLastLoadedUrl());

        List<String> logged = ShadowLog.getLogsForTag("Autoblog360Application").stream()
                .map(log -> log.msg.replaceAll(" \\{.*", "")).collect(Collectors.toList());
        assertEquals(List.of("event event1", "event event1", "pageview specs"), logged);
        String research = ShadowLog.getLogsForTag("Autoblog360Application").get(0).msg;
        assertTrue(research.contains("interactionName=research"));
        // The %20 in the URL appears decoded as a space in the logged interaction name.
        assertTrue(ShadowLog.getLogsForTag("Autoblog360Application").get(1).msg.contains("interactionName=best deal"));
    }
}
