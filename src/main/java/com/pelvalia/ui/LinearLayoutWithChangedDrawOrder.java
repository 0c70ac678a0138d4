/*
 * The constructors read up to five child view IDs from styleable indices 0 through 4 into a map
 * from ID to slot number. getChildDrawingOrder then returns the mapped slot for any child whose ID
 * is in the map, and the default index for any other child.
 */
package com.pelvalia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvalia.AttrStyleables;

import java.util.HashMap;
import java.util.Map;

/**
 * A LinearLayout that allows changing the draw order of its children through XML attributes.
 */
public class LinearLayoutWithChangedDrawOrder extends LinearLayout {

  @SuppressLint("UseSparseArrays")
  private Map<Integer, Integer> resourceOrderMap = new HashMap<Integer, Integer>();

  public LinearLayoutWithChangedDrawOrder(Context context) {
    super(context);
    // No attributes are read here, so the map stays empty and the drawing order is the default
    // one.
    initFromAttributes(context, null);
  }

  public LinearLayoutWithChangedDrawOrder(Context context, AttributeSet attrs) {
    super(context, attrs);
    initFromAttributes(context, attrs);
  }

  @SuppressLint("NewApi")
  public LinearLayoutWithChangedDrawOrder(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initFromAttributes(context, attrs);
  }

  private void initFromAttributes(Context context, AttributeSet attrs) {
    // This must be enabled for the framework to call getChildDrawingOrder at all.
    setChildrenDrawingOrderEnabled(true);
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs,
          AttrStyleables.LinearLayoutWithChangedDrawOrder);
      // A result of -1 means the attribute is absent, and that index is skipped. For example, if
      // index 0 names view X and index 1 names view Y, X maps to 0 and Y maps to 1. If one ID is
      // given twice, the later index wins because put overwrites.
      int resourceId = a.getResourceId(0, -1);

      if (resourceId != -1) {
        resourceOrderMap.put(resourceId, 0);
      }

      resourceId = a.getResourceId(1, -1);
      if (resourceId != -1) {
        resourceOrderMap.put(resourceId, 1);
      }

      resourceId = a.getResourceId(2, -1);
      if (resourceId != -1) {
        resourceOrderMap.put(resourceId, 2);
      }

      resourceId = a.getResourceId(3, -1);
      if (resourceId != -1) {
        resourceOrderMap.put(resourceId, 3);
      }

      resourceId = a.getResourceId(4, -1);
      if (resourceId != -1) {
        resourceOrderMap.put(resourceId, 4);
      }

      // The TypedArray is recycled only after all five indices have been read.
      a.recycle();
    }
  }

  @Override
  protected int getChildDrawingOrder(int childCount, int i) {
    // i is the drawing step, and the return value is the index of the child drawn at that step.
    // For example, if the child at index 2 has an ID mapped to 0, step 2 draws the child at index
    // 0.
    View child = getChildAt(i);
    Integer orderId = resourceOrderMap.get(child.getId());

    if (orderId == null) {
      return super.getChildDrawingOrder(childCount, i); // return default ordering for this element
    }

    return orderId;
  }

}
