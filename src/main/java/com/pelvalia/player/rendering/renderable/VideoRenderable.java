/*
 * Plays a remote video into an OpenGL texture drawn by a native renderer, and drives that
 * renderer's state and overlay buttons from MediaPlayer callbacks and touches. The constructor
 * allocates the native object, starts asynchronous preparation and hands over the play, spinner
 * and fullscreen bitmaps; every native call then takes the returned ptr handle. preRender, called
 * per frame, lazily creates the SurfaceTexture and binds it to the player, then latches the newest
 * frame and its transform. The prepared, playing, finished, visible and playerFailed flags set by
 * callbacks decide whether a touch plays, restarts or opens the full-screen activity.
 */
package com.pelvalia.player.rendering.renderable;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;

import com.pelvalia.VideoActivity;
import com.pelvalia.core.rendering.BitmapRenderable;
import com.pelvalia.core.rendering.PickResult;
import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;
import com.pelvalia.data.POI;
import com.pelvalia.player.EventBus;
import com.pelvalia.player.ResourceIds;
import com.pelvalia.player.events.VideoFullscreenEvent;
import com.pelvalia.player.events.VideoPlayEvent;
import com.pelvalia.player.rendering.RenderCallbacks;
import com.pelvalia.player.rendering.Renderable;
import com.pelvalia.player.rendering.RenderableManager;
import com.pelvalia.util.Config;

import java.io.IOException;

public class VideoRenderable implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, Renderable, RenderCallbacks {

	/**
	 * Values passed to the native setState; STATE_NON_AR is used when no player is created.
	 */
	public static final int STATE_INITIALIZING = 0;
	public static final int STATE_BUFFERING = 1;
	public static final int STATE_PLAYING = 2;
	public static final int STATE_PAUSED = 3;
	public static final int STATE_FINISHED = 4;
	public static final int STATE_FAILED = 5;
	public static final int STATE_NON_AR = 6;

	/**
	 * The only id setRenderable acts on; any other id is ignored.
	 */
	public static final int RENDERABLE_PREVIEW = 1;

	/**
	 * Millisecond timings for the fullscreen button in preRender: hidden for BUTTON_DELAY, fades
	 * in over BUTTON_FADE, holds for BUTTON_LENGTH, fades out over BUTTON_FADE, 5400 ms in total.
	 */
	private static final int BUTTON_DELAY = 2000;
	private static final int BUTTON_FADE = 200;
	private static final int BUTTON_LENGTH = 3000;

	private static final String TAG = VideoRenderable.class.getSimpleName();

	private POI poi;
	/**
	 * Native renderer handle from alloc, passed to every native call and freed only in finalize.
	 */
	private long ptr;
	private Context context;
	private SurfaceTexture texture;
	private MediaPlayer mediaPlayer;
	private float[] textureMatrix = new float[16];
	private int textureId;
	private String url;
	private boolean prepared;
	private boolean playing;
	private boolean finished;
	private boolean buffering;
	private boolean wasFullScreen;
	private boolean visible;
	/**
	 * Keeps the play event to one post per playthrough; restart clears it.
	 */
	private boolean playReported = false;
	private boolean playerFailed;
	/**
	 * Set when the video becomes visible so the next preRender restarts the button timer from that
	 * frame.
	 */
	private boolean resetFullScreenButton = false;

	/**
	 * At 0 the delta in preRender is far beyond 5400 ms, so the button stays hidden until the
	 * first timer reset.
	 */
	private long playTimer = 0;

	public VideoRenderable(Context context, POI poi, String url, GenericShaderManager shaderManager) {
		ptr = alloc(shaderManager);

		this.context = context;
		this.poi = poi;
		this.url = url;

		// MediaPlayer.setSurface, used in preRender, needs API 14; otherwise mediaPlayer stays
		// null and every touch opens the full-screen activity instead.
		if (Build.VERSION.SDK_INT >= 14 && !Config.videoDisabled) {
			setState(ptr, STATE_INITIALIZING);
			mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnInfoListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setDataSource(url);
				// Returns at once; onPrepared later sets the aspect ratio and starts playback if
				// the video is visible by then.
				mediaPlayer.prepareAsync();
			} catch (IOException e) {
				Log.e(TAG, "Failed to load video", e);
				playerFailed = true;
				setState(ptr, STATE_FAILED);
			}
		} else {
			setState(ptr, STATE_NON_AR);
		}

