package com.pelvalia.util;

import android.webkit.WebView;

import java.lang.reflect.Method;

public class WebViewUtils {
	/**
	 * Use reflection to call <code>WebView.onPause()</code> where the platform
	 * provides it.
	 */
	public static void callOnPause(WebView webView) {
		try {
	 	 	// Looked up by reflection, so the class still runs on platforms where WebView has no
	 	 	// onPause().
	 	 	Method method = WebView.class.getMethod("onPause");
	 	 	method.invoke(webView);
		} catch (Exception e) {
			// method not available on this platform
		}
	}
}
