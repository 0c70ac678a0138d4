/*
 * Shows a video from a URL as a native renderable textured by a VideoTexture, and answers taps by
 * starting inline playback or opening the video full screen. The constructor builds a Player and a
 * VideoTexture that shares it, plus optional play and spinner renderables, and then allocates the
 * native object. Player callbacks keep the playing, paused and finished flags that handleTouch
 * reads, and post start and resume events to the EventBus. A tap on a video that is neither
 * playing nor paused starts it if it is playable. Otherwise, when full screen is enabled and the
 * video has no split alpha, the tap posts an event and launches VideoActivity at the current media
 * time.
 */
package com.pelvalia.core.rendering.opengl.renderables;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;

import com.pelvalia.VideoActivity;
import com.pelvalia.core.model.Player;
import com.pelvalia.core.model.PlayerListener;
import com.pelvalia.core.rendering.PickResult;
import com.pelvalia.core.rendering.Renderable;
import com.pelvalia.core.rendering.opengl.VideoTexture;
import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;
import com.pelvalia.data.POI;
import com.pelvalia.player.EventBus;
import com.pelvalia.player.ResourceIds;
import com.pelvalia.player.events.ResumeEvent;
import com.pelvalia.player.events.StartEvent;
import com.pelvalia.player.rendering.ImageTexture;
import com.pelvalia.player.rendering.IconCallback;
import com.pelvalia.player.rendering.PlaybackListener;
import com.pelvalia.player.rendering.RenderableManager;

