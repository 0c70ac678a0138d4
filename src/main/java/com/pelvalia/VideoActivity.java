/*
 * Plays the video at the intent's data URI full-screen. A cancellable loading dialog shows until
 * the player is prepared; then playback seeks to the optional "startTime" extra and starts. This
 * setup runs once, in onStart, guarded by wasInitialized. onResume shows the media controller
 * after a delay, and onPause pauses the video. Completion, cancelling the dialog and the back key
 * all go through stopPlayback, which stops the view, hides the controller and finishes the
 * activity.
 */
package com.pelvalia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoActivity extends OurActivity implements DialogInterface.OnCancelListener {

    private static final int DLG_LOADING = 0;
    VideoView videoView;
    MediaController controller;
    MediaController.MediaPlayerControl player;
    /**
     * Set on the first onStart, so that a later onStart after the activity comes back from the
     * background does not reload the URI or show the loading dialog again.
     */
    private boolean wasInitialized = false;

    @Override
    public boolean useNavigationBar() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);
        videoView = (VideoView) findViewById(R.id.video);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlayback();
            }
        });
        controller = new MediaController(this, false /* do not use fast forward */);
        videoView.setMediaController(controller);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!wasInitialized) {
            wasInitialized = true;
            videoView.setVideoURI(getIntent().getData());
            // Defaults to 0, which means play from the beginning; a positive value is cast to int
            // and passed to seekTo once the player is prepared.
            final long startTime = getIntent().getLongExtra("startTime", 0);
            showDialog(DLG_LOADING);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Preparation can finish after the dialog was cancelled or the activity began
                    // closing, so playback only starts while the activity is still live.
                    if (videoView != null && !isFinishing()) {
                        closeDialog();
                        if (startTime > 0) {
                            videoView.seekTo((int) startTime);
                        }
                        videoView.start();
                    }
                }
            });
        }
    }

    private void closeDialog() {
        try {
            // removeDialog dismisses the managed dialog and drops it; the catch covers onCancel
            // and onPrepared both calling this when the dialog is already gone.
            removeDialog(DLG_LOADING);
        } catch (Exception e) {
            // dialog may already be gone
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Waits 2000 ms, then shows the controls for 3000 ms, so they appear briefly after every
        // resume.
        controller.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isFinishing()) {
                        controller.show(3000);
                    }
                } catch (Exception e) {
                    // controller may no longer be attached
                }
            }
        }, 2000);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
            case DLG_LOADING:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getText(R.string.video_loading));
                // Cancelling the loading dialog calls onCancel, which stops playback and finishes,
                // rather than leaving an empty player on screen.
                dialog.setOnCancelListener(this);
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        closeDialog();
        stopPlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { // Stop video playback with back button
        // Back stops playback and finishes the activity; the key is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopPlayback();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        videoView.pause(); // Video won't stop while phone is off!
        super.onPause();
    }

    @Override
    /**
     * Needed to force landscape mode and prevent media controller orientation change.
     * Should be used in combination with android:configChanges="orientation|keyboard" in androidmanifest.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // The orientation is overwritten before it is passed up, so the superclass always sees
        // landscape whatever the device reports; requestLayout then lays out the controller again.
        newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
        super.onConfigurationChanged(newConfig);
        if (controller != null) {
            controller.requestLayout();
        }
    }

    private void stopPlayback() {
        try {
            if (videoView != null) {
                videoView.stopPlayback();
            }
            if (controller != null) {
                controller.hide();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // finish runs even if stopping or hiding threw, so every caller always closes the
        // activity.
        finish();
    }
}
