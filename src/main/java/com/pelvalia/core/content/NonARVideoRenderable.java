/*
 * Shows a video placeholder that opens a video screen when touched. The constructor decodes the
 * play-button image right away. If the object has a preview image, the constructor also asks the
 * resource manager for it, with this object as the listener. resourceReady then sets stillImage.
 * Until that happens, render, resetTextures and intersect see a null still image and work with the
 * play button alone. A touch-down starts VideoActivity with the object's url as the intent data.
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

public class NonARVideoRenderable implements ContentRenderable, ResourceListener<Bitmap>
{

	private static final String TAG = NonARVideoRenderable.class.getSimpleName();
	
	private ImageRenderable stillImage;
	private ImageRenderable playButton;
	private boolean playing;
	private Context context;
	private String url;
	
	public NonARVideoRenderable(Context context, POI.POIObject object) {
		this.context = context;
		url = object.url;
		
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_play);
		playButton = new ImageRenderable(bitmap);
		
		if(object.previewImage != null)
		{
			// The result comes back through resourceReady or resourceLoadFailed on this object,
			// and stillImage stays null until then.
			App.getInstance().getResourceManager().getBitmapResource(object.previewImage, this, ImageManager.ImageModificator.NONE);
		}
	}

	@Override
	public boolean isLoadingRenderable() {
		return false;
	}

	@Override
	public void setVisibile(boolean visible) {
	}

	@Override
	public float getContentSize() {
		return 1;
	}

	@Override
	public int getScaleMode() {
		return 1;
	}

	@Override
	public void render(GL10 gl, TransformationState transformationState, float opacity, float radialFalloffFactor, boolean uprightInGeo, int viewport){
		
		TransformationState playButtonTransformationState;
		
		try {
			// The play button gets a clone, so moving it does not shift the caller's state that
			// the still image is drawn with. If cloning is not supported, the whole frame is
			// skipped.
			playButtonTransformationState = (TransformationState) transformationState.clone();
		} catch (CloneNotSupportedException e) {
			return;
		}
		
		// Moving the button 0.005 along z keeps its quad out of the still image's plane.
		playButtonTransformationState.translate(0, 0, 0.005f);
		
		if(stillImage != null)
		{
			stillImage.render(gl, transformationState, opacity, radialFalloffFactor, uprightInGeo, viewport);
		}
		
		playButton.render(gl, playButtonTransformationState, opacity, radialFalloffFactor, uprightInGeo, viewport);
	}

	@Override
	public void resetTextures() {
		if(stillImage != null)
		{
			stillImage.resetTextures();
		}
		playButton.resetTextures();
	}

	@Override
	public boolean isTouchEnabled() {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean returnValue = false;
		
		switch(event.getAction())
		{
			// Only ACTION_DOWN is handled. Every other action falls through and returns false.
			case MotionEvent.ACTION_DOWN:
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(context, VideoActivity.class);
				intent.setData(uri);
				context.startActivity(intent);
				returnValue = true;
				break;						
		}
	
		return returnValue;
	}

	@Override
	public boolean isUprightInGeo() {
		return false;
	}

	@Override
	public boolean isBillboard() {
		return false;
	}
	
	@Override
	public void resourceLoadFailed(String url) {
		// A failed load is only logged. stillImage stays null, so only the play button is ever
		// drawn and hit-tested.
		Log.e(TAG, "Still Image loading failed");
	}

	@Override
	public void resourceReady(String url, Bitmap bitmap) {
		stillImage = new ImageRenderable(bitmap);
	}

	@Override
	public float intersect(float[] origin, float[] target,
			TransformationState transformationState) {
		
		// Hit testing uses the still image once it has loaded, and the play button before that.
		if(stillImage != null)
		{
			return stillImage.intersect(origin, target, transformationState);
		} else {
			return playButton.intersect(origin, target, transformationState);
		}
		
	}

	@Override
	public void clearResources() {
	}
}
