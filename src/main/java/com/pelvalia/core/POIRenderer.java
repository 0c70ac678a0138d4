/*
 * Draws one POI in the 3D scene each frame and keeps its renderable, animations and highlight
 * state in step with POI updates. A subclass chosen by createPOIRenderer supplies the renderable
 * through selectRenderable, isLoading and resetRenderables. render rebuilds a transformation state
 * from the POI's position, its optional transform, a scale mode and the playing animations, then
 * hands it to that renderable. Animation starts requested while only a loading placeholder exists
 * are queued and started once a real renderable appears. update swaps in a newer POI with the same
 * id, carrying animation state over and reloading content when its icon or object changed.
 */
package com.pelvalia.core;

import android.util.Log;
import android.view.MotionEvent;

import com.pelvalia.App;
import com.pelvalia.core.animation.Animation;
import com.pelvalia.core.animation.AnimationEventType;
import com.pelvalia.core.animation.TransformationState;
import com.pelvalia.core.content.ContentRenderable;
import com.pelvalia.core.content.ContentRenderableContainer;
import com.pelvalia.core.content.ContentRenderableManager;
import com.pelvalia.data.FTPoi;
import com.pelvalia.data.POI;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public abstract class POIRenderer implements ContentRenderableContainer {
    
    private static final String TAG = POIRenderer.class.getSimpleName();
    
    /**
     * Scale reached in scale mode 2 at a geodistance of 50; nearer POIs shrink linearly from zero
     * toward it.
     */
    private static final float SCALE_50M = 16f;
    /**
     * In scale mode 2, maxDistance divided by this gives the scale at maxDistance, e.g. 500 / 12.5
     * = 40.
     */
    private static final float SCALE_RANGE = 12.5f;
    
    /**
     * Values for setState, each mapped there to a brightness that is passed to the renderable.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_TOUCHED = 1;
    public static final int STATE_ACTIVE = 2;
    
    /**
     * Set at the end of every render that reaches the renderable; nothing in this class clears it.
     */
    public boolean drawn;
    protected ContentRenderableManager contentManager;
    protected boolean visible;
    /**
     * Holds the int passed to setState, stored as a float.
     */
    private float state = STATE_NORMAL;
    private float brightness = 1f;
    public POI poi;
    public boolean isRendered;
    TransformationState transformationState;
    boolean deleted;
    float centerAltitude;
    boolean focused;
    int animState;
    
    /**
     * Event types from startAnimation received while loadingRenderable is true; created on first
     * need and started in order by setLoadingRenderable(false).
     */
    private ArrayList<Integer> pendingAnimations;
    
    /**
     * Starts true so animations requested before the first real renderable is drawn are queued
     * rather than started.
     */
    private boolean loadingRenderable;
    
    public POIRenderer(POI poi, ContentRenderableManager contentManager) {
        this.poi = poi;
        this.contentManager = contentManager;
        this.transformationState = new TransformationState();
        this.loadingRenderable = true;
    }
    
    /**
     * Factory Method. Instantiates the correct POIRenderer subclass based on the poiType field.
     */
    public static POIRenderer createPOIRenderer(POI poi,
            ContentRenderableManager contentManager) {
        // Only types 3 and 4 have a subclass; any other poiType yields null, so callers must check
        // the result.
        POIRenderer poiRenderer = null;
        switch (poi.poiType) {
        case 3:
            poiRenderer = new GeoPOIRenderer(poi, contentManager);
            break;
        case 4:
            poiRenderer = new TrackingPOIRenderer(poi, contentManager);
            break;
        default:
            break;
        }

        return poiRenderer;
    }
    
    public void render(GL10 gl, float opacity, boolean focused, float maxDistance, int alphaMode) {
        // Cleared every frame and set again only when a real renderable, not the loading throbber,
        // is drawn.
        isRendered = false;
        ContentRenderable renderable = selectRenderable();
        if (renderable == null) {
            // With no renderable yet, a subclass that is still loading gets the content manager's
            // throbber instead; otherwise nothing is drawn and drawn keeps its old value.
            if (isLoading()) {
                setLoadingRenderable(true);
                renderable = contentManager.getThrobberRenderable();
                setLoadingRenderable(true);
            } else {
                return;
            }
        } else {
            // A real renderable is available, which also starts any animations queued while
            // loading.
            setLoadingRenderable(false);
        }
        if (renderable != null && !renderable.isLoadingRenderable()) {
            isRendered = true;
        }
        
        // The state is rebuilt from scratch each frame: translation to the POI's x, y and
        // centerAltitude comes first, then the per-POI transform, scaling and animations are
        // composed onto it.
        transformationState.reset();
        transformationState.translate(poi.x, poi.y, centerAltitude);
        // Tracks the overall scale applied so far; it decides how far an upright geo renderable is
        // lifted at the end.
        float scaleFactor = 1.0f;

        if (poi.transform != null) {
            float[] translateVector = poi.transform.translateVector;
            transformationState.translate(translateVector[0], translateVector[1],
                    translateVector[2]);
            
            // A billboard, or a transform marked rel, is turned by the negated POI bearing about
            // the z axis; the transform's own rotation is used only for non-billboards with a
            // non-zero angle.
            if (renderable.isBillboard() || poi.transform.rel){
                transformationState.rotate(-poi.bearing, 0, 0, 1);
            }            
            if (!renderable.isBillboard() && poi.transform.rotateAngle!=0) {
                transformationState.rotate(poi.transform.rotateAngle, 
                                           poi.transform.rotateAxis[0],  
                                           poi.transform.rotateAxis[1], 
                                           poi.transform.rotateAxis[2]);
            }
            
            scaleFactor *= poi.transform.scale;
            transformationState.scale(poi.transform.scale, poi.transform.scale, poi.transform.scale); 
        } else if (renderable.isBillboard()) {
            transformationState.rotate(-poi.bearing, 0, 0, 1);
        }
        
        // Mode 1 scales by the POI object's size, mode 2 by distance, and any other mode adds no
        // scaling.
        switch (renderable.getScaleMode()) {
        case 1:
            if (poi.object != null) {
                scaleFactor *= poi.object.size;
                transformationState.scale(poi.object.size, poi.object.size, poi.object.size);
            }
            break;
        case 2:
            float scale;
            // Worked example with maxDistance 500: baseScale is 40; geodistance 25 gives 8,
            // geodistance 275 gives 16 + 24 * 225 / 450 = 28, and geodistance 10 gives 3.2, raised
            // to the floor of 8.
            float baseScale = maxDistance / SCALE_RANGE;
            if (poi.geodistance <= 50) {
                scale = poi.geodistance / 50f * SCALE_50M;
            } else {
                scale = SCALE_50M +
                        (baseScale - SCALE_50M) * (poi.geodistance - 50) / (maxDistance - 50f);
            }
            if (scale < 8f) {
                scale = 8f;
            }
            // scaleFactor is replaced here, not multiplied, so any transform scale is left out of
            // it, as is the focus enlargement below.
            scaleFactor = scale;
            if (focused) {
                // A focused POI is drawn 20% larger, e.g. 28 becomes 33.6.
                scale = (float)(scale * 1.2);
            }
            transformationState.scale(scale, scale, scale);
            break;
        }
        
        // Animations run after position, transform and scale so their changes compose onto that
        // state.
        applyAnimations();
        
        // Geo POIs whose renderable asks to stand upright are turned 90 degrees about x and raised
        // by half the scale factor, e.g. 14 for a factor of 28.
        if (poi.poiType == 3 && renderable.isUprightInGeo()) {
            transformationState.rotate(90, 1, 0, 0);
            transformationState.translate(0, 0, scaleFactor / 2);
        }
        
        // Brightness comes from setState.
        renderable.render(gl, transformationState, opacity, brightness, focused, alphaMode);
        
        this.drawn = true;
    }
    
    /**
     * Updates this POIRenderer with a POI object from a poi update. Detects certain changes in the POI
     * (i.e. iconType, image URL, media object URL) and resets the Renderable if necessary.
     * 
     * Returns null if the POI was deleted or the update is for a different dimension than this
     * POIRenderer is currently loaded for.
     */
    public POIRenderer update(POI poi, boolean layerRefresh) {
        // Order matters: a deleted renderer returns null before the id check, so even an update
        // for another id drops it; otherwise a different id leaves this renderer unchanged.
        if (poi == this.poi) {
            return this;
        } else {
            if (deleted) {
                return null;
            }
            if (!this.poi.id.equals(poi.id)) {
                return this;
            }
            if (poi.dimension != this.poi.dimension) {
                return null;
            }
        }
        
        // if onUpdate animations are in default state, calculate the metrics here, before the poi is assigned
        List<Animation> onUpdate = poi.animations.get(AnimationEventType.ANIM_UPDATE);
        // calculateUpdate needs the old POI, so it must run before this.poi is replaced below.
        for (Animation anim : onUpdate) {
            if (anim.isDefault()) {
                anim.calculateUpdate(this.poi, poi);
            }
        }
        
        // The new POI's container takes over the old one's playing animations and active flags,
        // after the old container's update animations are stopped and cleared.
        poi.animations.updateAnimations(this.poi.animations);
        
        // decide if this poi needs reloading
        boolean reloadRenderables = false;
        if (this.poi.iconType != poi.iconType) {
            reloadRenderables = true;
        }
        // For the icon URL only a change between null and non-null triggers a reload; two
        // different non-null URLs do not.
        if (this.poi.iconURL == null && poi.iconURL != null ||
            this.poi.iconURL != null && poi.iconURL == null) {
            reloadRenderables = true;
        }
        if (this.poi.object == null && poi.object != null ||
            this.poi.object != null && poi.object == null) {
            reloadRenderables = true;
        }
        // For the object's url and reducedURL any difference triggers a reload, including one to
        // or from null.
        if (this.poi.object != null && poi.object != null) {
            if (this.poi.object.url == null && poi.object.url != null ||
                this.poi.object.url != null && !this.poi.object.url.equals(poi.object.url)) {
                reloadRenderables = true;
            }
            if (this.poi.object.reducedURL == null && poi.object.reducedURL != null ||
                this.poi.object.reducedURL != null && !this.poi.object.reducedURL.equals(poi.object.reducedURL)) {
                reloadRenderables = true;
            }
        }
        // The POI is swapped before resetRenderables, so the next selectRenderable works from the
        // new POI.
        this.poi = poi;
        if (reloadRenderables) {
            resetRenderables();
        }
        
        return this;
    }

    /**
     * Starts the animations of the given event type; deferred while the renderable is loading.
     */
    public void startAnimation(int eventType) {
        // While loading, the event is queued, and the same event may be queued more than once.
        if (loadingRenderable) {
            if (pendingAnimations == null) {
                pendingAnimations = new ArrayList<Integer>();
            }
            pendingAnimations.add(eventType);
        } else {
            poi.animations.startAnimations(eventType);
        }
    }

    /**
     * Stops all animations of the specified event type.
     */
    public void stopAnimation(int eventType) {
        if (loadingRenderable) {
            if (pendingAnimations != null) {
                // Integer.valueOf selects remove(Object), dropping the first queued occurrence; a
                // plain int would be taken as a list index.
                pendingAnimations.remove(Integer.valueOf(eventType));
            }
        } else {
            poi.animations.stopAnimations(eventType);    
        }
    }
    
    public void applyAnimations() {
        // apply transformations for all active animations
        for (Animation a : poi.animations.getActive()) {
            a.apply(transformationState);
        }
        
        // True once a delete animation has been started and all delete animations have finished;
        // recomputed on every call.
        deleted = poi.animations.checkForDelete();
        
        // A finished delete hides the POI and releases its renderables.
        if (deleted) {
            setVisible(false);
            resetRenderables();
        }
        
        // animation done, clean up
        if (deleted && poi.poiType == 4) {
            // Type 4 POIs are cast to FTPoi so their reference image's key can be handed to the
            // tracking manager for removal.
            App.getTrackingManager().removeTarget(((FTPoi)poi).refImage.key);
        }
    }

    /**
     * Returns -1 when there is no renderable or the state can't be cloned, otherwise the
     * renderable's result for the segment from start to end.
     */
    public float intersect(float[] start, float[] end, float scale) {
        float d = -1;
        ContentRenderable renderable = selectRenderable();
        if (renderable != null) {
            TransformationState ts;
            try {
                // A clone is scaled so the extra hit-test scale doesn't alter the state kept from
                // the last render.
                ts = (TransformationState)transformationState.clone();
                ts.scale(scale, scale, scale);
                d = renderable.intersect(start, end, ts);
            } catch (CloneNotSupportedException e) {
                Log.e(TAG, "Could not clone transformationState");
            }
        }
        return d;
    }
    
    public boolean onTouchEvent(MotionEvent me, float[] p, float[] m) {
        ContentRenderable renderable = selectRenderable();
        if (renderable != null && renderable.isTouchEnabled()) {
            // Uses the state left by the last render.
            transformationState.apply(m);
            // The renderable receives its own copy of the event, made by MotionEvent.obtain.
            MotionEvent myMotionEvent = MotionEvent.obtain(me);
            return renderable.onTouchEvent(myMotionEvent);
        } else {
            return false;
        }
    }
    
    protected abstract ContentRenderable selectRenderable();
    
    protected abstract boolean isLoading();
    
    protected abstract void resetRenderables();
    
    /**
     * Empty hook; subclasses override it to reset their renderables' textures.
     */
    public void resetTextures() {
    }
    
    private void setLoadingRenderable(boolean flag) {
        loadingRenderable = flag;
        // Switching to a real renderable starts the queued events in request order and drops the
        // queue; setting true leaves the queue alone.
        if (!flag && pendingAnimations != null) {
            for (Integer eventType : pendingAnimations) {
                poi.animations.startAnimations(eventType);
            }
            pendingAnimations = null;
        }
    }
    
    public void setVisible(boolean flag) {
        this.visible = flag;
    }
    
    // Sets the state and the brightness used for rendering this POIRenderer
    public void setState(int state) {
        // Unknown values are stored but keep the previous brightness.
        this.state = state;
        
        // calculate brightness
        switch (state) {
        case STATE_NORMAL:
            // Touched halves and active doubles this base brightness.
            brightness = 1; // full brightness
            break;
        case STATE_TOUCHED:
            brightness = 0.5f;
            break;
        case STATE_ACTIVE:
            brightness = 2.0f;
            break;
        }
    }
    
    public float getState() {
        return state;
    }
}
