/*
 * Checks that the launcher intent opens the splash and that the start button is scaled by the
 * ratio of screen height to splash image height. After the tap and the end of the sound, the
 * splash is expected to start the showroom hub.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageButton;

import com.garrobex.mobile.android.autoblog360.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherOpensSplashWhoseSoundLeadsToTheHub() {
        // MediaInfo(500, 0) makes the sound last 500 ms with no preparation delay, so the
        // one-second idle below lets it finish.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Resolved from the package's launcher entry, so this checks that the splash is the app's
        // entry point.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        ImageButton start = (ImageButton) activity.findViewById(R.id.imageButton_start);
        Drawable splash = activity.getResources().getDrawable(R.drawable.splash);
        Drawable button = activity.getResources().getDrawable(R.drawable.startbutton_default);
        // For example, an 800 px screen and a 400 px splash give a factor of 2.0, so a 150×60
        // button image is expected at 300×120. The int casts truncate rather than round.
        float factor = (float) activity.getResources().getDisplayMetrics().heightPixels / splash.getIntrinsicHeight();
        assertEquals((int) (factor * button.getIntrinsicWidth()), start.getLayoutParams().width);
        assertEquals((int) (factor * button.getIntrinsicHeight()), start.getLayoutParams().height);

        start.performClick();
        // The hub intent is looked for only after the main looper has idled a full second, past
        // the 500 ms sound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowroomSelectActivity.class.getName(), next.getComponent().getClassName());
        // The button keeps a positive width after the tap.
        assertTrue(start.getLayoutParams().width > 0);
    }
}
