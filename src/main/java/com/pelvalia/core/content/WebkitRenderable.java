/*
 * Renders a web page as a texture. A 512x512 WebView loads the POI object's url with JavaScript
 * on, a transparent background and no scroll bars. The base class draws the view's drawing cache
 * into the texture. Touches go to the WebView once it exists. After clearResources they return
 * false.
 */
package com.pelvalia.core.content;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelvalia.data.POI;

import javax.microedition.khronos.opengles.GL10;

public class WebkitRenderable extends ViewRenderable {
    @SuppressWarnings("unused")
	private static final String TAG = WebkitRenderable.class.getSimpleName();
	
	/**
	 * 512 is already a power of two, so the base class makes a 512x512 bitmap and the crop is 512
	 * / 512 = 1.
	 */
	private static final int PIXEL_WIDTH = 512;
	private static final int PIXEL_HEIGHT = 512;
	
	private WebView webView;
	
	public WebkitRenderable(final Context context, Handler uiHandler, final POI poi) {
		super(context, uiHandler, poi, PIXEL_WIDTH, PIXEL_HEIGHT);
	}

	@Override
	protected View createView(Context context, POI poi) {
		
		// Runs inside the Runnable the base constructor posts to the UI handler, so webView is
		// null until that Runnable has run.
		webView = new WebView(context);
		webView.layout(0, 0, PIXEL_WIDTH, PIXEL_HEIGHT);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
	    webView.setHorizontalScrollBarEnabled(false);
	    webView.setVerticalScrollBarEnabled(false);
	    webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
	    webView.setBackgroundColor(0x00000000);
	    webView.setDrawingCacheEnabled(true);
	    webView.loadUrl(poi.object.url);
	    
		return webView;
	}

	@Override
	protected void updateTexture(GL10 gl) {
		super.updateTexture(gl);
	}
	
	@Override
	public boolean isTouchEnabled() {
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (webView != null) {			
			// Returns whatever the WebView reports for the event.
			return webView.onTouchEvent(event);
		}
		
		return false;
	}
	
	@Override
	public boolean isLoadingRenderable() {
		return false;
	}
	
	@Override
	public void clearResources() {
		webView = null;		
	}

	@Override
	public void resetTextures() {
	}
}
