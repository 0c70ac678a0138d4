/*
 * Draws points of interest in augmented reality on an OpenGL surface and keeps the renderer lists,
 * focus and touch selection in step with a layer handler. Each frame, onDrawARContents first draws
 * the POIs bound to the tracked reference image, using the tracker's model-view matrix. It then
 * draws geo-located POIs with a sensor-driven model-view and a scope-based projection.
 * imageVisibility cross-fades between these two sets. onDrawUI then adds the bubble arrow and the
 * radar on top. dataChanged rebuilds allRenderers, geoRenderers and ftRenderers from the handler's
 * POIs and reuses existing renderers by POI id. setLayerHandler must run before drawing or
 * layerChanged, and dataChanged before any method that walks allRenderers, since that list is only
 * assigned there.
 */
package com.pelvalia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import com.pelvalia.App;
import com.pelvalia.camera.ARRenderer;
import com.pelvalia.camera.CameraManager;
import com.pelvalia.core.animation.AnimationEventType;
import com.pelvalia.core.content.Abstract2DRenderable;
import com.pelvalia.core.content.ContentRenderableManager;
import com.pelvalia.data.FTPoi;
import com.pelvalia.data.POI;
import com.pelvalia.data.ReferenceImage;
import com.pelvalia.data.cache.ResourceListener;
import com.pelvalia.data.layer.LayerHandler;
import com.pelvalia.localytics.RenderingLoggingHelper;
import com.pelvalia.tracking.TrackingManager;
import com.pelvalia.util.GLUtil;
import com.pelvalia.util.MyConfig;
import com.pelvalia.util.SensorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as the camera renderer for a layer and as the layer handler's listener, so data changes
 * from the handler reach dataChanged, layerChanged and dataUpdateStarted.
 */
public final class LayerRenderer extends ARRenderer implements AnimationEventType, LayerHandler.LayerHandlerListener {

    private static final String TAG = "layar." + LayerRenderer.class.getSimpleName();

    // ----------------------------------------------------------------------
    // # Debug
    // ----------------------------------------------------------------------

    public static boolean SHOW_GRID = false;
    public static boolean BIRD_EYE = false;

    // ----------------------------------------------------------------------
    // # Fields
    // ----------------------------------------------------------------------

    private LayerHandler layerHandler;
    /**
     * Forced landscape fixes the rotation at 1, and setRotation then leaves it unchanged;
     * otherwise it starts at 0.
     */
    private int rotation = MyConfig.FORCE_LANDSCAPE ? 1 : 0;
    /**
     * The four light arrays are only sent to GL_LIGHT0 when MyConfig.OPENGL_LIGHTING is set.
     */
    private float[] lightAmbient = { 0.5f, 0.5f, 0.5f, 1.0f };
    private float[] lightDiffuse = { 1.0f, 1.0f, 1.0f, 1.0f };
    private float[] lightSpecular = { 1.0f, 1.0f, 1.0f, 1.0f };
    /**
     * A w of 0 makes GL_LIGHT0 a directional light shining along +z rather than a point light.
     */
    private float[] lightPosition = { 0.0f, 0.0f, 1.0f, 0.0f };

    private int frameCount = 0;
    private long frameStart = 0;

    /**
     * Holds every renderer from the last dataChanged, both geo and image-bound, including ones
     * kept alive to play their delete animation; it stays null until dataChanged first runs.
     */
    private List<POIRenderer> allRenderers;

    /**
     * Renderers of poiType 3, drawn with the sensor matrix and also fed to the radar.
     */
    private List<POIRenderer> geoRenderers;

    /**
     * Renderers of poiType 4, grouped by the key of their reference image, so only the group of
     * the currently tracked image is drawn.
     */
    private Map<String, List<POIRenderer>> ftRenderers;

    /**
     * Scratch list that onDrawUI clears and refills each frame with the non-deleted geo renderers.
     */
    private List<POIRenderer> radarRenderers;

    GLRadar radar;

    public GLBiwArrow biwArrow;
    boolean arrowVisible = true;

    /**
     * The geo projection is rebuilt by setGeoPerspectiveMatrix whenever the surface size, the
     * layer or the data changes.
     */
    private float[] geoProjectionMatrix = new float[16];
    private float[] geoModelViewMatrix = new float[16];
    /**
     * Set each frame from the tracking manager and null when no matrix exists for the current
     * image.
     */
    private float[] imageModelViewMatrix;
    private ContentRenderableManager renderableManager;

    private SensorHelper mSensor;

    private float density;

    private Grid grid;

    private TrackingManager trackingManager;

    private POI focus;

    boolean isFocusRendererDrawn = false;
    private POIRenderer focusedRenderer = null;

    /**
     * Key of the last detected reference image; it survives frames without detection until 800 ms
     * pass, which lets image content linger and fade.
     */
    private String previousTrackedImage;

