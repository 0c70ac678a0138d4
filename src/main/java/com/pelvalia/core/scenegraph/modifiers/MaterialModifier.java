/*
 * Native material keyed by a string, with setters for ambient, diffuse and specular RGBA colors,
 * shininess, opacity, blending, lighting and texture, each forwarded with the handle. It also
 * keeps the last texture in Java, so a video texture can be reset or destroyed from here.
 */
package com.pelvalia.core.scenegraph.modifiers;

import com.pelvalia.core.model.Texture;
import com.pelvalia.core.rendering.opengl.VideoTexture;
import com.pelvalia.player.rendering.TextureCallback;

public class MaterialModifier implements SceneModifier, TextureCallback {

	private final static String TAG = MaterialModifier.class.getSimpleName();

	private long ptr;
	/**
	 * Holds the last texture passed to setTexture; it is null until then, so resetVideo and
	 * releaseTexture do nothing before the first call.
	 */
	private Texture texture;

	public MaterialModifier(String key) {
		this.ptr = alloc(key);
	}

	private static native long alloc(String key);

	private static native void delete(long ptr);

	private static native void setAmbientColor(long ptr, float r, float g,
			float b, float a);

	private static native void setDiffuseColor(long ptr, float r, float g,
			float b, float a);

	private static native void setOpacity(long ptr, float opacity);

	private static native void setSpecularColor(long ptr, float r, float g,
			float b, float a);

	private static native void setShininess(long ptr, float shininess);

	private static native void setTexture(long ptr, Texture texture);

	private static native void setUseBlending(long ptr, boolean useBlending);

	private static native void setUseLighting(long ptr, boolean useLighting);

	public void resetVideo() {
		if (texture instanceof VideoTexture) {
			((VideoTexture) texture).reset();
		}
	}

	public void setShininessValue(float f) {
		setShininess(this.ptr, f);
	}

	public void setDiffuseRgba(float r, float g, float b, float a) {
		setDiffuseColor(this.ptr, r, g, b, a);
	}

	@Override
	public void setTexture(Texture texture) {
		// A VideoTexture being replaced is destroyed before the new texture is stored and sent to
		// native code; textures of any other type are replaced without a call.
		if (this.texture instanceof VideoTexture) {
			((VideoTexture) this.texture).destroy();
		}
		this.texture = texture;
		setTexture(this.ptr, texture);
	}

	public void setBlendingEnabled(boolean enabled) {
		setUseBlending(this.ptr, enabled);
	}

	/**
	 * Leaves the field set and the native material unchanged; only a stored VideoTexture gets
	 * destroyed.
	 */
	public void releaseTexture() {
		if (this.texture instanceof VideoTexture) {
			((VideoTexture) this.texture).destroy();
		}
	}

	public void setOpacityValue(float f) {
		setOpacity(this.ptr, f);
	}

	public void setAmbientRgba(float r, float g, float b, float a) {
		setAmbientColor(this.ptr, r, g, b, a);
	}

	public void setLightingEnabled(boolean enabled) {
		setUseLighting(this.ptr, enabled);
	}

	public void setSpecularRgba(float r, float g, float b, float a) {
		setSpecularColor(this.ptr, r, g, b, a);
	}

	@Override
	protected void finalize() {
		delete(this.ptr);
	}
}
