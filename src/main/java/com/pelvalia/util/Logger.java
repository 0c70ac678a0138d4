package com.pelvalia.util;

public class Logger {

  private Logger() {
    /* Disallow the creation of this class, should only be used in the static manner */
  }

  /**
   * Builds the full class name, package plus simple name, for use as a log tag.
   */
  public static String generateTAG(final Class<?> className) {
    return new StringBuilder().append(className.getPackage().getName()).append(".").append(className.getSimpleName())
        .toString();
  }
}
