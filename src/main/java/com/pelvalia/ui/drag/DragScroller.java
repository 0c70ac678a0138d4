package com.pelvalia.ui.drag;

/**
 * An interface the application needs to implement in order
 * for Drag&Drop to scroll the appropriate DragSource
 *  
 */
public interface DragScroller {
	
	/**
	 * Scroll the involved DragSource to the left.
	 */
	void scrollLeft();

	/**
	 * Scroll the involved DragSource to the right.
	 */
	void scrollRight();

}
