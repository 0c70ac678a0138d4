/*
 * Wraps a native handle as a Renderable that ignores touch. reset forwards to native code, and
 * destroy frees the handle once and zeroes it, so finalize can call it again without a second
 * free.
 */
package com.pelvalia.core.rendering;

import android.view.MotionEvent;

public class AbstractRenderable implements Renderable {

	private long ptr;
	
	private AbstractRenderable(long ptr){
		this.ptr = ptr;
	}
	
	public boolean isTouchSupported() {
		return false;
	}
	
	public void reset(){
		reset(ptr);
	}
	
	public void destroy(){
		if (ptr != 0){
			delete(ptr);
			ptr = 0;
		}
	}
	
	protected void finalize(){
		destroy();
	}
	
	public boolean handleTouch(MotionEvent ev, PickResult pickResult){
		return false;
	}
	
	private native void delete(long ptr);
	private native void reset(long ptr);
}
