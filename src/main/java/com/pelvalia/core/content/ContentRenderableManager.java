/*
 * Turns a content type and URL into a ContentRenderable for one slot of a container. Images and
 * models load through the app's ResourceManager with a Loader callback that fills the slot when
 * the load ends. HTML, video and layer-default icons are made at once. Each outstanding Loader is
 * recorded with its URL in mPending so that reset can cancel them all, and a Loader removes its
 * own entry when it finishes.
 */
package com.pelvalia.core.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.pelvalia.App;
import com.pelvalia.core.ModelRenderable;
import com.pelvalia.core.POIIcon;
import com.pelvalia.core.l3d.Layar3DModel;
import com.pelvalia.data.POI;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.cache.ResourceListener;
import com.pelvalia.data.cache.ResourceManager;
import com.pelvalia.data.layer.Layer20;

import java.util.ArrayList;

/**
 * Makes the renderables of POIs' content: images and icons, 3-D models, web pages and videos. Loaded
 * content arrives later, through the container's setContentRenderable with the slot it asked for.
 */
public class ContentRenderableManager {

    private final Context mContext;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final ThrobberRenderable mThrobber;
    /**
     * Pairs of {url, loader}, each a load not yet finished or cancelled; every access synchronizes
     * on the list.
     */
    private final ArrayList<Object[]> mPending = new ArrayList<Object[]>();

    public ContentRenderableManager(Context context) {
        mContext = context;
        mThrobber = new ThrobberRenderable(context);
    }

    /** What is drawn while content loads. */
    public ContentRenderable getThrobberRenderable() {
        return mThrobber;
    }

    /** Drops the loads still under way: their content is no longer wanted. */
    public void reset() {
        ResourceManager resources = App.getInstance().getResourceManager();
        // Cancelling under the lock makes a finishing Loader wait before it untracks, so the list
        // does not change while it is walked.
        synchronized (mPending) {
            for (Object[] load : mPending) {
                resources.cancelResourceLoad((String) load[0], (ResourceListener) load[1]);
            }
            mPending.clear();
        }
    }

    public void loadContentRenderable(ContentType type, String url, final ContentRenderableContainer container,
            final int slot, POI poi) {
        // No type means nothing can be shown: the slot is filled with null at once.
        if (type == null) {
            container.setContentRenderable(slot, null);
            return;
        }
        ResourceManager resources = App.getInstance().getResourceManager();
        switch (type) {
        case IMAGE:
            // track runs as an argument, so the Loader is recorded before the load starts and
            // untrack finds it even when the callback comes straight back.
            resources.getBitmapResource(url, track(url, new Loader<Bitmap>(container, slot) {
                ContentRenderable create(Bitmap bitmap) {
                    return new ImageRenderable(bitmap);
                }
            }), ImageManager.ImageModificator.NONE);
            break;
        case MODEL:
            resources.getModelResource(url, track(url, new Loader<Layar3DModel>(container, slot) {
                ContentRenderable create(Layar3DModel model) {
                    return new ModelRenderable(model);
                }
            }));
            break;
        case HTML:
            // HTML and video need no download here: their renderables are made and handed over
            // immediately.
            container.setContentRenderable(slot, new WebkitRenderable(mContext, mUiHandler, poi));
            break;
        case VIDEO:
            container.setContentRenderable(slot, new NonARVideoRenderable(mContext, poi.object));
            break;
        }
    }

    /**
     * The POI's icon, or the layer's default icon in the layer's colours when it has none.
     */
    public void loadIconRenderable(POI poi, ContentRenderableContainer container, int slot) {
        if (poi.iconURL != null) {
            loadContentRenderable(ContentType.IMAGE, poi.iconURL, container, slot, poi);
        } else {
            Layer20 layer = App.getLayerManager().layerHandler.getCurrentLayer();
            // Without a current layer the default icon is opaque white inside and opaque black
            // outside.
            int inner = layer != null ? layer.innerColor : 0xFFFFFFFF;
            int outer = layer != null ? layer.outerColor : 0xFF000000;
            container.setContentRenderable(slot, new ImageRenderable(POIIcon.create(mContext, 0, inner, outer)));
        }
    }

    /**
     * Returns the same loader so it can be passed straight into the resource call.
     */
    private <T> Loader<T> track(String url, Loader<T> loader) {
        synchronized (mPending) {
            mPending.add(new Object[] {url, loader});
        }
        return loader;
    }

    private abstract class Loader<T> implements ResourceListener<T> {
        private final ContentRenderableContainer mContainer;
        private final int mSlot;

        Loader(ContentRenderableContainer container, int slot) {
            mContainer = container;
            mSlot = slot;
        }

        abstract ContentRenderable create(T data);

        public void resourceReady(String url, T data) {
            untrack();
            // A load that succeeds with no data fills the slot with null, as a failure does.
            mContainer.setContentRenderable(mSlot, data != null ? create(data) : null);
        }

        public void resourceLoadFailed(String url) {
            untrack();
            mContainer.setContentRenderable(mSlot, null);
        }

        private void untrack() {
            synchronized (mPending) {
                // Walking backwards lets remove(i) run without skipping the entry that shifts into
                // its place.
                for (int i = mPending.size() - 1; i >= 0; i--) {
                    if (mPending.get(i)[1] == this) {
                        mPending.remove(i);
                    }
                }
            }
        }
    }
}
