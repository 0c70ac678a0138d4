package com.pelvalia.ui;

import android.graphics.Rect;

/**
 * Told of the insets of the system windows (status and navigation bars) a view is fitted to.
 */
public interface SystemWindowListener {

  /**
   * Each side's inset is in the matching field of the Rect: left, top, right, bottom.
   */
  void onFitSystemWindows(Rect insets);
}
