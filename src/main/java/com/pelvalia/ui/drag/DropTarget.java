package com.pelvalia.ui.drag;

import android.graphics.Rect;

/**
 * Interface defining an object that can receive drag and drops
 * You must connect a Dragger implementation
 * before any drags and drops can be received.
 *  
 */
public interface DropTarget {

	/**
	 * Handle an object being dropped on the DropTarget
	 * 
	 * @param source DragSource where the drag started
	 * @param x X coordinate of the drop location
	 * @param y Y coordinate of the drop location
	 * @param xOffset Horizontal offset with the object being dragged where the original
	 *          touch happened
	 * @param yOffset Vertical offset with the object being dragged where the original
	 *          touch happened
	 * @param dragInfo Data associated with the object being dragged
	 */
	void onDrop(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo);

	/**
	 * Check if a drop action can occur at, or near, the requested location.
	 * This will be called just before onDrop.
	 * 
	 * @param source DragSource where the drag started
	 * @param x X coordinate of the drop location
	 * @param y Y coordinate of the drop location
	 * @param xOffset Horizontal offset with the object being dragged where the original
	 *          touch happened
	 * @param yOffset Vertical offset with the object being dragged where the original
	 *          touch happened
	 * @param dragInfo Data associated with the object being dragged
	 * @return True if the drop will be accepted, false otherwise.
	 */
	boolean acceptDrop(DragSource source, int x, int y, int xOffset,
			int yOffset, Object dragInfo);
	
	/**
	 * Estimate the surface area where this object would land if dropped at the
	 * given location.
	 * 
	 * @param source DragSource where the drag started
	 * @param x X coordinate of the drop location
	 * @param y Y coordinate of the drop location
	 * @param xOffset Horizontal offset with the object being dragged where the
	 *            original touch happened
	 * @param yOffset Vertical offset with the object being dragged where the
	 *            original touch happened
	 * @param dragInfo Data associated with the object being dragged
	 * @param recycle Rect object to be possibly recycled.
	 * @return Estimated position of the item in this DropTarget, or null if drop
	 *         not allowed.
	 */
	Rect estimateDropLocation(DragSource source, int x, int y, int xOffset,
			int yOffset, Object dragInfo, Rect recycle);

	/**
	 * Handle an object being dragged over the DropTarget
	 * 
	 * @param source DragSource where the drag started
	 * @param x X coordinate of the drop location
	 * @param y Y coordinate of the drop location
	 * @param xOffset Horizontal offset with the object being dragged where the original
	 *          touch happened
	 * @param yOffset Vertical offset with the object being dragged where the original
	 *          touch happened
	 * @param dragInfo Data associated with the object being dragged
	 */
	void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo);

	/**
	 * Called when the object enters the area of the drop target
	 * 
	 * @param source DragSource where the drag started
	 * @param x X coordinate of the drop location
	 * @param y Y coordinate of the drop location
	 * @param xOffset Horizontal offset with the object being dragged where the original
	 *          touch happened
	 * @param yOffset Vertical offset with the object being dragged where the original
	 *          touch happened
	 * @param dragInfo Data associated with the object being dragged
	 */
	void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo);

	/**
	 * Called when the object exits the area of the drop target
	 * 
	 * @param source DragSource where the drag started
	 * @param x X coordinate of the drop location
	 * @param y Y coordinate of the drop location
	 * @param xOffset Horizontal offset with the object being dragged where the original
	 *          touch happened
	 * @param yOffset Vertical offset with the object being dragged where the original
	 *          touch happened
	 * @param dragInfo Data associated with the object being dragged
	 */
	void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo);
}
