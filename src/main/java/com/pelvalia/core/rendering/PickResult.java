/*
 * Holds a picked scene node and the touch coordinates that hit it. The constructor is private, so
 * no other Java class can create one.
 */
package com.pelvalia.core.rendering;

import com.pelvalia.core.scenegraph.Node;

public class PickResult {

	public final Node node;
	public final float touchX;
	public final float touchY;
	
	private PickResult(Node node, float touchX, float touchY){
		this.node = node;
		this.touchX = touchX;
		this.touchY = touchY;
	}
}
