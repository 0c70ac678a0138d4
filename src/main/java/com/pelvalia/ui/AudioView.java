/*
 * Inline audio player bar. play() prepares a media URI on a background task, and once the player
 * is ready the bar enables its timeline and play button and starts playback. A Runnable refreshes
 * the seek bar every 500 ms while audio plays, and buffering updates feed its secondary progress.
 * Both play() and stopAndRelease() mark any pending loader as released, so a player that finishes
 * loading after it was abandoned is freed instead of used. The bar starts hidden and is hidden
 * again on close, on completion or after a load error.
 */
package com.pelvalia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvalia.R;

public class AudioView extends LinearLayout {

    private static final String TAG = "AudioView";

    private MediaPlayer mediaPlayer;
    private ImageView btnPlay;
    private View btnClose;
    private SeekBar timeline;
    private TextView duration;
    /**
     * Buffered position in milliseconds, derived from the buffering percentage and shown as the
     * seek bar's secondary progress.
     */
    private int buffer;
    /**
     * The latest loader; older ones are told to release, so only the newest can install a player.
     */
    private MediaLoader mediaLoader;
    
    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mediaPlayer = null;
        this.buffer = 0;

        this.setVisibility(GONE);

        // inflate overlay view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.audio_view, this, true);
        this.btnPlay = (ImageView) findViewById(R.id.btnPlay);
        this.btnPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before a player exists do nothing; the button also stays disabled until
                // loading succeeds.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        btnPlay.setImageResource(R.drawable.btn_player_play_x);
                    } else {
                        mediaPlayer.start();
                        // The progress loop stops posting itself while paused, so resuming has to
                        // post it again.
                        post(updateProgress);
                        btnPlay.setImageResource(R.drawable.btn_player_pause_x);
                    }
                }
            }
        });
        this.btnPlay.setEnabled(false);

        this.btnClose = (View) findViewById(R.id.btnClose);
        this.btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAndRelease();
            }
        });

        this.timeline = (SeekBar) findViewById(R.id.timeline);
        this.timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; progress set by updateProgress reports fromUser as false.
                // The timeline max is the duration in ms, so progress maps straight to a seek
                // position.
                if (fromUser && mediaPlayer != null) {
                    try {
                        mediaPlayer.seekTo(progress);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        });
        this.duration = (TextView) findViewById(R.id.duration);
    }

    /**
     * Stop and release are wrapped separately, so an exception from stop in the player's current
     * state does not prevent the release.
     */
    private static void safeStop(MediaPlayer player) {
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void safeRelease(MediaPlayer player) {
        try {
            player.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                try {
                    timeline.setProgress(mediaPlayer.getCurrentPosition());
                    timeline.setSecondaryProgress(buffer);

                    if (mediaPlayer.isPlaying()) {
                        // Reposts itself every 500 ms only while playing; once audio is paused or
                        // finished, the loop ends.
                        postDelayed(this, 500);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error setting progress", e);
                    timeline.setProgress(0);
                    timeline.setSecondaryProgress(buffer);
                }
            }
        }
    };

    /**
     * Async task to prepare the media player
     */
    private class MediaLoader extends AsyncTask<Uri, Void, MediaPlayer> {

        /**
         * Set by release() and checked in onPostExecute, which runs on the UI thread, to discard a
         * result that is no longer wanted.
         */
        private boolean isReleased = false;
        
        Activity mOwner;
        
        public MediaLoader(Activity owner) {
            super();
            this.mOwner = owner;
        }
        
        @Override
        protected MediaPlayer doInBackground(Uri... params) {
            // MediaPlayer.create prepares the player synchronously and returns null on failure, so
            // it runs here, off the UI thread.
            return MediaPlayer.create(getContext(), params[0]);
        }

        @Override
        protected void onPostExecute(MediaPlayer result) {
            // Abandoned load: nothing else holds the new player, so it is released here and the
            // activity reference is dropped.
            if (isReleased) {
                if (result != null) {
                    safeRelease(result);
                }
                mOwner = null;
                return;
            }
            AudioView.this.mediaPlayer = result;
            if (mediaPlayer == null) {

                // error dialog
                if (mOwner != null && !mOwner.isFinishing()) {
                    new SmartDialog.Builder(AudioView.this.getContext(), R.string.audio_error).setCancelable(true).setTitle(
                            R.string.audio_error_title).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            hide();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            hide();
                        }
                    }).show();
                }
            } else {
                // setup listeners
                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        // Divides first in integer math: a 200000 ms track at 40 percent gives
                        // 2000 * 40 = 80000 ms.
                        buffer = (mp.getDuration() / 100) * percent;
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        btnPlay.setImageResource(R.drawable.btn_player_play_x);
                        // Completion releases the player and hides the bar, so replaying needs a
                        // new play call.
                        stopAndRelease();
                    }
                });

                // turn off indeterminate progressbar
                timeline.setIndeterminate(false);

                // prepare timeline
                timeline.setMax(mediaPlayer.getDuration());
                timeline.setEnabled(true);
                timeline.setVisibility(View.VISIBLE);

                // play button
                btnPlay.setImageResource(R.drawable.btn_player_pause_x);
                btnPlay.setEnabled(true);
                btnPlay.setVisibility(View.VISIBLE);

                // duration
                int durationInSeconds = mediaPlayer.getDuration() / 1000;
                // Formats whole seconds as minutes and seconds; for example, 125000 ms gives 125 s
                // and "02:05". Minutes are not capped at 59.
                duration.setText(String.format("%02d:%02d", durationInSeconds / 60, durationInSeconds % 60));
                duration.setVisibility(View.VISIBLE);
                if (!isReleased) {
                    mediaPlayer.start();
                    post(updateProgress);
                } else {
                    Log.e(TAG, "stop playback");
                    mediaPlayer.release();
                    mediaPlayer = null;
                    mOwner = null;
                }
            }
        }

        public void release() {
            this.isReleased = true;
            
        }

    }

    public void play(Intent intent, Activity owner) {
        // Reset so the secondary progress does not show the previous track's buffer.
        buffer = 0;

        if (this.mediaLoader != null) {
            // The old loader is marked released before a new one replaces mediaLoader, so its late
            // result gets freed.
            this.mediaLoader.release();
        }
        if (this.mediaPlayer != null) {
            safeStop(this.mediaPlayer);
            safeRelease(this.mediaPlayer);
            this.mediaPlayer = null;
        }

        // disable timeline and set indeterminate
        this.timeline.setEnabled(false);
        this.timeline.setIndeterminate(true);
        this.timeline.setProgress(0);
        duration.setText("  ");
        this.btnPlay.setImageResource(R.drawable.btn_player_pause_x);

        // start async task to prepare mediaplayer
        this.mediaLoader = new MediaLoader(owner);
        // The intent's data URI is the media source.
        mediaLoader.execute(intent.getData());
        setVisibility(View.VISIBLE);
    }

    void hide() {
        setVisibility(View.GONE);
    }
    
    public void stopAndRelease(){
        // Releasing the loader before the field is nulled lets an in-flight task free its player
        // when it completes.
        if(mediaLoader != null){
           mediaLoader.release();
        }
        if (mediaPlayer != null) {
            safeStop(mediaPlayer);
            safeRelease(mediaPlayer);
            mediaPlayer = null;
        }
        if (mediaLoader != null){
            Log.w(TAG, "mediaLoader is not null - killing");
            // Drops the activity reference so a task that is still running does not keep it.
            mediaLoader.mOwner = null;
            mediaLoader = null;
        }
        hide();
    }
}
