package com.pelvalia.ui.drag;

import android.view.View;

/**
 * Interface defining an object that can originate a drag.
 * You must connect a Dragger implementation
 * before any drags can be made.
 *  
 */
public interface DragSource {
	/**
	 * Set the dragger implementation to use for dragging
	 */
	void setDragger(DragController dragger);
	
	/**
	 * Called when a drag has been completed.
	 * 
	 * @param target The View that the dragged object was dropped on
	 * @param success Whether the drop was successful
	 */
	void onDropCompleted(View target, boolean success);
}
