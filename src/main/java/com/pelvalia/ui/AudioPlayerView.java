/*
 * An audio player panel. load() aborts any loader still running, tears down the current
 * MediaPlayer, puts the controls into a buffering state, and starts a MediaLoaderTask on the
 * intent's data URI. The loader and the click, seek and animation listener classes each receive
 * this view and can reach its package-private fields. show() and hide() change visibility,
 * optionally through animations, and report to a PlayerStateListener. reset() aborts and detaches
 * the loader, frees the player and hides the panel.
 */
package com.pelvalia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvalia.player.LayoutIds;
import com.pelvalia.player.ResourceIds;
import com.pelvalia.player.ViewIds;

public class AudioPlayerView extends LinearLayout {

  private Animation showAnimation;
  private Animation hideAnimation;
  private View closeButton;

  private MediaLoaderTask mediaLoader;
  /**
   * The package-private fields below are reachable from the loader and listener classes that are
   * given this view.
   */
  MediaPlayer mediaPlayer = null;

  ImageView playButton;
  SeekBar timeline;
  TextView durationView;
  ProgressBar bufferingIndicator;

  int position = 0;
  boolean playing;

  private PlayerStateListener stateListener;

  /**
   * Reposts itself every 1000 ms through the timeline, whether or not a player exists, so once
   * posted it keeps running until its callbacks are removed.
   */
  Runnable progressUpdater = new Runnable() {

    public void run() {
      if (mediaPlayer != null) {
        try {
          // getCurrentPosition throws IllegalStateException in some player states; the tick is
          // skipped and the loop goes on.
          timeline.setProgress(mediaPlayer.getCurrentPosition());
        } catch (IllegalStateException ise) {
        }
      }
      timeline.postDelayed(progressUpdater, 1000);
    }
  };

  public AudioPlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflate(context, LayoutIds.layar_view_audio, this);
  }

  private void seekPlayer(int position) {
    if (mediaPlayer != null) {
      try {
        // The buffering indicator takes the play button's place before the seek starts.
        playButton.setVisibility(GONE);
        bufferingIndicator.setVisibility(VISIBLE);
        mediaPlayer.seekTo(position);
      } catch (IllegalStateException e) {
      }
    }
  }

  private static void stopPlayer(MediaPlayer mediaPlayer) {
    try {
      // Only IllegalStateException is swallowed here, so a player that was never started or is
      // already stopped does not stop the teardown.
      mediaPlayer.stop();
    } catch (IllegalStateException e) {
    }
  }

  private static void releasePlayer(MediaPlayer mediaPlayer) {
    try {
      // Any exception is swallowed, so teardown always continues to clearing the field.
      mediaPlayer.release();
    } catch (Exception e) {
    }
  }

  final void notifyShown() {
    if (stateListener != null) {
      stateListener.onShown();
    }
  }

  final void notifyHidden() {
    if (stateListener != null) {
      stateListener.onHidden();
    }
  }

  public void hide() {
    // Does nothing unless the panel is visible. Without an animation, the panel becomes GONE and
    // the listener is notified at once; otherwise a HideAnimationListener given this view is
    // attached first.
    if (getVisibility() == VISIBLE) {
      if (hideAnimation == null) {
        setVisibility(GONE);
        notifyHidden();
      } else {
        hideAnimation.setAnimationListener(new HideAnimationListener(this));
        startAnimation(hideAnimation);
      }
    }
  }

  public void load(Intent intent, Activity activity) {
    // Only a loader that has not finished is aborted.
    if (mediaLoader != null && mediaLoader.getStatus() != AsyncTask.Status.FINISHED) {
        mediaLoader.abort();
    }
    position = 0;
    if (mediaPlayer != null) {
      // Progress updates stop before the player is stopped and released.
      removeCallbacks(progressUpdater);
      stopPlayer(mediaPlayer);
      releasePlayer(mediaPlayer);
      mediaPlayer = null;
    }

    // The timeline stays disabled and indeterminate, and the duration stays blank, until loading
    // fills them in.
    timeline.setEnabled(false);
    timeline.setIndeterminate(true);
    timeline.setProgress(0);
    durationView.setText("  ");
    playButton.setVisibility(GONE);
    bufferingIndicator.setVisibility(VISIBLE);
    // The pause image is set while the button is hidden, so the pause image is what appears when
    // the button comes back.
    playButton.setImageResource(ResourceIds.layar_btn_player_pause_x);

    mediaLoader = new MediaLoaderTask(this, activity);
    // The intent must not be null; its data URI is the only input the loader gets.
    mediaLoader.execute(intent.getData());

    // The panel is made visible directly, without the show animation or notifyShown().
    setVisibility(VISIBLE);

  }

  public void show() {
    if (getVisibility() != VISIBLE) {
      // Visibility is set before the animation starts so that the animation can be seen. Without
      // an animation, the listener is notified straight away.
      setVisibility(VISIBLE);
      if (showAnimation == null) {
        notifyShown();
      } else {
        showAnimation.setAnimationListener(new ShowAnimationListener(this));
        startAnimation(showAnimation);
      }
    }

  }

  public void pausePlayback() {
    if (mediaPlayer != null) {
      mediaPlayer.pause();
      // After pausing, the button shows the play image so the next tap can resume.
      playButton.setImageResource(ResourceIds.layar_btn_player_play_x);
    }
  }

  public void reset() {
    if (mediaLoader != null) {
        // The loader is aborted whatever its status, unlike in load().
        mediaLoader.abort();
    }

    if (mediaPlayer != null) {
      stopPlayer(mediaPlayer);
      releasePlayer(mediaPlayer);
      mediaPlayer = null;
    }
    if (mediaLoader != null) {
      Log.w("AudioView", "mediaLoader is not null - killing");
      // The owner field is cleared before the field is dropped, so the task keeps no reference to
      // this view. The warning is logged whenever any loader existed.
      mediaLoader.owner = null;
      mediaLoader = null;
    }
    hide();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    bufferingIndicator = (ProgressBar) findViewById(ViewIds.bufferingIndicator);
    // The buffering indicator starts hidden until load() shows it.
    bufferingIndicator.setVisibility(GONE);
    playButton = (ImageView) findViewById(ViewIds.btnPlay);
    playButton.setOnClickListener(new PlayButtonClickListener(this));
    closeButton = findViewById(ViewIds.btnClose);
    closeButton.setOnClickListener(new CloseButtonClickListener(this));
    timeline = (SeekBar) findViewById(ViewIds.timeline);
    timeline.setOnSeekBarChangeListener(new TimelineChangeListener(this));
    durationView = (TextView) findViewById(ViewIds.duration);

  }

  public void setStateListenerListener(PlayerStateListener stateListener) {
    this.stateListener = stateListener;
  }

}
