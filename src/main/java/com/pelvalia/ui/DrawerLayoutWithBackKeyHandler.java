/*
 * A DrawerLayout that reports window insets to an optional SystemWindowListener before the default
 * fitting. It gives a released back key to an optional BackPressHandler first, and falls back to
 * DrawerLayout's own handling when there is no handler or the handler returns false.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class DrawerLayoutWithBackKeyHandler extends DrawerLayout {

  private BackPressHandler backPressedHandler;
  private SystemWindowListener systemWindowListener;

  public DrawerLayoutWithBackKeyHandler(Context context) {
    super(context);
  }

  public DrawerLayoutWithBackKeyHandler(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DrawerLayoutWithBackKeyHandler(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // The listener sees the insets before the superclass gets to apply them.
    if (systemWindowListener != null) systemWindowListener.onFitSystemWindows(insets);
    return super.fitSystemWindows(insets);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Only the key-up event is intercepted; the back key-down still follows the default path.
    if (keyCode == KeyEvent.KEYCODE_BACK && backPressedHandler != null && backPressedHandler.handleBackPress()) {
      return true; // handled, so skip default key processing
    }
    return super.onKeyUp(keyCode, event);
  }

  public void setOnBackPressedHandler(BackPressHandler backPressedHandler) {
    this.backPressedHandler = backPressedHandler;
  }

  public void setSystemWindowListener(SystemWindowListener systemWindowListener) {
    this.systemWindowListener = systemWindowListener;
  }


}
