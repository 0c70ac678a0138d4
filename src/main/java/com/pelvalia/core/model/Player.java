/*
 * Wraps an Android MediaPlayer for one URL and mirrors its state changes into a native object held
 * by ptr, which also stores the looping flag. open creates the MediaPlayer, registers this object
 * as its prepared, info, completion and error listener, and prepares asynchronously. The callbacks
 * report opening success, stalls, resumes, end or failure to the native side. Playback start (from
 * play), completion and failure also reach the optional PlayerListener. The surface and video-size
 * listener are kept in fields and applied whenever a MediaPlayer exists, so they may be set before
 * or after open.
 */
package com.pelvalia.core.model;

import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.pelvalia.util.DeviceQuirks;

import java.io.IOException;

public class Player implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {

	private native long alloc();
	private native void destroy(long playerPtr);
	private native boolean isLooping(long playerPtr);
	private native void playerResumed(long playerPtr);
	private native void playerOpeningFailed(long playerPtr);
	private native void playerFailed(long playerPtr);
	private native void playerEnded(long playerPtr);
	private native void playerStalled(long playerPtr);
	private native void playerOpeningSucceeded(long playerPtr);
	private native void setLooping(long player_ptr, boolean isLooping);
	private native void delete(long m_ptr);

	private static final String TAG = Player.class.getSimpleName();
	private final long ptr;
	private PlayerListener playerListener;
	private final String url;
	private MediaPlayer mediaPlayer;
	private Surface surface;
	private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;

	public Player(String url) {
		this(url, false);
	}

	public Player(String url, boolean isLooping) {
		Log.d(TAG, "Creating player for: " + url);
		this.url = url;
		ptr = alloc();
		// The looping flag lives on the native side; open and onCompletion read it back from
		// there.
		setLooping(ptr, isLooping);
	}

	public boolean canSetMediaTime() {
		return true;
	}

	public void close() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public long currentMediaTime() {
		// Position in milliseconds, or -1 before open or after close.
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
	}

	@Override
	protected void finalize() {
		delete(ptr);
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// Without looping, the end is reported. With looping, it rewinds to 0 and restarts through
		// pause and play, which notifies the listener of a new start.
		if (!isLooping(ptr)) {
			playerEnded(ptr);
			if (playerListener != null) {
				playerListener.onPlaybackCompleted();
			}
		} else {
			mediaPlayer.seekTo(0);
			pause();
			play();
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int code, int error) {
		playerFailed(ptr);
		if (playerListener != null) {
			playerListener.onPlaybackFailed();
		}
		// Returning true keeps MediaPlayer from also calling onCompletion after an error.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer player, int code, int error) {
		// Only buffering start and end are claimed as handled, by returning true; other info codes
		// return false.
		switch (code) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			playerStalled(ptr);
			return true;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			playerResumed(ptr);
			return true;
		}
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer arg0) {
		playerOpeningSucceeded(ptr);
	}

	public void open() {
		// Requires Ice Cream Sandwich or later and no noMediaPlayer quirk. Otherwise opening fails
		// at once, and both the native side and the listener are told.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& !DeviceQuirks.noMediaPlayer) {
			mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnInfoListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnErrorListener(this);
				if (onVideoSizeChangedListener != null) {
					mediaPlayer
							.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
				}
				boolean isLooping = isLooping(ptr);
				mediaPlayer.setLooping(isLooping);
				mediaPlayer.setDataSource(url);
				// Preparation is asynchronous: success arrives later through onPrepared, and
				// errors through onError.
				mediaPlayer.prepareAsync();
			} catch (IOException exception) {
				Log.e(TAG, "Failed to open media player", exception);
				// An IOException here reports failure to the native side only, not to the
				// PlayerListener.
				playerOpeningFailed(ptr);
			}
			// A surface set before open is applied here.
			if (mediaPlayer != null && surface != null) {
				mediaPlayer.setSurface(surface);
			}
		} else {
			playerOpeningFailed(ptr);
			if (playerListener != null) {
				playerListener.onPlaybackFailed();
			}
		}
	}

	public void pause() {
		if (mediaPlayer != null) {
			try {
				// A MediaPlayer in the wrong state throws IllegalStateException; it is logged and
				// swallowed.
				mediaPlayer.pause();
			} catch (IllegalStateException exception) {
				Log.e(TAG, "MediaPlayer in bad state", exception);
			}
		}
	}

	public void play() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
			if (playerListener != null) {
				playerListener.onPlaybackStarted();
			}
		}
	}

	public void setMediaTime(long mss) {
		if (mediaPlayer != null) {
			// The position is cast to int, so values above 2147483647 ms wrap.
			mediaPlayer.seekTo((int) mss);
		}
	}

	public void setOnVideoSizeChangedListener(
			MediaPlayer.OnVideoSizeChangedListener listener) {
		onVideoSizeChangedListener = listener;
		if (mediaPlayer != null) {
			mediaPlayer.setOnVideoSizeChangedListener(listener);
		}
	}

	public void setPlayerListener(PlayerListener playerListener) {
		this.playerListener = playerListener;
	}

	public void setSurface(Surface surface) {
		Log.d(TAG, "setSurface()");
		this.surface = surface;
		if (mediaPlayer != null) {
			mediaPlayer.setSurface(surface);
		}
	}

	public void stop() {
	}
}