    /**
     * True only on the frame in which the tracked image key changed; it is passed to the rendering
     * logger.
     */
    boolean refImageChanged;

    /**
     * Time of the last frame in which any image was detected; the fade-out is measured from it.
     */
    private long previousTimestamp;

    /**
     * Ranges from 0 to 1. Image content is drawn with this alpha and geo content with 1 minus it.
     */
    private float imageVisibility;

    private static final int FADE_OUT = 400;
    /**
     * Detection gaps up to this many milliseconds keep full image visibility; the fade then runs
     * over the next 400 ms.
     */
    private static final float FADE_OUT_THRESHOLD = 400f;

    /**
     * In bird-eye mode the eye height is scope times this factor, clamped to EYE_MIN..EYE_MAX; for
     * example, a scope of 5000 gives 250 and a scope of 500 is raised to 50.
     */
    private static final float EYE_ALT_FACTOR = 0.05f;
    private static final float EYE_MIN = 50f;
    private static final float EYE_MAX = 1000f;

    /**
     * Set in onSurfaceChanged and read by the static size helpers, which return 0 until a surface
     * exists.
     */
    private static int VIEW_HEIGHT = 0;

    /**
     * Hit areas are enlarged by this factor for the renderer already being touched and for the
     * second, looser pick pass.
     */
    private static final float TOUCH_AREA_SCALE = 1.25f;

    /**
     * Renderer under the finger since the last touch event; it gets priority in touchSelect so
     * small drags stay on it.
     */
    POIRenderer touchedPOI;

    POIClickListener poiClickListener;

    /**
     * Reused output of gluProject in checkFocus, so no array is allocated per renderer.
     */
    private float[] window = new float[3];

    /**
     * Guards against scheduling fTAutotriggerInvalidator twice; the runnable clears it when
     * tracking stops.
     */
    private boolean isAutotriggerInvalidatorLaunched;

    public onRendererDrawnListner mOnDrawListener;

    /**
     * While tracking continues, this runnable asks the layer handler to check auto-triggers for
     * every POI of previousTrackedImage and reposts itself every 1000 ms on the UI thread. Once
     * tracking stops it ends the chain, and the next drawn image renderer starts it again.
     */
    public Runnable fTAutotriggerInvalidator = new Runnable() {
        public void run() {
            String image = previousTrackedImage;
            if(trackingManager != null && trackingManager.isTracking()) {
                Map<String, List<POIRenderer>> renders = ftRenderers;
                if(renders != null && !renders.isEmpty()) {
                    ArrayList<POIRenderer> targetRenderers = (ArrayList<POIRenderer>) renders.get(image);
                    if(targetRenderers != null && targetRenderers.size() > 0) {
                        for(POIRenderer renderer :targetRenderers) {
                            layerHandler.checkAutoTrigger((FTPoi) renderer.poi);
                        }
                    }
                }

                // Reschedules itself even when the current image has no renderers, so checks
                // resume as soon as one appears.
                App.runOnUiThreadDelayed(fTAutotriggerInvalidator, 1000);
            } else {
                isAutotriggerInvalidatorLaunched = false;
            }
        }
    };

    // ----------------------------------------------------------------------
    // # Constructor
    // ----------------------------------------------------------------------

    public LayerRenderer(Context context, CameraManager cameraManager) {
        super(context, cameraManager);
        // The tracking manager is taken from the camera manager; onDrawARContents and touchSelect
        // dereference it without a null check.
        trackingManager = cameraManager.trackingManager;

        renderableManager = new ContentRenderableManager(context);
        mSensor = SensorHelper.getInstance(context);
        // Screen density scales the radar and the bubble arrow to physical pixels.
        density = context.getResources().getDisplayMetrics().density;
        grid = new Grid();

        geoRenderers = new ArrayList<POIRenderer>();
        ftRenderers = new HashMap<String, List<POIRenderer>>();
        // allRenderers is not created here; it only exists after dataChanged.
        radarRenderers = new ArrayList<POIRenderer>();

        radar = new GLRadar(context, density);
        biwArrow = new GLBiwArrow(context, density);
    }

    // ----------------------------------------------------------------------
    // # Rendering
    // ----------------------------------------------------------------------

    @Override
    public void onDrawARContents(GL10 gl, String[] detectedImages) {
        long timeNow = System.currentTimeMillis();

        // Focus changes from the handler are acted on only if the old focus renderer was drawn
        // last frame; then unfocus animations stop and the new focus animation starts.
        POI focusedPoi = layerHandler.getFocus();
        if (isFocusRendererDrawn && (focus == null || !focus.equals(focusedPoi))) {
            onUnFocus();
            focus = focusedPoi;
            if (focus != null) {
                onFocus(focus);
            }
        }
        // Cleared before drawing so it ends up true only if the focused POI is actually drawn in
        // this frame.
        isFocusRendererDrawn = false;

        int scope = layerHandler.getScope();

        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);

