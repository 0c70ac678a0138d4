package com.pelvalia.core.model;

/**
 * An image native code draws with.
 */
public interface Texture {
}
