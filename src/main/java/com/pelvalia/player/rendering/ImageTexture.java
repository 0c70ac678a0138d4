/*
 * Wraps a native texture handle made from either a bitmap or a file path, with options for mipmaps
 * and for uploading on every render pass; the one-argument constructors turn both off.
 */
package com.pelvalia.player.rendering;

import android.graphics.Bitmap;

import com.pelvalia.core.model.Texture;

public class ImageTexture implements Texture {
	final private long ptr;

	public ImageTexture(Bitmap bitmap) {
		this(bitmap, false, false);
	}

	public ImageTexture(Bitmap bitmap, boolean supportMipmaps, boolean uploadEveryRenderpass) {
		ptr = allocWithBitmap(bitmap, supportMipmaps, uploadEveryRenderpass);
	}

	public ImageTexture(String filename) {
		this(filename, false, false);
	}

	public ImageTexture(String filename, boolean supportMipmaps, boolean uploadEveryRenderpass) {
		ptr = allocWithPath(filename, supportMipmaps, uploadEveryRenderpass);
	}

	private native long allocWithBitmap(Bitmap bitmap, boolean supportMipmaps, boolean uploadEveryRenderpass);

	private native long allocWithPath(String path, boolean supportMipmaps, boolean uploadEveryRenderpass);

	/**
	 * Frees the native texture when the object is collected; no other method here releases it, so
	 * the handle lives exactly as long as this wrapper.
	 */
	@Override
	protected void finalize() {
		delete(ptr);
	}

	private native void delete(long ptr);

	public boolean hasImage() {
		return hasImageData(ptr);
	}

	private native boolean hasImageData(long ptr);
}
