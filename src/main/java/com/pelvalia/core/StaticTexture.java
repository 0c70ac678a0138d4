/*
 * Wraps a byte array as a Texture of type 1, returning that same array as its data and its length
 * as the size.
 */
package com.pelvalia.core;

import com.pelvalia.core.l3d.Texture;

public class StaticTexture implements Texture {
    
    private byte[] textureData;
    
    public StaticTexture(byte[] textureData) {
        this.textureData = textureData;
    }
    
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public byte[] getTextureData() {
        return textureData;
    }

    public int getSize() {
        return textureData.length;
    }

}
