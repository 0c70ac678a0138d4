package com.pelvalia.ui;

/**
 * Takes the back key before the view's own handling.
 */
public interface BackPressHandler {

  /**
   * @return true when the back press was handled
   */
  boolean handleBackPress();
}
