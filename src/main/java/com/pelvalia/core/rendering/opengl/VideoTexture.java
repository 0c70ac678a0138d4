/*
 * Feeds video frames from a Player into a native texture object through an Android SurfaceTexture.
 * The constructor registers for video size changes and allocates the native handle. initialize
 * must receive a GL texture id before update does anything, because update skips while no
 * SurfaceTexture exists. Each update latches the newest frame, combines its transform with a
 * vertical flip and sends the result to native code. Size changes and the split-alpha flag are
 * also pushed to native code. Devices flagged by DeviceQuirks.videoTextureUnsupported never get a
 * SurfaceTexture.
 */
package com.pelvalia.core.rendering.opengl;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.Matrix;
import android.os.Build;
import android.view.Surface;

import com.pelvalia.core.model.Player;
import com.pelvalia.core.model.Texture;
import com.pelvalia.util.DeviceQuirks;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class VideoTexture implements MediaPlayer.OnVideoSizeChangedListener, Texture {
    private static final String TAG = VideoTexture.class.getSimpleName();
    private Player player;
    private SurfaceTexture surfaceTexture;
    private final long ptr;
    private boolean playing;
    private boolean finished;
    private boolean prepared;
    private boolean failed;

    private boolean visible = false;
    private float[] flipMatrix = new float[16];
    private float[] transformMatrix = new float[16];
    private float[] textureMatrix = new float[16];
    private boolean splitAlpha;

    public VideoTexture(String url, boolean isBuffered, boolean useHighQuality) {
        this(new Player(url, isBuffered), useHighQuality);
    }

    public VideoTexture(Player player, boolean useHighQuality) {
        this.player = player;
        this.player.setOnVideoSizeChangedListener(this);
        this.ptr = alloc(player, useHighQuality);

        // Builds a vertical flip in texture space: a y translation of 1 and then a y scale of -1
        // map y to 1 - y, so 0 becomes 1 and 1 becomes 0.
        Matrix.setIdentityM(flipMatrix, 0);
        Matrix.translateM(flipMatrix, 0, 0, 1, 0);
        Matrix.scaleM(flipMatrix, 0, 1, -1, 1);
    }

    public void destroy() {
        // Closes the player and tears down native state, but the handle itself is deleted only in
        // finalize.
        player.close();
        destroy(ptr);
    }

    @Override
    protected void finalize() {
        delete(ptr);
    }

    public boolean hasSplitAlpha() {
        return splitAlpha;
    }

    protected void initialize(int textureId) {
        if (!DeviceQuirks.videoTextureUnsupported) {
            // The SurfaceTexture is bound to the given GL texture, and the player draws into it
            // through a Surface that wraps it.
            surfaceTexture = new SurfaceTexture(textureId);
            player.setSurface(new Surface(surfaceTexture));
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Example: a 1280x720 frame with split alpha reaches native code as 640x720.
        if (splitAlpha) {
            setSize(ptr, width / 2, height); // width is halved if we use split alpha
        } else {
            setSize(ptr, width, height);
        }
    }

    public void play() {
        play(ptr);
    }

    public void reset() {
        // Clearing the SurfaceTexture turns update into a no-op until initialize runs again.
        surfaceTexture = null;
        reset(ptr);
    }

    public void setSplitAlpha(boolean splitAlpha) {
        this.splitAlpha = splitAlpha;
        setSplitAlpha(ptr, splitAlpha);
    }

    protected void update() {
        if (!DeviceQuirks.videoTextureUnsupported) {
            if (surfaceTexture != null) {
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(transformMatrix);
                // multiplyMM yields transform times flip, so a texture coordinate is flipped first
                // and then given the frame's own transform.
                Matrix.multiplyMM(textureMatrix, 0, transformMatrix, 0, flipMatrix, 0);
                setTextureMatrix(ptr, textureMatrix);
            }
        }
    }

    private native long alloc(Player player, boolean useHighQuality);

    private native void delete(long ptr);

    private native void destroy(long ptr);

    private native void play(long ptr);

    private native void reset(long ptr);

    private native void setSize(long ptr, int width, int height);

    private native void setSplitAlpha(long ptr, boolean splitAlpha);

    private native void setTextureMatrix(long ptr, float[] matrix);
}
