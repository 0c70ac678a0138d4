/*
 * Receives a ContentRenderable together with the request id it answers.
 */
package com.pelvalia.core.content;

public interface ContentRenderableContainer {
    public void setContentRenderable(int requestId, ContentRenderable renderable);
}