public class VideoRenderable implements PlayerListener,
        PlaybackListener, IconCallback {

    private final long ptr;
    private Player player;
    private static final String TAG = VideoRenderable.class.getSimpleName();
    private boolean firstStart = true;
    private boolean playable = true;
    private boolean fullscreenEnabled = true;
    private POI poi;
    private String videoUrl;
    private boolean paused;
    private boolean playing;
    private boolean finished;
    private VideoTexture videoTexture;
    private boolean resumeAfterFullscreen;
    private float touchDownX;
    private float touchDownY;
    private boolean multiTouch = false;
    private Context context;

    public VideoRenderable(Context context, POI poi, String videoUrl,
            RenderableManager renderableManager, GenericShaderManager gShaderManager) {
        player = new Player(videoUrl, poi.media.buffered);
        player.setPlayerListener(this);
        videoTexture = new VideoTexture(player, true);

        playable = poi.media.interactive;
        fullscreenEnabled = poi.media.fullscreen;

        Renderable throbberRenderable = null;
        Renderable spinnerRenderable = null;
        Renderable playRenderable = null;
        Bitmap playB = BitmapFactory.decodeResource(
                context.getResources(), ResourceIds.layar_video_play);
        if (playable) {
            playRenderable = RenderableManager.createImageRenderable(new ImageTexture(playB),
                    gShaderManager);
        }

        if (poi.media.showSpinner) {
            throbberRenderable = renderableManager.createSpinnerRenderable();
            spinnerRenderable = renderableManager.createSpinnerRenderable();
        }

        // The same play renderable fills both the play and pause slots, and poi.media.showSpinner
        // decides both the throbber and the spinner.
        ptr = alloc(player, videoTexture, gShaderManager, playRenderable,
                playRenderable, throbberRenderable,
                spinnerRenderable, poi.media.loop);

        // These are kept for switchToFullscreen2, which needs them to post events and start the
        // activity.
        this.context = context;
        this.poi = poi;
        this.videoUrl = videoUrl;
    }

    @Override
    public void onIconLoaded(int position, Renderable renderable) {
        // Only the icon at position 1 becomes the native preview; icons at other positions are
        // ignored.
        if (position == 1) {
            setPreviewRenderable(ptr, renderable);
        }
    }

    @Override
    public void onPlaybackStarted() {
        finished = false;
        playing = true;
        // firstStart ensures a StartEvent with true is posted on the first playback start only.
        if (firstStart) {
            EventBus.getInstance().post(new StartEvent(poi, videoUrl, true));
            firstStart = false;
        }
        // The flag is set when full screen opens during playback, so the next inline start posts
        // the matching ResumeEvent with true and clears it.
        if (resumeAfterFullscreen) {
            EventBus.getInstance().post(new ResumeEvent(poi, videoUrl, true));
            resumeAfterFullscreen = false;
        }
    }

    @Override
    public void onPlaybackPaused() {
        playing = false;
        // onPlaybackStarted never clears paused, so once it is set, every later uncancelled tap
        // takes the full-screen branch.
        paused = true;
    }

    @Override
    public void onPlaybackFinished() {
        playing = false;
        // If the video finishes without ever pausing, both playing and paused are false, so the
        // next tap starts playback again instead of going full screen.
        finished = true;
    }

    @Override
    public void destroy() {
        player.close();
        // The renderable's own native handle is deleted only in finalize, not here.
        videoTexture.destroy();
    }

    @Override
    protected void finalize() {
        delete(ptr);
    }

    @Override
    public boolean handleTouch(MotionEvent ev, PickResult pickResult) {
        Log.d(TAG, "handleTouch");
        int action = ev.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;

        // A second pointer cancels the gesture until the next ACTION_DOWN, so the release does
        // nothing.
        if (ev.getPointerCount() > 1) {
            multiTouch = true;
            Log.d(TAG, "multiple fingers");

        } else {
            switch (actionCode) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = ev.getX();
                    touchDownY = ev.getY();
                    multiTouch = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Example: a press at (50,50) followed by a move to (50,71) gives dy 21 > 20,
                    // which turns the gesture into a drag rather than a tap.
                    if (!multiTouch && (Math.abs(ev.getX() - touchDownX) > 20
                            || Math.abs(ev.getY() - touchDownY) > 20)) {
                        multiTouch = true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (!multiTouch) {
                        Log.d(TAG, "Action UP");

                        // Example: before the first start both flags are false, so a tap calls
                        // videoTexture.play(); once the video is playing, the same tap goes to
                        // full screen.
                        if (!paused && !playing) {
                            if (playable) {
                                videoTexture.play();
                            }
                        } else if (fullscreenEnabled){
                            switchToFullscreen2();
                        }
                        // Any uncancelled release is reported as handled, even when neither branch
                        // acted, such as a stopped video that is not playable.
                        return true;
                    }
                    break;
            }

        }
        return false;
    }

    @Override
    public boolean isTouchSupported() {
        // Touch is wanted whenever either tap action could apply.
        return playable || fullscreenEnabled;
    }

    @Override
    public void reset() {
        // Only the texture is reset; the playback flags keep their values.
        videoTexture.reset();
    }

    public void setSplitAlpha(boolean splitAlpha) {
        videoTexture.setSplitAlpha(splitAlpha);
    }

    /**
     * Reached only from an uncancelled release on a video that is playing or paused, with full
     * screen enabled.
     */
    private void switchToFullscreen2(){

        Log.d(TAG, "switchToFullscreen()");

        // start video activity unless the video uses split alpha
        if (!videoTexture.hasSplitAlpha()) {
            // During playback the ResumeEvent goes out with false and resumeAfterFullscreen is
            // set. From a paused state a StartEvent with false is posted instead.
            if (playing){
                EventBus.getInstance().post(new ResumeEvent(poi, videoUrl, false)) ;
                resumeAfterFullscreen = true;
            }else {
                EventBus.getInstance().post(new StartEvent(poi, videoUrl, false));
            }

            Uri videoUri = Uri.parse(videoUrl);
            Intent intent = new Intent(context, VideoActivity.class);
            intent.setData(videoUri);
            intent.putExtra(VideoActivity.EXTRA_MEDIA_TIME, player.currentMediaTime());

            context.startActivity(intent);
        }
    }

    /**
     * Any renderable argument may be null when the media is not interactive or hides the spinner.
     */
    private native long alloc(Player player, VideoTexture videoTexture,
            GenericShaderManager gShaderManager, Renderable playRenderable,
            Renderable pauseRenderable, Renderable throbberRenderable,
            Renderable spinnerRenderable, boolean showsOverlay);

    private native void delete(long ptr);

    private native void setPreviewRenderable(long ptr, Renderable renderable);
}