        // Fragments with alpha of 0.1 or less are discarded, so transparent texture edges do not
        // write depth.
        gl.glEnable(GL10.GL_ALPHA_TEST);
        gl.glAlphaFunc(GL10.GL_GREATER, 0.1f);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        if (MyConfig.OPENGL_LIGHTING) {
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightAmbient, 0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightDiffuse, 0);
                gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, lightSpecular, 0);
                gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosition, 0);

                gl.glEnable(GL10.GL_LIGHT0);
        }

        // enable texture + alpha support
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);

        // When nothing is detected this frame, the previous image is kept so its content can
        // persist through short tracking gaps; when several are detected, the first wins.
        String currentTrackedImage = previousTrackedImage;
        if (detectedImages.length > 0) {
            currentTrackedImage = detectedImages[0];
            previousTimestamp = timeNow;
        }
        imageModelViewMatrix = trackingManager.getModelViewMatrix(currentTrackedImage);

        // Gap since the last detection: above 800 ms the image content is hidden and forgotten;
        // from 400 to 800 ms visibility falls linearly, for example 600 ms gives 1 - 200/400 =
        // 0.5; up to 400 ms it stays 1.
        long deltaTimestamp = timeNow - previousTimestamp;
        if (deltaTimestamp > 800f) {
            List<POIRenderer> renders = ftRenderers.get(previousTrackedImage);
            if (renders != null && renders.size() > 0) {
                for (POIRenderer renderer : renders) {
                    renderer.setVisible(false);
                }
            }
            previousTrackedImage = null;
            currentTrackedImage = null;
            imageVisibility = 0;
        } else if (deltaTimestamp > FADE_OUT_THRESHOLD) {
            imageVisibility = 1 - (deltaTimestamp - FADE_OUT_THRESHOLD) / FADE_OUT_THRESHOLD;
        } else {
            imageVisibility = 1;
        }

        // On a change of image, the old image's renderers are hidden so they do not reappear later
        // in a stale state, and refImageChanged is raised for this one frame.
        if (previousTrackedImage != currentTrackedImage) {
            if (previousTrackedImage != null) {
                List<POIRenderer> renders = ftRenderers.get(previousTrackedImage);
                if (renders != null && renders.size() > 0) {
                    for (POIRenderer renderer : renders) {
                        renderer.setVisible(false);
                    }
                }
            }
            previousTrackedImage = currentTrackedImage;
            refImageChanged = true;
        } else {
            refImageChanged = false;
        }

        boolean ftRendered = false;
        // Image content is drawn only when the tracker still has a model-view matrix for the
        // image.
        if (currentTrackedImage != null && imageModelViewMatrix != null) {
            List<POIRenderer> renders = ftRenderers.get(currentTrackedImage);
            if (renders != null && renders.size() > 0) {
                // A heading taken from the image pose, corrected by device roll and camera
                // rotation, becomes every image-bound POI's bearing.
                float magNeedle = GLUtil.extractHeading(imageModelViewMatrix);
                magNeedle -= (mSensor.roll - 90f) - cameraManager.getCameraRotationAngle();
                // Loads the camera's projection and the tracker's pose, so POI coordinates are in
                // the reference image's space.
                gl.glMatrixMode(GL10.GL_PROJECTION);
                gl.glLoadMatrixf(cameraManager.getCameraProjectionMatrix(), 0);

                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glLoadMatrixf(imageModelViewMatrix, 0);
                for (POIRenderer renderer : renders) {
                    if (renderer.deleted) {
                        continue;
                    }
                    renderer.setVisible(true);
                    renderer.poi.bearing = magNeedle;
                    // Image renderers get imageVisibility as alpha and a scope and display part of
                    // 0.
                    renderer.render(gl, imageVisibility, renderer.poi == focusedPoi, 0, 0);
                    if (renderer.drawn) {
                        if (renderer.poi == focusedPoi) {
                            isFocusRendererDrawn = true;
                        }

                        // The first drawn image renderer starts the auto-trigger loop on the UI
                        // thread.
                        if(!isAutotriggerInvalidatorLaunched) {
                            isAutotriggerInvalidatorLaunched = true;
                            App.runOnUiThread(fTAutotriggerInvalidator);
                        }
                        ftRendered = true;
                    }
                }

                // Only image renderers compete for focus here; the geo pass may override it later
                // in the frame.
                checkFocus(renders, cameraManager.getCameraProjectionMatrix(), imageModelViewMatrix);
            }
        } else {
            // With no image content on screen, an image-bound focus is released unless the handler
            // holds a focus lock.
            if (focus != null) {
                if ((focus.poiType == 4) && !layerHandler.isFocusLock()) {
                    layerHandler.clearFocusLock();
                }
            }
        }

        // Rendering is logged only while image content was actually drawn; otherwise the logger is
        // reset.
        if (ftRendered && currentTrackedImage != null) {
            RenderingLoggingHelper.onRendering(ftRenderers.get(currentTrackedImage), currentTrackedImage, refImageChanged);
            RenderingLoggingHelper.reStart();
        } else {
            RenderingLoggingHelper.reset();
        }

        // render geo objects
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadMatrixf(geoProjectionMatrix, 0);
        // The smoothed sensor rotation is copied first so the translate below does not alter the
        // sensor's own matrix.
        System.arraycopy(mSensor.Rsmooth, 0, geoModelViewMatrix, 0, 16);

        // ALTITUDE
        float altitude = scope * EYE_ALT_FACTOR;
        if (altitude < EYE_MIN) {
            altitude = EYE_MIN;
        } else if (altitude > EYE_MAX) {
            altitude = EYE_MAX;
        }
        // Outside bird-eye mode the eye sits at a fixed 1.75 regardless of scope, which replaces
        // the clamped value.
        if (!BIRD_EYE) {
            altitude = 1.75f;
        }
        // Moves the scene by -altitude along z in the rotated frame, placing the eye at that
        // height.
        Matrix.translateM(geoModelViewMatrix, 0, 0, 0, -altitude);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadMatrixf(geoModelViewMatrix, 0);
        // The debug grid shows only once image content has mostly faded and no screenshot is
        // pending.
        if (imageVisibility < 0.95 && SHOW_GRID && screenshotListener == null) {
            grid.draw(gl, altitude);
        }

        List<POIRenderer> renders = geoRenderers;

        // skip when the tracked image is (almost) fully visible or there are no renderers
        if ((imageVisibility > 0.95) || (renders == null) || (renders.size() == 0)) {
            return;
        }

        // Reset here so onDrawUI only sees a geo renderer that drew this frame.
        focusedRenderer = null;
        // Walks the list from its end, so earlier list entries are drawn last.
        for (int i = renders.size() - 1; i >= 0; i--) {
            POIRenderer renderer = renders.get(i);
            if (renderer == null) {
                continue;
            }
            // POIs beyond the layer's scope are neither drawn nor marked as focus-drawn.
            if (renderer.poi.geodistance > scope) {
                continue;
            }
            if (renderer.deleted) {
                continue;
            }

            int poiPart = renderer.poi.getDisplayPart(scope);
            // Geo renderers fade in as image content fades out; at imageVisibility 0.5 both sets
            // draw at half alpha.
            renderer.render(gl, 1 - imageVisibility, renderer.poi == focusedPoi, scope, poiPart);
            if (renderer.drawn) {
                if (renderer.poi == focusedPoi) {
                    isFocusRendererDrawn = true;
                    focusedRenderer = renderer;
                }
            }
        }
        checkFocus(geoRenderers, geoProjectionMatrix, geoModelViewMatrix);
    }

    @Override
    public void onDrawUI(GL10 gl) {
        // The arrow shows for a drawn geo focus when the POI asks for a small bubble, or when it
        // is the locked focus and shows its bubble on click.
        if(isFocusRendererDrawn && focusedRenderer != null && (focusedRenderer.poi.showSmallBiw || (layerHandler.isFocusLock() && layerHandler.getFocus() == focusedRenderer.poi) && focusedRenderer.poi.showBiwOnClick)) {
            biwArrow.draw(gl, focusedRenderer, geoProjectionMatrix, geoModelViewMatrix, rotation);
        }

        // render radar
        gl.glDepthMask(false);
        gl.glDepthFunc(GL10.GL_ALWAYS);
        gl.glAlphaFunc(GL10.GL_ALWAYS, 0);

        List<POIRenderer> renders = geoRenderers;
        radarRenderers.clear();
        if (renders != null && renders.size() > 0) {
            for (POIRenderer renderer : renders) {
                if (renderer.deleted) {
                    continue;
                }
                radarRenderers.add(renderer);
            }
        }
        radar.draw(gl, radarRenderers, layerHandler.getScope());
    }

    // picks the visible renderer closest to the screen center as the new focus
    private void checkFocus(List<POIRenderer> renderers, float[] projMatr, float[] modViewMatr) {
        // Under a focus lock, the current focus is left as it is.
        if (!layerHandler.isFocusLock()) {
            POI newFocus = null;
            float refDist = 0;
            for (POIRenderer renderer : renderers) {
                if (renderer.deleted) {
                    continue;
                }
                // A POI flagged inFocus wins at once and becomes a locked focus, ending the
                // search.
                if (renderer.poi.inFocus) {
                    layerHandler.clearFocusLock();
                    layerHandler.setFocus(renderer.poi, true);
                    return;
                }
                float[] vect = renderer.transformationState.getTranslation();
                // Projects the renderer's translation into window coordinates using the viewport
                // in view.
                GLU.gluProject(vect[0], vect[1], vect[2], modViewMatr, 0, projMatr, 0, view, 0, window, 0);

                // Only points with a window depth below 1 count, and only when they fall inside
                // the viewport, with view[2] and view[3] used as right and top bounds.
                if (window[2] < 1) {
                    if ((window[0] > view[0]) && (window[0] < view[2]) && (window[1] > view[1]) && (window[1] < view[3])) {
                        // Manhattan distance from the screen center; in an 800x480 view a point at
                        // (300, 200) scores 100 + 40 = 140, and the lowest score wins.
                        float dist = Math.abs(window[0] - view[2] / 2) + Math.abs(window[1] - view[3] / 2);
                        if (newFocus == null || dist < refDist) {
                            refDist = dist;
                            newFocus = renderer.poi;
                        }
                    }
                }
            }
            // The nearest visible POI becomes an unlocked focus; when none is visible, the lock is
            // cleared instead.
            if (newFocus != null) {
                layerHandler.setFocus(newFocus, false);
            } else {
                layerHandler.clearFocusLock();
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        // The radar needs the fresh GL context, so it is initialised on every surface creation.
        radar.init(gl);

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_LINE_SMOOTH);

        // dark background no alpha
        gl.glClearColor(0f, 0f, 0f, 0f);
        gl.glEnable(GL10.GL_CULL_FACE);

        gl.glShadeModel(GL10.GL_SMOOTH);
        // enable depth test
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // The result is stored in a static flag that 2D renderables read when choosing texture
        // sizes.
        Abstract2DRenderable.LOW_TEXTURE_SIZE = isLowTextureSize(gl);
    }

    private boolean isLowTextureSize(GL10 gl) {
        int[] textureSize = new int[1];
        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, textureSize, 0);
        // Maximum texture sizes of 1024 or less count as low; 2048, for example, does not.
        return textureSize[0] <= 1024;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        radar.setScreenSize(width, height);
        radar.setRotation(rotation);

        // Only the height is kept statically; it drives getPixelSize, getMaxPoiSize and
        // getScaleFromSize.
        VIEW_HEIGHT = height;

        biwArrow.onSurfaceChanged(gl, width, height);

        // Rebuilds the geo projection from the viewport width and height and the current scope.
        GLUtil.setGeoPerspectiveMatrix(geoProjectionMatrix, view[2], view[3], layerHandler.getScope());
    }

    // ----------------------------------------------------------------------
    // # Screenshots
    // ----------------------------------------------------------------------

    public interface ScreenshotListener {
        /**
         * Receives the finished screenshot bitmap; while a screenshot listener is set, the debug
         * grid is not drawn.
         */
        void screenshotReady(Bitmap screenshot);
    }

    // ----------------------------------------------------------------------
    // # Lifecycle
    // ----------------------------------------------------------------------

    public void resetTextures() {
        // Hides each renderer and drops its textures, so they are recreated on the next draw; this
        // needs dataChanged to have run first.
        List<POIRenderer> allRenderers = this.allRenderers;
        int i = 0;
        int n = allRenderers.size();
        while (i < n) {
            allRenderers.get(i).setVisible(false);
            allRenderers.get(i).resetTextures();
            ++i;
        }
        biwArrow.resetTextures();
    }

    // ----------------------------------------------------------------------
    // # Touch Events
    // ----------------------------------------------------------------------

    private POIRenderer touchSelect(float x, float y, float[] modelView, float[] projection) {
        // Picks in the same space as drawing: the tracked image's renderers and matrices when the
        // tracker has a pose, else the geo ones. The chosen matrices are copied into the caller's
        // arrays.
        List<POIRenderer> renderers = null;

        String currentTextured = previousTrackedImage;
        float[] trackingMatr = trackingManager.getModelViewMatrix(currentTextured);
        if (currentTextured != null && trackingMatr != null) {
            // If the tracked image has no renderer group, this is null and the geo branch below is
            // used instead.
            renderers = ftRenderers.get(currentTextured);
            System.arraycopy(trackingMatr, 0, modelView, 0, 16);
            System.arraycopy(cameraManager.getCameraProjectionMatrix(), 0, projection, 0, 16);
        }

        if (renderers == null) {
            renderers = geoRenderers;
            System.arraycopy(geoModelViewMatrix, 0, modelView, 0, 16);
            System.arraycopy(geoProjectionMatrix, 0, projection, 0, 16);
        }

        POIRenderer selectedPOI = null;
        // transform coordinates from screen to OpenGl with inverse of the projection matrix
        float[] nearCoordinates = new float[3];
        float[] farCoordinates = new float[3];
        // Screen y grows downward while GL window y grows upward, hence view[3] - y; unprojecting
        // at depth 0 and depth 1 gives the near and far ends of the touch ray.
        GLUtil.gluUnProject(x, view[3] - y, 0, modelView, 0, projection, 0, view, 0, nearCoordinates, 0);
        GLUtil.gluUnProject(x, view[3] - y, 1, modelView, 0, projection, 0, view, 0, farCoordinates, 0);

        // search for intersection of the ray and objects
        float minDist = Float.MAX_VALUE;

        // A renderer already under the finger keeps the touch while the ray still hits its
        // enlarged area.
        if (touchedPOI != null && touchedPOI.intersect(nearCoordinates, farCoordinates, TOUCH_AREA_SCALE) > 0) {
            selectedPOI = touchedPOI;
        } else {
            // The first pass uses exact hit areas of drawn renderers and keeps the nearest
            // positive intersection.
            for (POIRenderer renderer : renderers) {
                if(renderer.deleted) {
                    continue;
                }

                float intersection = -1;
                if (renderer.drawn) {
                    intersection = renderer.intersect(nearCoordinates, farCoordinates, 1f);
                }
                if (intersection > 0 && intersection < minDist) {
                    minDist = intersection;
                    selectedPOI = renderer;
                }
            }
            // Only when nothing is hit exactly is the pick repeated with areas scaled by
            // TOUCH_AREA_SCALE.
            if (selectedPOI == null) {
                for (POIRenderer renderer : renderers) {
                    if(renderer.deleted) {
                        continue;
                    }

                    float intersection = -1;
                    if (renderer.drawn) {
                        intersection = renderer.intersect(nearCoordinates, farCoordinates, TOUCH_AREA_SCALE);
                    }
                    if (intersection > 0 && intersection < minDist) {
                        minDist = intersection;
                        selectedPOI = renderer;
                    }
                }
            }
        }
        return selectedPOI;
    }

    public boolean onTouchEvent(MotionEvent event) {
        float[] modelView = new float[16];
        float[] projection = new float[16];
        // The matrices filled by touchSelect are passed on so the renderer can interpret the event
        // in its own space.
        POIRenderer selectedPOI = touchSelect(event.getX(), event.getY(), modelView, projection);

        // delegate to renderer
        if (selectedPOI != null && selectedPOI.onTouchEvent(event, projection, modelView)) {
            return true;
        }

        // Moving to another renderer returns the old one to state 0, unless it is in state 2.
        if (selectedPOI != touchedPOI) {
            if (touchedPOI != null && touchedPOI.getState() != 2) {
                touchedPOI.setState(0);
            }
            touchedPOI = selectedPOI;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // On press, only POIs with a bubble-on-click or at least one action react: state
                // 1, focus animations stop, and the POI becomes a locked focus. Pressing elsewhere
                // clears the lock.
                if (selectedPOI != null && (selectedPOI.poi.showBiwOnClick || selectedPOI.poi.actions.length > 0)) {
                    selectedPOI.setState(1);
                    onUnFocus();
                    layerHandler.setFocus(selectedPOI.poi, true);
                    focus = selectedPOI.poi;
                    return true;
                }
                layerHandler.clearFocusLock();
                break;
            case MotionEvent.ACTION_UP:
                if (selectedPOI != null) {
                    // On release over a POI, the click animation plays and the click listener is
                    // called, so a listener must be set by then.
                    selectedPOI.startAnimation(4);
                    poiClickListener.onPOIClick(selectedPOI.poi);
                    if (selectedPOI.getState() != 2) {
                        selectedPOI.setState(0);
                    }
                    touchedPOI = null;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    // ----------------------------------------------------------------------
    // # Helper Methods
    // ----------------------------------------------------------------------

    public static float getPixelSize(float meterSize, float distance) {
        // Converts a size in meters at a distance into pixels of the view height; with meterSize
        // 10, distance times tan(FOV_RAD) of 20 and VIEW_HEIGHT 800, the result is 400.
        return (float)(meterSize / (distance * Math.tan(GLUtil.FOV_RAD)) * VIEW_HEIGHT);
    }

    public static float getMaxPoiSize() {
        // Integer division before conversion, so a height of 801 gives 400.
        return VIEW_HEIGHT / 2;
    }

    public static float getScaleFromSize(float pixelSize, float distance) {
        // Turns a pixel size at a distance back into a scale using GLUtil.VIEW_PLANE and the view
        // height.
        return pixelSize * distance * GLUtil.VIEW_PLANE / VIEW_HEIGHT;
    }

    // ----------------------------------------------------------------------
    // # Getters and Setters
    // ----------------------------------------------------------------------

    public void setRotation(int rot) {
        // Ignored under forced landscape, so rotation stays at its initial 1 there.
        if (!MyConfig.FORCE_LANDSCAPE) {
            this.rotation = rot;
            radar.setRotation(rot);
        }
    }

    public void setArrowVisible(boolean arrowVisible) {
        this.arrowVisible = arrowVisible;
    }

    // ----------------------------------------------------------------------
    // # Animation Event Type and Handling
    // ----------------------------------------------------------------------

    public void onCreate() {
        // Starts animation 0 on every renderer.
        List<POIRenderer> nState = allRenderers;
        for (POIRenderer renderer : nState) {
            if (renderer == null) {
                continue;
            }
            // create poi animation event
            renderer.startAnimation(0);
        }
    }

    /**
     * Starts the focus animation 3 only on renderers of the given POI.
     */
    public void onFocus(POI focus) {
        List<POIRenderer> nState = allRenderers;
        for (POIRenderer renderer : nState) {
            if (renderer == null || renderer.poi != focus) {
                continue;
            }
            // create poi animation event
            renderer.startAnimation(3);
        }
    }

    /**
     * Stops both the focus animation 3 and the click animation 4 on all renderers.
     */
    public void onUnFocus() {
        List<POIRenderer> nState = allRenderers;
        for (POIRenderer renderer : nState) {
            if (renderer == null) {
                continue;
            }
            renderer.stopAnimation(3);
            renderer.stopAnimation(4);
        }
    }

    /**
     * Unlike onUnFocus, this leaves the click animation 4 running.
     */
    public void stopFocusAnimation() {
        List<POIRenderer> nState = allRenderers;
        for (POIRenderer renderer : nState) {
            if (renderer == null) {
                continue;
            }
            renderer.stopAnimation(3);
        }
    }

    /**
     * Plays the click animation on the clicked POI's renderers. For an image-bound POI other than
     * the current focus, focus moves to it and its focus animation starts.
     */
    public void onClick(POI focus) {
        List<POIRenderer> nState = allRenderers;
        for (POIRenderer renderer : nState) {
            if (renderer != null && renderer.poi == focus) {
                // create poi animation event
                renderer.startAnimation(4);
            }
            if (focus != this.focus && focus.poiType == 4) {
                onUnFocus();
                this.focus = focus;
                if (this.focus != null) {
                    onFocus(this.focus);
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // # Callbacks
    // ----------------------------------------------------------------------

    public void setLayerHandler(LayerHandler layerHandler) {
        // The handler is stored first because layerChanged reads its scope.
        this.layerHandler = layerHandler;
        layerChanged();
    }

    /**
     * Passes the downloaded feature data of a reference image to the tracking manager under the
     * image key; failures are only logged.
     */
    private class TargetDataListener implements ResourceListener<String> {

        private String key;

        public TargetDataListener(String key) {
            super();
            this.key = key;
        }

        public void resourceReady(String url, String data) {
            trackingManager.addTarget(key, data);
        }

        public void resourceLoadFailed(String url) {
            Log.e(TAG, "Could not load image features: " + url);
        }
    }

    @Override
    public void dataChanged(boolean newPoisAvailable) {
        // Synchronized on the renderer, so concurrent dataChanged calls rebuild the lists one at a
        // time.
        synchronized (this) {
            if (this.layerHandler == null) {
                Log.e(TAG, "poisContainer == null");
            }
            POI[] modifiedPoi = layerHandler.getPOIs();
            POI[] deletedPoi = layerHandler.getPOIsToDelete();
            // Maps POI id to existing renderer from the geo and image lists, so POIs already shown
            // keep their renderer and animation state.
            Map<String, POIRenderer> nState = new HashMap<String, POIRenderer>();
            POIRenderer renderer;
            List<POIRenderer> allRenderers = this.allRenderers;
            List<POIRenderer> geoRenderers = this.geoRenderers;
            Map<String, List<POIRenderer>> ftRenderers = this.ftRenderers;
            for (POIRenderer renderer2 : geoRenderers) {
                nState.put(renderer2.poi.id, renderer2);
            }
            Iterator<String> key = ftRenderers.keySet().iterator();
            while (key.hasNext()) {
                List<POIRenderer> l = ftRenderers.get(key.next());
                Iterator<POIRenderer> iterator = l.iterator();
                while (iterator.hasNext()) {
                    renderer = iterator.next();
                    nState.put(renderer.poi.id, renderer);
                }
            }
            // New lists are built in locals and assigned to the fields only at the end, so the
            // fields never hold a half-filled list.
            allRenderers = new ArrayList<POIRenderer>();
            geoRenderers = new ArrayList<POIRenderer>();
            ftRenderers = new HashMap<String, List<POIRenderer>>();
            List<POIRenderer> p = null;
            if (modifiedPoi != null) {
                int x = modifiedPoi.length;
                for (int i = 0; i < x; i++) {
                    POI poi = modifiedPoi[i];
                    String id = poi.id;
                    // An unseen id gets a new renderer with animation 0. An image-bound POI also
                    // requests its reference image features, which reach the tracker through
                    // TargetDataListener.
                    if (!nState.containsKey(id)) {
                        renderer = POIRenderer.createPOIRenderer(poi, this.renderableManager);
                        renderer.startAnimation(0);
                        if (poi.poiType == 4) {
                            ReferenceImage refImage = ((FTPoi) poi).refImage;
                            App.getInstance().getResourceManager().getTrackingImageResource(refImage.featuresUrl,
                                    new TargetDataListener(refImage.key));
                        }
                    } else {
                        // update returns the renderer to keep, or null when it cannot be reused.
                        // The old one is then marked deleted and released, and a fresh renderer
                        // replaces it without animation 0.
                        renderer = nState.get(id).update(poi, newPoisAvailable);
                        if (renderer == null) {
                            nState.get(id).deleted = true;
                            nState.get(id).resetRenderables();
                            renderer = POIRenderer.createPOIRenderer(poi, this.renderableManager);
                            if (poi.poiType == 4) {
                                ReferenceImage refImage = ((FTPoi) poi).refImage;
                                App.getInstance().getResourceManager().getTrackingImageResource(refImage.featuresUrl,
                                        new TargetDataListener(refImage.key));
                            }
                        }
                        // POIs flagged as updated play animation 1 on their kept or replaced
                        // renderer.
                        if (poi.isUpdated) {
                            renderer.startAnimation(1);
                        }
                    }

                    allRenderers.add(renderer);
                    // Type 3 goes to the geo list, type 4 to its reference image's group; any
                    // other type appears only in allRenderers.
                    switch (poi.poiType) {
                        case 3:
                            geoRenderers.add(renderer);
                            break;
                        case 4:
                            String refKey = ((FTPoi) poi).refImage.key;
                            p = ftRenderers.get(refKey);
                            if (p == null) {
                                p = new ArrayList<POIRenderer>();
                                ftRenderers.put(refKey, p);
                            }
                            p.add(renderer);
                    }
                }
            }
            // Only deleted POIs that still have a renderer are handled; unknown ids are ignored.
            if (deletedPoi != null && deletedPoi.length > 0) {
                for (int i = 0; i < deletedPoi.length; i++) {
                    POI poi = deletedPoi[i];
                    String id = poi.id;
                    if (nState.containsKey(id)) {
                        renderer = nState.get(id);
                        // A renderer already marked deleted is released and left out of the new
                        // lists.
                        if (renderer.deleted) {
                            renderer.resetRenderables();
                            continue;
                        }
                        // A renderer not yet in animState 2 stops its other animations and starts
                        // the delete animation 2. It is kept in the new lists so the animation can
                        // play; one already in state 2 is dropped.
                        if (renderer.animState != 2) {
                            renderer.stopAnimation(3);
                            renderer.stopAnimation(4);
                            renderer.stopAnimation(1);
                            renderer.startAnimation(2);
                            renderer.animState = 2;
                            allRenderers.add(renderer);
                            switch (poi.poiType) {
                                case 3:
                                    geoRenderers.add(renderer);
                                    break;
                                case 4:
                                    String refKey = ((FTPoi) poi).refImage.key;
                                    p = ftRenderers.get(refKey);
                                    if (p == null) {
                                        p = new ArrayList<POIRenderer>();
                                        ftRenderers.put(refKey, p);
                                    }
                                    p.add(renderer);
                                    // A deleted image-bound POI of the currently tracked image
                                    // keeps its fade-out; otherwise it is hidden, released and its
                                    // tracking target removed at once.
                                    if ((previousTrackedImage != null) && previousTrackedImage.equals(refKey)) {
                                        continue;
                                    }
                                    renderer.stopAnimation(2);
                                    renderer.deleted = true;
                                    renderer.setVisible(false);
                                    renderer.resetRenderables();
                                    trackingManager.removeTarget(((FTPoi) poi).refImage.key);
                                    break;
                            }
                        }
                    }
                }
            }
            // Publishes the rebuilt lists; renderers left out of them stay referenced only through
            // nState until the clear below.
            this.allRenderers = allRenderers;
            this.geoRenderers = geoRenderers;
            this.ftRenderers = ftRenderers;
            nState.clear();
            // The scope may have changed with the new data, so the geo projection is rebuilt.
            GLUtil.setGeoPerspectiveMatrix(geoProjectionMatrix, view[2], view[3], layerHandler.getScope());
        }
    }

    @Override
    public void layerChanged() {
        // Rebuilds the geo projection for the new layer's scope and resets the renderable manager.
        GLUtil.setGeoPerspectiveMatrix(geoProjectionMatrix, view[2], view[3], layerHandler.getScope());
        renderableManager.reset();
    }

    @Override
    public void dataUpdateStarted() {
    }

    /**
     * Runs a full rebuild with newPoisAvailable set to true.
     */
    public void preparePOIs() {
        dataChanged(true);
    }

    public void setPoiClickListener(POIClickListener poiClickListener) {
        this.poiClickListener = poiClickListener;
    }

    public interface POIClickListener {
        void onPOIClick(POI poi);
    }

    /**
     * Hides and releases every renderer's content but leaves the lists as they are.
     */
    public void cleanData() {
        for (POIRenderer renderer : allRenderers) {
            renderer.setVisible(false);
            renderer.resetRenderables();
        }
    }

    public interface onRendererDrawnListner {
        public void onDrawn(POIRenderer poi);
    }
}
