/*
 * Base for video shown on a flat quad. Subclasses own the player and supply its state queries,
 * frame updates and controls, while this class chooses what to draw and how taps act. The
 * constructor starts player setup on a new thread and requests an optional preview image, which
 * arrives later through resourceReady. Each render updates the video frame and draws either the
 * preview image or the live frame. It then overlays a replay, play or buffering indicator slightly
 * in front. Visibility changes play or pause, and clearResources releases the player.
 */
package com.pelvalia.core.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.VideoActivity;
import com.pelvalia.core.animation.TransformationState;
import com.pelvalia.data.POI;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.cache.ResourceListener;

import javax.microedition.khronos.opengles.GL10;

public abstract class AbstractVideoRenderable extends Abstract2DRenderable implements ResourceListener<Bitmap> {
    private static final String TAG = AbstractVideoRenderable.class.getSimpleName();
    private BufferingRenderable bufferingRenderable;
    private ImageRenderable playButton;
    private ImageRenderable replayButton;
    private ImageRenderable stillImage;
    private boolean playerFailed;
    protected Context context;
    private String url;
    
    public AbstractVideoRenderable(Context context, final POI.POIObject object) {
        super(1f);
        this.context = context;
        url = object.url;

        setTextureCrop(1, 1);
        bufferingRenderable = new BufferingRenderable(context);
        //Init the button
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_play);
        playButton = new ImageRenderable(bm);
        //Load the rewind button
        Bitmap bm2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_rewind);
        replayButton = new ImageRenderable(bm2);
        
        if (object.previewImage != null) {
            // The bitmap comes back through resourceReady or resourceLoadFailed on this object,
            // and until then stillImage stays null and nothing stands in for the video.
            App.getInstance().getResourceManager().getBitmapResource(object.previewImage, this, ImageManager.ImageModificator.NONE);
        }
        
        //Initialize the player on a separate thread
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                playerFailed = !initializePlayer(object.url);
                
                if (!playerFailed && visible) {
                    play();
                }
            }
        });
        thread.start();
    }
    
    @Override
    public void render(GL10 gl, TransformationState transformationState, float opacity,
            float brightness, boolean focused, int variant) {
        TransformationState pointedTransformation;
        try {
            //Make sure the toggle button is in front of the video
            pointedTransformation = (TransformationState) transformationState.clone();
            pointedTransformation.translate(0, 0, 0.005f);
        } catch (CloneNotSupportedException e) {
            return;
        }
        
        // Called every frame before the state checks, even when the still image is shown instead
        // of the video.
        updateVideoFrame(gl);

        // Before the player is ready and after playback ends, the preview image takes the video's
        // place.
        if (!isReady() || isFinished()) {
            if (stillImage != null) {
                //Still image
                stillImage.render(gl, transformationState, opacity, brightness, focused, variant);
            }
        }
        else {
            //Render video frame
            super.render(gl, transformationState, opacity, brightness, focused, variant);
        }
        
        //Draw the toggle button
        if (isFinished() && replayButton != null) {
            replayButton.render(gl, pointedTransformation, opacity, brightness, focused, variant);
        }
        else if (playerFailed || (!isPlaying() && isReady())) {
            playButton.render(gl, pointedTransformation, opacity, brightness, focused, variant);
        }
        else if (isBuffering()) {
            bufferingRenderable.render(gl, pointedTransformation, opacity, brightness, focused, variant);
        }
    }

    protected abstract void updateVideoFrame(GL10 gl);
    
    @Override
    protected void initTexture(GL10 gl) {}
    
    protected abstract void releasePlayer();

    protected abstract boolean initializePlayer(final String url);

    protected abstract void play();
    
    protected abstract void pause();

    protected abstract boolean isBuffering();

    protected abstract boolean isReady();
    
    protected abstract boolean isPlaying();

    protected abstract boolean isFinished();
    
    protected abstract void restart();

    @Override
    public boolean isTouchEnabled() {
        return true;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // A press restarts a finished video, or starts a working player that is not playing. A
        // playing video or a failed player opens VideoActivity at the current position instead,
        // and every press is reported as handled.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isFinished()) {
                restart();
            }
            else if (!playerFailed && !isPlaying()) {
                play();
            }
            else {
                //Open fullscreen
                Uri videoUri = Uri.parse(url);
                Intent videoActivity = new Intent(context, VideoActivity.class);
                videoActivity.setData(videoUri);
                videoActivity.putExtra("startTime", getCurrentPosition());
                context.startActivity(videoActivity);
            }
            handled = true;
        } else {
            handled = super.onTouchEvent(event);
        }
        return handled;
    }
    
    protected abstract long getCurrentPosition();

    @Override
    public void setVisibile(boolean visibile) {
        super.setVisibile(visibile);
        // Showing resumes playback unless the video has finished, and hiding always pauses.
        if (visibile) {
            //Make sure the video has not finished
            if (!isFinished()) {
                play();
            }
        }
        else {
            pause();
        }
    }

    @Override
    public boolean isLoadingRenderable() {
        return false;
    }

    @Override
    public void resourceLoadFailed(String url) {
        Log.e(TAG, "Still Image loading failed");
    }

    @Override
    public void resourceReady(String url, Bitmap data) {
        // Each arriving bitmap replaces the still image, and url is not checked.
        stillImage = new ImageRenderable(data);
    }
    
    @Override
    public void clearResources() {
        // Only the player is released; the button and still-image renderables are kept.
        releasePlayer();
    }
}
