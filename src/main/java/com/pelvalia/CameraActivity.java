/*
 * Launches the 3D view once this activity first gains window focus, handing it the camera preview.
 * In onCreate a Preview is built when the SDK version is above 3, registered with App and used as
 * the content view. The first focus gain after each resume starts Layar3DActivity for a result. A
 * close result finishes this activity; any other result lets the next focus gain launch it again.
 * onDestroy closes the sub-activity and clears the preview reference, tracking data and restore
 * points.
 */
package com.pelvalia;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.pelvalia.core.Preview;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.localytics.BaseLocalyticsActivity;
import com.pelvalia.util.Logger;
import com.pelvalia.util.MyConfig;

/**
 * Activity that captures images from the camera and displays them to the
 * screen.
 */
public class CameraActivity extends BaseLocalyticsActivity {
    private static final String TAG = Logger.generateTAG(CameraActivity.class);
    /**
     * Request code for the Layar3DActivity launch; onActivityResult and finishActivity both match
     * on it.
     */
    private static final int SUBACTIVITY_3D_ACTIVITY = 0x200;
    public static final int RESULT_CLOSE_AR = 1;
    /**
     * True once the 3D activity has been started, so further focus gains do not launch it again;
     * onResume and any result other than RESULT_CLOSE_AR reset it.
     */
    private boolean isInit = false;
    /**
     * Set by onPause, sent as the "AR:resume" extra on the next launch, then cleared, so the 3D
     * activity can tell a return from a first start.
     */
    private boolean paused = false;
    public static boolean doNotShowClueMenue = false;

    private Preview preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doNotShowClueMenue = false;
        
        // On SDK version 3 or lower no preview is built and no content view is set, so
        // startOpenGlView hands null to Layar3DActivity.
        if (MyConfig.getSdkVersion() > 3) {
            preview = new Preview(this);
            App.setCameraPreviewInstance(preview);        	
        	setContentView(preview);
        }

        SQLiteDatabase.releaseMemory();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (!isInit)
                startOpenGlView();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An activity that is already finishing restarts itself with the intent from getIntent,
        // which setIntent is never called to replace here.
        if (isFinishing()) {
            startActivity(getIntent());
        }
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInit = false;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	finishActivity(SUBACTIVITY_3D_ACTIVITY);
    	Layar3DActivity.preview = null;
        App.getTrackingManager().cleanData();
        App.clearRestorePoints(getApplicationContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SUBACTIVITY_3D_ACTIVITY) {
            if (resultCode == RESULT_CLOSE_AR) {
                preview = null;
                if (!isFinishing()) {
                    finish();
                }
            } else {
                isInit = false;
            }
        }
    }

    private void startOpenGlView() {
        // A View cannot travel in an Intent, so the preview goes through a static field and must
        // be set before the activity starts.
        Layar3DActivity.preview = preview;
        Intent i = new Intent(CameraActivity.this, Layar3DActivity.class);
        // All extras of the launching intent are copied first; "layer" and "AR:resume" are put
        // after them, so they override any same-named keys.
        i.putExtras(getIntent());
        i.putExtra("layer", LayerManager.getLayerManager().layerHandler.getCurrentLayer());
        i.putExtra("AR:resume", paused);
        this.startActivityForResult(i, SUBACTIVITY_3D_ACTIVITY);
        isInit = true;
        paused = false;
    }
}
