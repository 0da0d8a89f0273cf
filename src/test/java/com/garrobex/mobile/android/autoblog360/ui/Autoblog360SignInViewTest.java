/*
 * Robolectric test of the sign-in panel reached from the settings popup on the showroom hub. It
 * steps in order through the offline error view, the authorize page and its redirect, a direct
 * successful login, sign out, and sign out after the account was already removed. All steps share
 * one hub, one CookieManager and the default preferences, so each relies on the state the previous
 * one left. TestHost supplies the content server, the hub, the settings popup and row taps, and
 * waits for background work.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrobex.mobile.android.autoblog360.Autoblog360Application;
import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.auth.Autoblog360AccountHelper;
import com.garrobex.mobile.android.autoblog360.model.Autoblog360AccountData;
import com.garrobex.mobile.android.autoblog360.sync.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Autoblog360SignInViewTest {

    @Test
    public void signInPanelLoginAndSignOut() throws Exception {
        TestHost.startContentServer();
        ShowroomSelectActivity hub = TestHost.openHub();
        // The settings button's drawable is checked after the failed sign-in to see that no
        // signed-in state was shown.
        ImageButton button = (ImageButton) hub.findViewById(R.id.imageButton_settings);

        // Without a network: the error view, whose link opens the device settings.
        TestHost.setNetwork(false);
        PopupWindow popup = TestHost.openSettings(hub);
        TestHost.tapSettingsRow(popup, "Sign in");
        View content = popup.getContentView();
        // Tapping Sign in hides the popup's settings container and shows the sign-in container;
        // offline, the error view shows inside it.
        assertEquals(View.INVISIBLE, content.findViewById(R.id.settings_container).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.signin_container).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.main_error_view).getVisibility());
        content.findViewById(R.id.check_your_settings_2).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(hub).getNextStartedActivity().getAction());
        popup.dismiss();

        // With one: the authorize page; its code redirect starts the exchange, which cannot reach
        // the sign-in service, so its error path closes the panel and nothing is stored.
        TestHost.setNetwork(true);
        popup = TestHost.openSettings(hub);
        TestHost.tapSettingsRow(popup, "Sign in");
        WebView web = (WebView) popup.getContentView().findViewById(R.id.auth_webview);
        // The authorize URL is read from the last page the WebView was asked to load.
        Uri auth = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/auth/authorize", auth.getPath());
        assertEquals("autoblog://oauth2", auth.getQueryParameter("redirect_uri"));
        // Returning true means the client handles the redirect itself instead of letting the
        // WebView load it; the code in its query starts the exchange.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "autoblog://oauth2?code=c0de"));
        // Copied to a final local because popup is reassigned, so the lambda below cannot capture
        // it.
        final PopupWindow signing = popup;
        TestHost.waitFor(() -> !signing.isShowing());
        assertFalse(Autoblog360AccountHelper.isAccountSignedIn(hub));
        // Still the plain settings drawable, because no account was stored.
        assertEquals(R.drawable.selector_settings, shadowOf(button.getDrawable()).getCreatedFromResId());

        // A successful login stores the account encrypted; the row then offers sign out.
        popup = TestHost.openSettings(hub);
        TestHost.tapSettingsRow(popup, "Sign in");
        ViewGroup holder = (ViewGroup) popup.getContentView().findViewById(R.id.signinView);
        ((Autoblog360SignInView) holder.getChildAt(0)).onLoginSuccess("t0ken", "jdoe", "Jane Doe", 3600, "r3fresh");
        assertFalse(popup.isShowing());
        assertEquals("Jane Doe", Autoblog360AccountHelper.getAolUserDisplayName(hub, ""));
        assertEquals("t0ken", Autoblog360AccountHelper.getAolUserAuthToken(hub));
        // The stored login id is read raw from preferences. It must be present and must differ
        // from the plain id, which is how the test sees that it was encrypted.
        String stored = PreferenceManager.getDefaultSharedPreferences(hub).getString("loginId", "");
        assertNotEquals("jdoe", stored);
        assertFalse(stored.isEmpty());

        // A cookie is set first so that sign out clearing it can be observed.
        CookieManager.getInstance().setCookie("https://www.autoblog360.example.com/", "seen=1");
        popup = TestHost.openSettings(hub);
        ViewGroup list = (ViewGroup) popup.getContentView().findViewById(R.id.settings_list);
        // When signed in, the first row reads Sign out, two spaces, then the display name.
        assertEquals("Sign out  Jane Doe", ((TextView) list.getChildAt(0).findViewById(R.id.list_content)).getText());
        TestHost.tapSettingsRow(popup, "Sign out");
        assertFalse(popup.isShowing());
        assertFalse(Autoblog360AccountHelper.isAccountSignedIn(hub));
        assertFalse(CookieManager.getInstance().hasCookies());
        assertEquals("Sign in", ((TextView) ((ViewGroup) TestHost.openSettings(hub).getContentView()
                .findViewById(R.id.settings_list)).getChildAt(0).findViewById(R.id.list_content)).getText());

        // Signed out in the background (a failed token refresh) while the row still offers sign
        // out: tapping it still clears the cookies.
        Autoblog360Application.viewPopup.dismissPopup();
        Autoblog360AccountHelper.securelySaveAccountInfo(hub, new Autoblog360AccountData("t0ken", "jdoe", "Jane Doe", 3600, "r3fresh"));
        popup = TestHost.openSettings(hub);
        // The account is removed after the popup is built, so its row still offers sign out while
        // nothing is stored.
        Autoblog360AccountHelper.removeSavedAccount(hub);
        CookieManager.getInstance().setCookie("https://www.autoblog360.example.com/", "seen=1");
        TestHost.tapSettingsRow(popup, "Sign out");
        assertFalse(popup.isShowing());
        assertFalse(CookieManager.getInstance().hasCookies());
    }
}
