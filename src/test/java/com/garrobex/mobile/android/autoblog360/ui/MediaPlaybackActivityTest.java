/*
 * Tests the video page reached from the featured viewer's premium hotspot pages: a tap on the "On
 * the road" page starts the player with that page's video URL. The player shows a spinner until
 * the VideoView's prepared or error listener runs. Completion finishes the screen, while an error
 * leaves it open. The listeners are called directly through ShadowVideoView, since Robolectric
 * plays no media.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.VideoView;

import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.sync.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackActivityTest {

    @Test
    public void videoPagePlaysItsUrlHidesSpinnerWhenPreparedOrFailedAndClosesAtEnd() throws Exception {
        PremiumHotspotActivity pages = PremiumHotspotActivityTest.tapDashboard(
                PremiumHotspotActivityTest.openFeaturedViewer());
        ViewPager pager = (ViewPager) pages.findViewById(R.id.view_pager);
        // Page 2 is selected and the main thread idled so its page views exist before one is
        // looked up by title.
        pager.setCurrentItem(2);
        TestHost.idle();
        PremiumHotspotActivityTest.page(pager, "On the road").findViewById(R.id.imageView_premium_hotspot).performClick();
        Intent intent = shadowOf(pages).getNextStartedActivity();

        MediaPlaybackActivity player = Robolectric.buildActivity(MediaPlaybackActivity.class, intent).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_player_videoview));
        View spinner = player.findViewById(R.id.video_player_loading);
        String url = "http://localhost:8360/files/volt_tour.mp4";
        assertEquals(url, video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.VISIBLE, spinner.getVisibility());

        // the device knows the media and reports it prepared, then played to its end
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        MediaPlayer media = new MediaPlayer();
        media.setDataSource(url);
        media.prepare();
        video.getOnPreparedListener().onPrepared(media);
        assertEquals(View.GONE, spinner.getVisibility());
        assertFalse(player.isFinishing());
        video.getOnCompletionListener().onCompletion(media);
        assertTrue(player.isFinishing());

        // a failure hides the spinner and leaves the player open
        MediaPlaybackActivity failed = Robolectric.buildActivity(MediaPlaybackActivity.class, intent).setup().get();
        ShadowVideoView failedVideo = shadowOf((VideoView) failed.findViewById(R.id.video_player_videoview));
        // The error listener must return false, and the screen stays open with the spinner hidden.
        assertFalse(failedVideo.getOnErrorListener().onError(media, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertEquals(View.GONE, failed.findViewById(R.id.video_player_loading).getVisibility());
        assertFalse(failed.isFinishing());
    }
}
