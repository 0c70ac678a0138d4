/*
 * Renderer for type 4 POIs that requests its content once from the content manager and receives it
 * later through setContentRenderable. Another request is made only after resetRenderables clears
 * the renderable and the attempt count.
 */
package com.pelvalia.core;

import com.pelvalia.core.content.ContentRenderable;
import com.pelvalia.core.content.ContentRenderableManager;
import com.pelvalia.core.content.ContentType;
import com.pelvalia.data.POI;

public class TrackingPOIRenderer extends POIRenderer {
    
    private static final int MAX_LOADING_ATTEMPTS = 1;
    
    private boolean loading = false;
    private ContentRenderable renderable;
    private int loadingAttempts = 0;
    
    public TrackingPOIRenderer(POI poi, ContentRenderableManager contentManager) {
        super(poi, contentManager);
    }

    @Override
    protected ContentRenderable selectRenderable() {
        // Each pass through here counts as an attempt even when the POI has no object or its
        // content type doesn't parse, so with a limit of 1 nothing is retried until a reset.
        if (renderable == null && !deleted && !loading && loadingAttempts < MAX_LOADING_ATTEMPTS) {
            if (poi.object != null) {
                ContentType contentType = ContentType.parse(poi.object.contentType);
                if (contentType != null) {
                    // The result arrives later through setContentRenderable; request id 0 is used.
                    contentManager.loadContentRenderable(contentType, poi.object.url, this, 0, poi);
                    loading = true;
                }
            }

            loadingAttempts++;
        }

        return renderable;
    }
    
    @Override
    protected void resetRenderables() {
        loading = false;
        loadingAttempts = 0;
        if (renderable != null) {
            renderable.clearResources();
        }
        renderable = null;
    }
    
    @Override
    public void setContentRenderable(int requestId, ContentRenderable renderable) {
        this.renderable = renderable;
        // The new renderable adopts the current visibility, since setVisible only forwards
        // changes.
        this.renderable.setVisibile(visible);
    }

    @Override
    protected boolean isLoading() {
        return loading;
    }
    
    @Override
    public void setVisible(boolean flag) {
        // Only an actual change is forwarded to the renderable.
        if (this.visible != flag) {
            super.setVisible(flag);
            if (renderable != null) {
                renderable.setVisibile(flag);
            }
        }
    }
    
    @Override
    public void resetTextures() {
        super.resetTextures();
        if (renderable != null) {
            renderable.resetTextures();
        }
    }
}
