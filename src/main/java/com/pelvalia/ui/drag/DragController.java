package com.pelvalia.ui.drag;

import android.view.View;

/**
 * Interface to initiate a drag within a view or activity.
 */
public interface DragController {
	
	/**
	 * MOVE and COPY are passed as the dragAction argument of startDrag and onDragStart; LayerSpot
	 * starts a COPY when its content is mandatory and a MOVE otherwise.
	 */
	public final static int DRAG_ACTION_MOVE =                    0;
	/**
	 * Only these two values are used in the shown code, so a new action needs matching handling
	 * wherever dragAction is checked.
	 */
	public final static int DRAG_ACTION_COPY =                    1;
	
	/**
	 * Interface to receive notifications when a drag starts or stops
	 */
	public interface DragListener {
		/**
		 * A drag has begun
		 * 
		 * @param source An object representing where the drag originated
		 * @param info The data associated with the object that is being dragged
		 * @param dragAction The drag action: either {@link DragController#DRAG_ACTION_MOVE}
		 *			         or {@link DragController#DRAG_ACTION_COPY}
		 */
		void onDragStart(View v, DragSource source, Object info, int dragAction);
		
		/**
		 * The drag has ended
		 */
		void onDragEnd();
	}

	/**
	 * Starts a drag.
	 * 
	 * @param v The view that is being dragged
	 * @param source An object representing where the drag originated
	 * @param dragInfo The data associated with the object that is being dragged
	 * @param dragAction The drag action: either {@link DragController#DRAG_ACTION_MOVE}
	 *			         or {@link DragController#DRAG_ACTION_COPY}
	 */
	void startDrag(View v, DragSource source, Object dragInfo, int dragAction);
	
	/**
	 * Add a listener for drag events.
	 * 
	 * @param listener can be null
	 */
	void setDragListener(DragListener listener);

	
	/**
	 * Remove the current ({@link setDragListener() the one you set}).
	 * 
	 * @param listener can be null
	 */
	void removeDragListener(DragListener listener);
}
