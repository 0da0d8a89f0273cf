/*
 * Plays a video from the "url" intent extra in a VideoView with standard media controls, showing a
 * progress bar until the player is prepared or reports an error. The activity registers itself as
 * the prepared, completion and error listener, and completion finishes it.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.garrobex.mobile.android.autoblog360.R;

public class MediaPlaybackActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    private static final String TAG = "MediaPlaybackActivity";

    private VideoView mVideoView;

    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_playback);
        Intent intent = getIntent();
        // Without a url nothing is loaded, the progress bar stays visible, and the activity stays
        // open until the user leaves.
        String mediaUrl = intent.getStringExtra("url");
        mVideoView = (VideoView) findViewById(R.id.video_player_videoview);

        MediaController mediaController = new MediaController(this);
        mVideoView.setMediaController(mediaController);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);

        mProgressBar = (ProgressBar) findViewById(R.id.video_player_loading);
        mProgressBar.setVisibility(View.VISIBLE);

        // url can be null if it was not passed
        if (mediaUrl != null)
        {
            mVideoView.setVideoPath(mediaUrl);

            // Set focus and start playback
            mVideoView.requestFocus();
            mVideoView.start();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        handleError();
        // Returning false marks the error as unhandled, so VideoView's default error handling
        // still runs.
        return false;
    }

    private void handleError()
    {
        // Only the progress bar is hidden; the activity is not closed here.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Reaching the end of playback closes the screen.
        finish();

    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mProgressBar.setVisibility(View.GONE);

    }
}
