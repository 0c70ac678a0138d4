/*
 * Drives the camera screen through Robolectric. open starts a layer from a bare activity and
 * follows to the Layar3DActivity it launches, and the tests then call the LayerRenderer's surface,
 * frame and touch callbacks directly with a GL10 proxy. The checks cover tapping a drawn POI, the
 * one-time trigger dialog, the menu's switches to map and list, the order of animation and
 * transform steps, and the screenshot path through the MediaStore provider to the review screen.
 * Private renderer fields are read by name with field.
 */
package com.pelvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;

import com.pelvalia.core.LayerRenderer;
import com.pelvalia.core.animation.Animation;
import com.pelvalia.core.animation.AnimationParser;
import com.pelvalia.core.animation.TransformationState;
import com.pelvalia.data.layer.LayerHelper;
import com.pelvalia.data.layer.LayerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** The camera view of a layer's POIs. */
public class ARTest extends AppTest {

    /** Takes every GL call and answers zero: the renderer runs its own logic to the end. */
    static GL10 gl() {
        // Every call returns false, 0 or 0f for boolean, int and float results and null for every
        // other type, void included, so the renderer runs without a GL context.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            Class<?> type = method.getReturnType();
            Object zero = type == boolean.class ? (Object) Boolean.FALSE : type == int.class ? (Object) 0
                    : type == float.class ? (Object) 0f : null;
            return zero;
        });
    }

    private Layar3DActivity open(String layer) throws Exception {
        appStarted();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Opening is requested from this activity so that follow can pick up the Layar3DActivity
        // it starts; the cast fails if another screen opens.
        LayerHelper.openNewLayer(from, LayerManager.getLayerManager().getLayer(layer).layer, -1, "test", null);
        settle();
        return (Layar3DActivity) follow(from);
    }

    @Test
    public void thePoisReachTheRendererWhichDrawsThemAndAClickShowsTheirActions() throws Exception {
        Layar3DActivity ar = open("citytour");
        LayerRenderer renderer = (LayerRenderer) field(ar, Layar3DActivity.class, "mRenderer");
        // The citytour layer yields three POI renderers.
        assertEquals(3, ((List<?>) field(renderer, LayerRenderer.class, "allRenderers")).size());
        GL10 gl = gl();
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 480, 800);
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);

        // A tap where the POI is drawn selects it.
        com.pelvalia.core.POIRenderer dam = null;
        for (Object each : (List<?>) field(renderer, LayerRenderer.class, "allRenderers")) {
            // Keeps the renderer whose POI id is "dam"; with none, dam stays null and the next
            // line throws.
            dam = "dam".equals(((com.pelvalia.core.POIRenderer) each).poi.id) ? (com.pelvalia.core.POIRenderer) each : dam;
        }
        float[] at = ((TransformationState) field(dam, com.pelvalia.core.POIRenderer.class, "transformationState")).getTranslation();
        int[] view = (int[]) field(renderer, com.pelvalia.camera.ARRenderer.class, "view");
        float[] window = new float[3];
        // Projects the POI's position through the renderer's geo matrices and viewport into window
        // coordinates.
        android.opengl.GLU.gluProject(at[0], at[1], at[2], (float[]) field(renderer, LayerRenderer.class, "geoModelViewMatrix"), 0,
                (float[]) field(renderer, LayerRenderer.class, "geoProjectionMatrix"), 0, view, 0, window, 0);
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            // GL window y counts up from the bottom and touch y down from the top, so a projected
            // y of 300 in an 800-pixel-high viewport becomes a touch at 500.
            renderer.onTouchEvent(android.view.MotionEvent.obtain(0, 0, action, window[0], view[3] - window[1], 0));
        }
        settle();
        assertEquals("dam", LayerManager.getLayerManager().layerHandler.getFocus().id);
        View biw = ar.findViewById(R.id.biw);
        assertEquals(View.VISIBLE, biw.getVisibility());
        assertEquals("Dam square", ((TextView) biw.findViewById(R.id.briefTitle)).getText().toString());
    }

    @Test
    public void aPoiInItsTriggerRangeAsksOnceToRunItsAction() throws Exception {
        Layar3DActivity ar = open("treasure");
        // Opening the treasure layer already shows the trigger dialog.
        android.app.Dialog asked = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(asked instanceof com.pelvalia.ui.AutoTriggerDialog && asked.isShowing());
        asked.dismiss();
        LayerManager.getLayerManager().layerHandler.locationChanged(App.getSensorHelper().getCurrentLocation());
        settle();
        // Reporting the same location again shows no new dialog, so the latest one is still the
        // dismissed one.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() == asked);
    }

    @Test
    public void theMenuSwitchesToTheMapAndTheList() throws Exception {
        Layar3DActivity ar = open("citytour");
        ar.onMenuItemClick(20);
        assertEquals(LayarMapActivity.class.getName(), shadowOf(ar).getNextStartedActivity().getComponent().getClassName());
        ar.onMenuItemClick(10);
        assertEquals(LayarListActivity.class.getName(), shadowOf(ar).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void animationsAndTransformsApplyInTheirOrder() throws Exception {
        Animation back = AnimationParser.getAnimation(new JSONObject("{\"type\":\"translate\",\"from\":2,\"to\":0,"
                + "\"length\":1000,\"axis\":{\"x\":1,\"y\":0,\"z\":0}}"), "onClick");
        TransformationState state = new TransformationState();
        back.updateState(state, 2);
        // -2 is to minus from, 0 - 2, along the x axis.
        assertEquals("a translation from 2 to 0 runs backwards along its axis", -2, state.getTranslation()[0], 1e-5);

        // A POI's transform scales and turns the model first and then moves it to its place.
        TransformationState poi = new TransformationState();
        poi.reset();
        poi.translate(10, 0, 0);
        poi.scale(2, 2, 2);
        poi.rotate(90, 0, 0, 1);
        float[] matrix = new float[16];
        android.opengl.Matrix.setIdentityM(matrix, 0);
        poi.apply(matrix);
        float[] corner = new float[4];
        // Tracing (1, 0, 0): the 90° turn about z gives (0, 1, 0), the scale (0, 2, 0) and the
        // move (10, 2, 0), which the asserts check.
        android.opengl.Matrix.multiplyMV(corner, 0, matrix, 0, new float[] {1, 0, 0, 1}, 0);
        assertEquals(10, corner[0], 1e-4);
        assertEquals(2, corner[1], 1e-4);
    }

    /** The device's media store, as far as the screenshot uses it: it scans a file and serves it back. */
    public static class MediaStore extends ContentProvider {
        /**
         * The path of the last call; openFile serves that file for any uri.
         */
        private String scanned;

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            scanned = path;
            Bundle result = new Bundle();
            // Every call answers with the same content uri, whatever file it was given.
            result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return result;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new java.io.File(scanned), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Every delete reports one row removed.
            return 1;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports as a JPEG image.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aScreenshotIsSavedAsAFileToReviewAndSend() throws Exception {
        Robolectric.setupContentProvider(MediaStore.class, "media");
        Layar3DActivity ar = open("citytour");
        ListsTest.layOut(ar);
        LayerRenderer renderer = (LayerRenderer) field(ar, Layar3DActivity.class, "mRenderer");
        GL10 gl = gl();
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 480, 800);
        ar.findViewById(R.id.screenshot_button_take).performClick();
        // The take button sets the renderer's screenshotListener; the frame is drawn only once it
        // is set.
        waitFor(() -> field(renderer, com.pelvalia.camera.ARRenderer.class, "screenshotListener") != null);
        renderer.onDrawFrame(gl);
        java.io.File folder = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "layar");
        // Up to 50 rounds of settling and advancing the main looper by one second each, until the
        // layar folder holds a file.
        for (int i = 0; i < 50 && !(folder.exists() && folder.list().length > 0); i++) {
            settle();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        // If no file appeared, listFiles gives null or an empty array and this line throws.
        java.io.File shot = folder.listFiles()[0];
        assertTrue(shot.length() > 0);

        // The screen that reviews it: e-mail it, or retake it, which throws it away.
        settle();
        Activity screen = follow(ar);
        screen.findViewById(R.id.screenshot_button_use).performClick();
        // Item 0 of the alert dialog is expected to send by e-mail.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(screen.getIntent().getData(), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("City tour"));

        // A fresh screen with the same intent tests retake apart from the mail path.
        screen = start(ScreenshotActivity.class, screen.getIntent());
        screen.findViewById(R.id.screenshot_button_retake).performClick();
        // Retake deletes the saved file and leaves screenshot mode on.
        assertTrue(!shot.exists() && Layar3DActivity.SCREENSHOT_MODE);
    }
}
