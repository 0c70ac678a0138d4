/*
 * Exposes texture bytes, their size and a type code: none, static or animated.
 */
package com.pelvalia.core;

public interface Texture {
    public final static int TYPE_NONE = 0;
    public final static int TYPE_STATIC = 1;
    public final static int TYPE_ANIMATED = 2;

    public int getType();
    public byte[] getTextureData();
    public int getSize();
}
