package com.fenbetia;

/**
 * Unchecked exception carrying a detail message and an optional cause.
 */
public class SdkRuntimeException extends RuntimeException {
  public SdkRuntimeException(String message) {
    super(message);
  }

  public SdkRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
