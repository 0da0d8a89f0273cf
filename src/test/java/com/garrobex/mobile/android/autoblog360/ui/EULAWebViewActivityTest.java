/*
 * Drives the settings popup's EULA row from the hub screen twice, first with the network off and
 * then with it on, and follows the started intent into the EULA page. With the network off, the
 * test expects an alert and no started activity. With it on, it expects the popup closed, the EULA
 * URL loaded, a header that stays hidden until the page finishes, and a header tap that finishes
 * the screen.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.sync.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EULAWebViewActivityTest {

    @Test
    public void eulaRowOpensPageWhoseHeaderClosesIt() throws Exception {
        TestHost.startContentServer();
        ShowroomSelectActivity hub = TestHost.openHub();

        // With the network off, the row must leave the popup up, show an alert and start nothing;
        // the popup is dismissed by hand so the second pass opens a fresh one.
        TestHost.setNetwork(false);
        PopupWindow popup = TestHost.openSettings(hub);
        TestHost.tapSettingsRow(popup, "EULA");
        assertTrue(popup.isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(hub).getNextStartedActivity());
        popup.dismiss();

        TestHost.setNetwork(true);
        popup = TestHost.openSettings(hub);
        TestHost.tapSettingsRow(popup, "EULA");
        assertFalse(popup.isShowing());
        Intent intent = shadowOf(hub).getNextStartedActivity();
        EULAWebViewActivity eula = Robolectric.buildActivity(EULAWebViewActivity.class, intent).setup().get();

        WebView web = (WebView) eula.findViewById(R.id.webView);
        assertEquals(hub.getString(R.string.EULA_url), shadowOf(web).getLastLoadedUrl());
        View header = eula.findViewById(R.id.webView_header);
        assertEquals(View.GONE, header.getVisibility());
        // Robolectric loads no page, so the client's page-finished callback is called directly
        // with the same URL to bring up the header.
        shadowOf(web).getWebViewClient().onPageFinished(web, hub.getString(R.string.EULA_url));
        assertEquals(View.VISIBLE, header.getVisibility());
        header.performClick();
        assertTrue(eula.isFinishing());
    }
}
