package com.pelvalia.core;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.pelvalia.App;
import com.pelvalia.util.Logger;

/**
 * Preview element for taking picture.
 */
public class TakePicturePreview extends BasePreview{

	private static final String TAG = Logger.generateTAG(TakePicturePreview.class);

	public TakePicturePreview(Context context) {
		super(context);
	}

	public TakePicturePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TakePicturePreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void takePicture(final Camera.PictureCallback callback, final Camera.ErrorCallback errorCallback) {
		synchronized (this) {
			if (mCamera != null) {
				mCamera.autoFocus(new Camera.AutoFocusCallback() {
					
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						// Clears the tracking callbacks first so the single one-shot frame below
						// is the one that triggers the capture.
						camera.setPreviewCallback(null);
						camera.setPreviewCallbackWithBuffer(null);
						camera.setErrorCallback(errorCallback);
						camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
							
							@Override
							public void onPreviewFrame(byte[] data, Camera camera) {
								// The picture is taken from the next preview frame after
								// autofocus, whether or not focus succeeded.
								camera.takePicture(null, null, callback);
							}
						});
					}
				});
				
			}
		}
	}

	boolean isSetted;
	@Override
	protected void setupPreviewBeforeStarting() {
	    
	    // The layout is adjusted only once; after that, later calls do not run setup again.
	    if(!isSetted){
	        super.setupPreviewBeforeStarting();
	        
	        ////////////
	        // Utility variables
	        ////////////
	        
	        int pW = getPreviewWidth(); //Preview width
	        int pH = getPreviewHeight(); //Preview height
	        int sW = getSurfaceWidth(); //Surface width
	        int sH = getSurfaceHeight(); //Surface height
	        
	        // The names are swapped: pRatio holds the surface ratio and sRatio the preview ratio.
	        float pRatio = (float)sW / sH; //Surface aspect ratio
	        float sRatio = (float)pW / pH; //Preview aspect ratio
	        // The surface is shrunk along one axis to match the preview; e.g. a 800x480 surface
	        // with a 640x480 preview gives aRatio 1.25, so the width becomes 640.
	        float aRatio = pRatio / sRatio; //Aspect ratio adjustment factor
	        
	        ////////////
	        // Setting layout parameters
	        ////////////
	        
	        ViewGroup.LayoutParams paramsP = getLayoutParams();
	        
	        //Utility variables
	        WindowManager windowManager = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
	        Display display = windowManager.getDefaultDisplay();
	        final int borderSize = 10;
	        
	        final int nsW = (int) (sW / aRatio);
	        final int nsH = (int) (sH * aRatio);
	        int dW = display.getWidth(); //Display native width
	        int dH = display.getHeight(); //Display native height
	        
	        //If the aspect ratio is bigger than 1.0, keep the surface height and shrink the width
	        if(aRatio > 1.0f){
	            paramsP.width = nsW;
	            paramsP.height = sH;
	        } else {
	            paramsP.width = sW;
	            paramsP.height = nsH;
	        }
	        
	        //If the preview already covers the display, keep the current layout
	        if(paramsP.width >= dW - borderSize && paramsP.height >= dH - borderSize){
	            isSetted = true;
	            return;
	        }
	        
	        //Set the calculated layout parameters into the preview
	        setLayoutParams(paramsP);
	        isSetted = true;
	    }
	    
	}
    
    @Override
    protected Point getPreferedImageSize() {
    
        // Always asks for 640x480, whatever the camera supports.
        return new Point(640, 480);
    }
}
