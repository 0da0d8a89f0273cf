/*
 * Opens the hub from the splash before each test and exercises the settings popup: its rows, its
 * place under the settings button, the offline and online feedback paths, the more-apps panel and
 * the viewer's extra Help row. The popup is found as the application's latest PopupWindow, and
 * rows are tapped by label through TestHost. The shared Autoblog360Application.viewPopup dismisses
 * it, and the static mDidUserTryToSignIn flag decides whether a resumed viewer opens it again.
 */
package com.garrobex.mobile.android.autoblog360.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrobex.mobile.android.autoblog360.Autoblog360Application;
import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.auth.Autoblog360AccountHelper;
import com.garrobex.mobile.android.autoblog360.model.Autoblog360AccountData;
import com.garrobex.mobile.android.autoblog360.sync.TestHost;
import com.garrobex.mobile.android.autoblog360.ui.Autoblog360Activity;
import com.garrobex.mobile.android.autoblog360.ui.DetailsWebViewActivity;
import com.garrobex.mobile.android.autoblog360.ui.LoadingActivity;
import com.garrobex.mobile.android.autoblog360.ui.ShowroomSelectActivity;
import com.garrobex.mobile.core.moreapps.MoreAppsManager;
import com.garrobex.mobile.core.moreapps.MoreAppsView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsPopupWindowTest {

    private ShowroomSelectActivity hub;

    @Before
    public void openHub() throws Exception {
        TestHost.startContentServer();
        hub = TestHost.openHub();
    }

    @Test
    public void settingsButtonShowsRowsAndVersionUnderItself() {
        ImageButton button = (ImageButton) hub.findViewById(R.id.imageButton_settings);
        // openSettings taps the button and idles the looper, so the popup is already showing when
        // it returns.
        PopupWindow popup = TestHost.openSettings(hub);

        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView().findViewById(R.id.settings_list);
        StringBuilder rows = new StringBuilder();
        // getChildCount covers only rows that are laid out, and the expected string needs all four
        // of them.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(((TextView) list.getChildAt(i).findViewById(R.id.list_content)).getText()).append('|');
        }
        assertEquals("Sign in|More apps|EULA|Send feedback|", rows.toString());
        assertEquals("V 1.0", ((TextView) popup.getContentView().findViewById(R.id.setting_version)).getText());
        // While the popup shows, the button's image is the active drawable; after dismissal it
        // goes back to the selector.
        assertEquals(R.drawable.interior_settings_active, shadowOf(button.getDrawable()).getCreatedFromResId());

        int[] at = new int[2];
        button.getLocationOnScreen(at);
        int width = (int) hub.getResources().getDimension(R.dimen.settings_popup_default_width);
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        // The popup is right-aligned: its x is the screen width minus the popup width, and its y
        // is the button's bottom edge.
        assertEquals(hub.getResources().getDisplayMetrics().widthPixels - width, window.x);
        assertEquals(at[1] + button.getHeight(), window.y);
        ViewGroup.MarginLayoutParams arrow = (ViewGroup.MarginLayoutParams) popup.getContentView()
                .findViewById(R.id.arrow_up).getLayoutParams();
        // The arrow points at the button. For a button at x 280 and 40 wide, with the popup at x
        // 120, the margin is 280 minus 120 plus 5, which is 165.
        assertEquals(at[0] - window.x + (int) (button.getWidth() * 0.125), arrow.leftMargin);

        Autoblog360Application.viewPopup.dismissPopup();
        assertFalse(popup.isShowing());
        assertEquals(R.drawable.selector_settings, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void feedbackRowOpensFeedbackPageWhenOnline() {
        // Offline, the feedback row closes the popup and shows an alert dialog without starting
        // any activity.
        TestHost.setNetwork(false);
        PopupWindow popup = TestHost.openSettings(hub);
        TestHost.tapSettingsRow(popup, "Send feedback");
        assertFalse(popup.isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(hub).getNextStartedActivity());

        TestHost.setNetwork(true);
        // The log is cleared so that only the page view from this tap can satisfy the log check
        // below.
        ShadowLog.clear();
        TestHost.tapSettingsRow(TestHost.openSettings(hub), "Send feedback");
        Intent page = shadowOf(hub).getNextStartedActivity();
        assertEquals(DetailsWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The feedback URL reaches the web view screen in the "url" extra.
        assertEquals(hub.getString(R.string.feedback_url), page.getStringExtra("url"));
        assertTrue(ShadowLog.getLogsForTag("Autoblog360Application").stream()
                .anyMatch(log -> log.msg.startsWith("pageview feedback ")));
    }

    @Test
    public void moreAppsPanelAndBackToSettings() {
        PopupWindow popup = TestHost.openSettings(hub);
        View content = popup.getContentView();
        TestHost.tapSettingsRow(popup, "More apps");

        // The more-apps panel takes the list's place inside the same popup, and the list is made
        // invisible rather than gone.
        assertEquals(View.INVISIBLE, content.findViewById(R.id.settings_container).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.more_apps_container).getVisibility());
        ViewGroup holder = (ViewGroup) content.findViewById(R.id.moreAppView);
        assertTrue(holder.getChildAt(0) instanceof MoreAppsView);
        // With no apps listed, the count label stays empty.
        assertEquals("", ((TextView) content.findViewById(R.id.moreApps_count)).getText().toString());

        content.findViewById(R.id.back_to_settings_text).performClick();
        assertEquals(View.VISIBLE, content.findViewById(R.id.settings_container).getVisibility());
        assertEquals(View.INVISIBLE, content.findViewById(R.id.more_apps_container).getVisibility());
        // Going back empties the holder that the more-apps view was added to.
        assertEquals(0, holder.getChildCount());

        List<Object> apps = MoreAppsManager.getInstance().getMoreAppsList();
        // The manager's list is changed in place. Clearing it right after the tap still leaves "3
        // items", so the count is read when the panel opens.
        apps.addAll(List.of("one", "two", "three"));
        TestHost.tapSettingsRow(popup, "More apps");
        apps.clear();
        assertEquals("3 items", ((TextView) content.findViewById(R.id.moreApps_count)).getText().toString());
        Autoblog360Application.viewPopup.dismissPopup();
        // The popup was dismissed while showing more apps, yet a reopened one starts on the
        // settings panel.
        PopupWindow again = TestHost.openSettings(hub);
        assertEquals(View.VISIBLE, again.getContentView().findViewById(R.id.settings_container).getVisibility());
        assertEquals(View.INVISIBLE, again.getContentView().findViewById(R.id.more_apps_container).getVisibility());
    }

    @Test
    public void viewerSettingsHelpTokenRefreshAndReopenAfterSignInAttempt() {
        Intent models = new Intent(hub, LoadingActivity.class).putExtra("make", "Ford").putExtra("model", "Focus")
                .putExtra("year", "2014").putExtra("selectedShowroomId", "us");
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, models).setup().get();
        TestHost.runSync();
        TestHost.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        ActivityController<Autoblog360Activity> controller = Robolectric.buildActivity(Autoblog360Activity.class,
                shadowOf(loading).getNextStartedActivity()).setup();
        Autoblog360Activity viewer = controller.get();
        // The click closes the help overlay shown on a first visit; the null check below relies on
        // it being gone.
        viewer.findViewById(R.id.imageView_helpOverlay).performClick(); // the first visit's help

        PopupWindow popup = TestHost.openSettings(viewer);
        ListView list = (ListView) popup.getContentView().findViewById(R.id.settings_list);
        // The viewer's popup has a fifth row, Help, which the hub's four-row list lacks.
        assertEquals("Help", ((TextView) list.getChildAt(4).findViewById(R.id.list_content)).getText());
        assertNull(viewer.findViewById(R.id.imageView_helpOverlay));
        TestHost.tapSettingsRow(popup, "Help");
        assertFalse(popup.isShowing());
        assertNotNull(viewer.findViewById(R.id.imageView_helpOverlay));

        // Back in the viewer, an expired token is refreshed; the service cannot be reached, and
        // its error path signs the user out.
        Autoblog360AccountHelper.securelySaveAccountInfo(viewer,
                new Autoblog360AccountData("t0ken", "jdoe", "Jane Doe", 3600, "r3fresh"));
        // Pausing and resuming runs the viewer's resume path, which is where the refresh starts.
        controller.pause().resume();
        TestHost.waitFor(() -> !Autoblog360AccountHelper.isAccountSignedIn(viewer));
        assertFalse(shadowOf(hub.getApplication()).getLatestPopupWindow().isShowing());

        // Back from a sign-in attempt that did not finish, the settings popup opens again.
        Autoblog360Application.mDidUserTryToSignIn = true;
        controller.pause().resume();
        TestHost.idle();
        // One idle lets the posted work run; the popup shows again, and the flag ends cleared.
        assertTrue(shadowOf(hub.getApplication()).getLatestPopupWindow().isShowing());
        Autoblog360Application.viewPopup.dismissPopup();
        assertFalse(Autoblog360Application.mDidUserTryToSignIn);
    }
}
