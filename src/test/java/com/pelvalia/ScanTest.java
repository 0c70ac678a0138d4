/*
 * Drives the scan screen with a synthetic camera. scan() starts the screen, reads its private
 * CameraManager and Camera by reflection, and presses the scan button. It then fires the autofocus
 * and preview callbacks with a one-colour frame sized to the preview, and settles so the lookup
 * finishes. The tests then check which screen the result opens.
 */
package com.pelvalia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import com.pelvalia.camera.CameraManager;
import com.pelvalia.data.layer.LayerManager;

import org.junit.Test;

/** Finding layers by a photo from the scan screen. */
public class ScanTest extends AppTest {

    /** Takes a photo of a plain colour with the scan screen's camera, as its button does. */
    private ScanActivity scan(int r, int g, int b) throws Exception {
        appStarted();
        ScanActivity scan = start(ScanActivity.class, new Intent());
        CameraManager cameras = (CameraManager) field(scan, ScanActivity.class, "cameraManager");
        Camera camera = (Camera) field(cameras, CameraManager.class, "camera");
        scan.findViewById(R.id.scan_button).performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        shadowOf(camera).invokePreviewCallback(frame(r, g, b, cameras.getPreviewWidth(), cameras.getPreviewHeight()));
        settle();
        return scan;
    }

    /** A camera frame (NV21) of one colour. */
    private static byte[] frame(int r, int g, int b, int width, int height) {
        // NV21 is a full Y plane of width*height bytes, followed by interleaved V,U pairs at
        // quarter resolution, so the size is width*height*3/2. For a 4x2 frame that is 8 Y bytes,
        // then V,U,V,U.
        byte[] frame = new byte[width * height * 3 / 2];
        // Integer RGB to YUV conversion: Y is offset by 16, and U and V are centred on 128.
        byte y = (byte) (16 + (66 * r + 129 * g + 25 * b) / 256);
        byte u = (byte) (128 + (-38 * r - 74 * g + 112 * b) / 256);
        byte v = (byte) (128 + (112 * r - 94 * g - 18 * b) / 256);
        for (int i = 0; i < frame.length; i++) {
            frame[i] = i < width * height ? y : (i - width * height) % 2 == 0 ? v : u;
        }
        return frame;
    }

    @Test
    public void aPhotoMatchingOneLayerOpensIt() throws Exception {
        ScanActivity scan = scan(0xD0, 0x20, 0x20);
        Intent opened = shadowOf(scan).getNextStartedActivity();
        assertEquals(Layar3DActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("scanposter", LayerManager.getLayerManager().layerHandler.getCurrentLayer().name);
        start(Layar3DActivity.class, opened);
        // Opening the layer view registers the layer's tracking reference. waitFor polls the
        // tracking manager's private refCounts until it holds "scanposter-ref".
        waitFor(() -> ((java.util.Map<?, ?>) field(App.getTrackingManager(), com.pelvalia.tracking.TrackingManager.class,
                "refCounts")).containsKey("scanposter-ref"));
    }

    @Test
    public void aPhotoMatchingTwoLayersListsThem() throws Exception {
        ScanActivity scan = scan(0x20, 0x60, 0xD0);
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(SearchLayersActivity.class.getName(), next.getComponent().getClassName());
        // Two matches open the search screen instead of a layer, with the results handed over in
        // the "search:results" extra.
        LayerManager.LayersResponse found = next.getParcelableExtra("search:results");
        assertEquals(2, found.layers.size());
    }
}
