package com.pelvalia.core.l3d;

public interface Texture {
	/**
	 * These type codes are stored in Layar3D files; the loader treats other values as no texture.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_STATIC = 1;
	public static final int TYPE_ANIMATED = 2;
	
	public abstract int getType();
	
	/**
	 * 
	 * @return byte data of static texture or first frame of animated texture
	 */
	public abstract byte[] getTextureData();
}
