/*
 * Turns a touch that goes down on a row into a drag while dragging is enabled:
 * onInterceptTouchEvent claims the gesture, and onTouchEvent follows it row by row and ends it on
 * up or cancel. A valid mStartPosition is the one sign that a drag is running; both handlers read
 * it, and the end of a drag resets it. Touches on the visible child views listed by getUndraggable
 * are left to the rows.
 */
package com.pelvalia.ui.drag;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to another place while dragging is enabled: the drag
 * listener is told each move of the row, the drop listener where it was let go.
 */
public class DragListView extends ListView {

    public interface DragListener {
        void drag(int from, int to);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    private DragListener mDragListener;
    private DropListener mDropListener;
    private boolean mDragEnabled;
    private int mStartPosition = INVALID_POSITION;
    private int mDragPosition = INVALID_POSITION;

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    /** Ids of the rows' child views that keep their own touches and start no drag. */
    protected int[] getUndraggable() {
        return new int[0];
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mDragEnabled && event.getAction() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            // Empty space or a divider gives INVALID_POSITION and starts no drag.
            if (position != INVALID_POSITION && !onUndraggable(position, event)) {
                mStartPosition = position;
                mDragPosition = position;
                if (mDragListener != null) {
                    mDragListener.drag(position, position);
                }
                // Claiming the down makes the rest of the gesture arrive in onTouchEvent instead
                // of the row's children.
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mStartPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_MOVE:
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            // A move within the same row or over a gap reports nothing; dragging from row 2 to row
            // 4 reports drag(2, 3), then drag(3, 4).
            if (position != INVALID_POSITION && position != mDragPosition) {
                if (mDragListener != null) {
                    mDragListener.drag(mDragPosition, position);
                }
                mDragPosition = position;
            }
            break;
        case MotionEvent.ACTION_UP:
        // A cancelled gesture is dropped where it last was, just as a release is.
        case MotionEvent.ACTION_CANCEL:
            if (mDropListener != null) {
                mDropListener.drop(mStartPosition, mDragPosition);
            }
            mStartPosition = INVALID_POSITION;
            mDragPosition = INVALID_POSITION;
            break;
        }
        // All of a drag's events are consumed, so the list does not scroll meanwhile.
        return true;
    }

    private boolean onUndraggable(int position, MotionEvent event) {
        // Child indices count from the first visible row, so position 12 with row 10 at the top is
        // child 2.
        View row = getChildAt(position - getFirstVisiblePosition());
        Rect hit = new Rect();
        for (int id : getUndraggable()) {
            View child = row != null ? row.findViewById(id) : null;
            if (child != null && child.getVisibility() == VISIBLE) {
                child.getHitRect(hit);
                // The hit rectangle is in the child's parent's coordinates; adding each ancestor's
                // offset and then the row's brings it into the list's, where the event's x and y
                // lie. A child at (10, 5) in a layout at (20, 0) in a row at top 100 ends at (30,
                // 105).
                offsetToRow(child, row, hit);
                hit.offset(row.getLeft(), row.getTop());
                if (hit.contains((int) event.getX(), (int) event.getY())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Moves a child's rectangle from its parent's coordinates into the row's. */
    private static void offsetToRow(View child, View row, Rect rect) {
        for (View parent = (View) child.getParent(); parent != row && parent instanceof ViewGroup;
                parent = (View) parent.getParent()) {
            rect.offset(parent.getLeft(), parent.getTop());
        }
    }
}