		BitmapRenderable playVideo = RenderableManager.createRenderable(BitmapFactory.decodeResource(context.getResources(), ResourceIds.layar_video_play), shaderManager);
		BitmapRenderable fullscreen = RenderableManager.createRenderable(BitmapFactory.decodeResource(context.getResources(), ResourceIds.layar_video_fullscreen), shaderManager);
		BitmapRenderable spinner = RenderableManager.createBitmapRenderable(BitmapFactory.decodeResource(context.getResources(), ResourceIds.layar_spinner), shaderManager, true);
		// Argument order is play button, spinner, fullscreen button, differing from the creation
		// order above.
		setOverlayRenderables(ptr, playVideo, spinner, fullscreen);
	}

	@Override
	public void destroy() {
		// Releasing also nulls mediaPlayer, so later play, pause and restart calls do nothing.
		destroy(ptr);
		if (mediaPlayer != null) {
			safeStopPlayer();
			safeReleasePlayer();
		}
	}

	@Override
	protected void finalize() {
		// The native object is deleted only here, at garbage collection; destroy does not free it.
		delete(ptr);
	}

	protected long getCurrentPosition() {
		if (mediaPlayer != null) {
			return mediaPlayer.getCurrentPosition();
		} else {
			return 0;
		}
	}

	@Override
	public boolean handleTouch(MotionEvent event, PickResult pick) {
		// Only ACTION_DOWN is consumed. No player opens fullscreen, a finished video restarts, and
		// a failed or already playing one opens fullscreen; otherwise it plays inline, so on a
		// prepared idle video the first tap plays and the second opens fullscreen.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (mediaPlayer == null) {
				switchToFullscreen();
			} else if (finished) {
				restart();
			} else {
				if (!playerFailed && !playing) {
					play();
				} else {
					switchToFullscreen();
				}
			}

			return true;
		}
		return false;
	}

	@Override
	public boolean isTouchSupported() {
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion arriving while not playing, such as after an error cleared the flag, leaves
		// finished unset.
		if (playing) {
			Log.d(TAG, "onCompletion");
			finished = true;
			playing = false;
			setState(ptr, STATE_FINISHED);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "onError: " + what + ", " + extra);
		setState(ptr, STATE_FAILED);
		playing = false;
		playerFailed = true;
		// Returning false makes MediaPlayer also call onCompletion, which the playing check there
		// then ignores.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "onInfo: " + what + ", " + extra);
		// Only buffering start and end are mapped to native states and reported as handled.
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			setState(ptr, STATE_BUFFERING);
			return true;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			setState(ptr, STATE_PLAYING);
			return true;
		}
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "onPrepared");
		// Width over height, e.g. 1280x720 gives about 1.778.
		setAspectRatio(ptr, (float) mp.getVideoWidth() / (float) mp.getVideoHeight());
		prepared = true;
		// visibilityChanged does not play before preparation, so a video that became visible
		// earlier starts here.
		if (visible) {
			play();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.d(TAG, "onVideoSizeChanged: " + width + "," + height);
		setAspectRatio(ptr, (float) width / (float) height);
	}

	protected void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
		playing = false;
	}

	protected void play() {
		if (mediaPlayer != null) {
			// The first play after switchToFullscreen reports the return from fullscreen with
			// true.
			if (wasFullScreen) {
				wasFullScreen = false;
				EventBus.getInstance().post(new VideoFullscreenEvent(poi, url, true));
			}

			setState(ptr, STATE_PLAYING);
			mediaPlayer.start();
			playing = true;
			finished = false;
			if (!playReported) {
				EventBus.getInstance().post(new VideoPlayEvent(poi, url, true));
				playReported = true;
			}
		}
	}

	protected void postRender() {

	}

	protected boolean preRender() {
		// Runs on the first frame and again after reset clears texture, creating a fresh GL
		// texture and attaching it as the player's output surface.
		if (texture == null) {
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			texture = new SurfaceTexture(textures[0]);
			textureId = textures[0];
			if (mediaPlayer != null) {
				mediaPlayer.setSurface(new Surface(texture));
			}
		}

		if (prepared) {
			long time = System.currentTimeMillis();
			// Consumed here so the fade cycle is timed from a rendered frame.
			if (resetFullScreenButton) {
				playTimer = time;
				resetFullScreenButton = false;
			}

			// fullscreen button fades in after a delay, stays visible, then fades out
			long delta = time - playTimer;
			float fade = 1;
			// Example: delta 2100 gives shown 100 and fade 0.5; delta 3000 gives fade 1; delta
			// 5300 gives shown 3300 and fade 1 - 100/200 = 0.5; from 5400 on fade is 0.
			if (delta < BUTTON_DELAY + BUTTON_LENGTH + 2 * BUTTON_FADE) {
				long shown = delta - BUTTON_DELAY;
				if (shown < BUTTON_FADE) {
					fade = (float) shown / (float) BUTTON_FADE;
				} else if (shown > BUTTON_LENGTH + BUTTON_FADE) {
					fade = 1 - (float) (shown - (BUTTON_LENGTH + BUTTON_FADE)) / (float) BUTTON_FADE;
				}
			} else {
				fade = 0;
			}

			setFullscreenButtonOpacity(ptr, fade);

			// Latches the newest decoded frame and forwards its texture transform; only done once
			// prepared.
			texture.updateTexImage();
			texture.getTransformMatrix(textureMatrix);
			setTextureMatrix(ptr, textureMatrix);
		} else if (mediaPlayer != null && !playerFailed) {
			// Until a working player is prepared, the native side keeps showing the initializing
			// state every frame.
			setState(ptr, STATE_INITIALIZING);
		}

		return true;
	}

	@Override
	public void reset() {
		// The next preRender then builds a new texture and surface.
		texture = null;
		reset(ptr);
	}

	protected void restart() {
		if (mediaPlayer != null) {
			// Clearing playReported makes the replay post a new play event.
			mediaPlayer.seekTo(0);
			playReported = false;
			play();
		}
	}

	/**
	 * Any exception is swallowed; mediaPlayer is nulled only when release returns normally.
	 */
	private void safeReleasePlayer() {
		try {
			mediaPlayer.release();
			mediaPlayer = null;
		} catch (Exception e) {
		}
	}

	private void safeStopPlayer() {
		try {
			mediaPlayer.stop();
		} catch (IllegalStateException e) {
			// ignore if already stopped in the transient state
		}
	}
	
	@Override
	public void setRenderable(int id, BitmapRenderable renderable) {
		switch (id) {
		case RENDERABLE_PREVIEW:
			setPreviewRenderable(ptr, renderable);
			break;
		}
	}

	private void switchToFullscreen() {
		if (mediaPlayer != null) {
			// With a player this marks leaving for fullscreen, and wasFullScreen makes the next
			// play report the return; without one it is reported as a non-inline play.
			EventBus.getInstance().post(new VideoFullscreenEvent(poi, url, false));
			wasFullScreen = true;
		} else {
			EventBus.getInstance().post(new VideoPlayEvent(poi, url, false));
		}

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(context, VideoActivity.class);
		intent.setData(uri);
		// Current playback position in milliseconds, 0 when there is no player.
		intent.putExtra(VideoActivity.EXTRA_POSITION, getCurrentPosition());
		context.startActivity(intent);
	}

	protected void visibilityChanged(boolean visible) {
		// Before preparation only visible is recorded for onPrepared to read; afterwards becoming
		// visible resumes unless finished and restarts the button fade.
		if (prepared) {
			if (visible) {
				if (!finished) {
					play();
					resetFullScreenButton = true;
				}
			} else {
				mediaPlayer.pause();
			}
		}
		this.visible = visible;
	}

	private native long alloc(GenericShaderManager shaderManager);
	private native void delete(long ptr);
	private native void reset(long ptr);
	private native void destroy(long ptr);

	private native void setAspectRatio(long ptr, float ratio);
	private native void setOverlayRenderables(long ptr, BitmapRenderable playButton, BitmapRenderable spinner, BitmapRenderable fullscreenButton);
	private native void setPreviewRenderable(long ptr, BitmapRenderable previewRenderable);
	private native void setFullscreenButtonOpacity(long ptr, float fade);
	private native void setState(long ptr, int state);
	private native void setTextureMatrix(long ptr, float[] matrix);

}
