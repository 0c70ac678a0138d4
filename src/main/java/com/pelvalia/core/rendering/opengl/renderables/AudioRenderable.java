/*
 * Plays audio from a URL as a native renderable object and toggles playback with a tap. The
 * constructor builds a Player from the POI's media settings and passes it to native allocation.
 * For interactive media it also passes play, pause and spinner renderables. handleTouch tracks a
 * single-finger gesture: a press records the start point, and a second finger or movement beyond
 * 20 pixels cancels it. A release that was not cancelled toggles native playback between play and
 * pause. The playback callbacks and reset do nothing.
 */
package com.pelvalia.core.rendering.opengl.renderables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.MotionEvent;

import com.pelvalia.core.model.Player;
import com.pelvalia.core.model.PlayerListener;
import com.pelvalia.core.rendering.PickResult;
import com.pelvalia.core.rendering.Renderable;
import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;
import com.pelvalia.data.POI;
import com.pelvalia.player.ResourceIds;
import com.pelvalia.player.rendering.ImageTexture;
import com.pelvalia.player.rendering.PlaybackListener;
import com.pelvalia.player.rendering.RenderableManager;

public class AudioRenderable implements PlayerListener, PlaybackListener {

	private final long ptr;
	private Player player;
	private boolean touchSupported = true;
	private boolean showsOverlay = true;
	private static final String TAG = AudioRenderable.class.getSimpleName();
	private float touchDownY;
	private float touchDownX;
	private boolean multiTouch = false;
	
	public AudioRenderable (Context context, POI poi, String url, RenderableManager renderableManager, GenericShaderManager gShaderManager){
		player = new Player(url, poi.media.buffered);
		player.setPlayerListener(this);
		
		touchSupported = poi.media.interactive;
		showsOverlay = poi.media.fullscreen;
		
		Renderable playRenderable = null;
		Renderable pauseRenderable = null;
		Renderable spinnerRenderable = null;
		
		// For non-interactive media all three renderables stay null and reach native code as null.
		if (poi.media.interactive) {
			Bitmap playB = BitmapFactory.decodeResource(
			        context.getResources(), ResourceIds.layar_audio_play);

			Bitmap pauseB = BitmapFactory.decodeResource(
			        context.getResources(), ResourceIds.layar_audio_pause);

			playRenderable = RenderableManager.createImageRenderable(new ImageTexture(playB), gShaderManager);
			pauseRenderable = RenderableManager.createImageRenderable(new ImageTexture(pauseB), gShaderManager);

			spinnerRenderable = renderableManager.createSpinnerRenderable();
			
		}
		
		ptr = alloc(player, gShaderManager, playRenderable, pauseRenderable,
		        spinnerRenderable, true, poi.media.loop);

	}
	
	@Override
	public void onPlaybackStarted() {
		
	}

	@Override
	public void onPlaybackPaused() {
		
	}

	@Override
	public void onPlaybackFinished() {
		
	}

	@Override
	public boolean isTouchSupported() {
		return touchSupported;
	}

	@Override
	public boolean handleTouch(MotionEvent ev, PickResult pickResult) {
		Log.d(TAG, "handleTouch");
		int action = ev.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		
		// Any event with more than one pointer marks the gesture cancelled, so the next release
		// does not toggle playback; only a new ACTION_DOWN clears this.
		if (ev.getPointerCount() > 1){
			multiTouch = true;
			Log.d(TAG, "multiple fingers");
			
		}else {
			switch(actionCode){
			case MotionEvent.ACTION_DOWN:
				touchDownX = ev.getX();
				touchDownY = ev.getY();
				multiTouch = false;
				break;
			
			case MotionEvent.ACTION_MOVE:
				// Example: a press at (100,100) followed by a move to (121,100) gives dx 21 > 20
				// and cancels the tap, while a move to (115,115) keeps it.
				if (! multiTouch && (Math.abs(ev.getX() - touchDownX) > 20 ||Math.abs(ev.getY() - touchDownY)>20)){
					multiTouch = true;
				}
				break;	
				
			case MotionEvent.ACTION_UP:
				if (! multiTouch) {
					Log.d(TAG, "Action UP");
					// Playback state is read from native code rather than from any Java field.
					if (isPlaying(ptr)){
						pause(ptr);
					}else {
						play(ptr);
					}
				}
				
				break;
			}
			
			
		}
		
		// Returns false in every case, including after a toggle.
		return false;
	}

	@Override
	public void reset() {
	}
	
	@Override
	public void destroy() {
		// Only the player is closed here.
		player.close();
	}
	
	private native long alloc(Player player, GenericShaderManager gShaderManager, Renderable playRenderable, Renderable pauseRenderable, Renderable spinnerRenderable, boolean showsOverlay, boolean loop);
	private native boolean isPlaying(long ptr);
	private native void play(long ptr);
	private native void pause(long ptr);
	
	
}
