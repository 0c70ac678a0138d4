/*
 * Shared constants and static helpers for launching and relaunching the AR activities. Activities
 * that implement ARView report their type and data id. startActivity and fixIntent copy these into
 * the EXTRAS_RESTART_AR_VIEW and EXTRAS_DATA_ID extras of an intent for another screen.
 * needRestart and restartArView later read them back from that screen's intent and relaunch the AR
 * view through startArView. In landscape, launch intents also carry a boolean "fixzorder" extra.
 */
package com.pelvalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

public class ARHelper {

    public static final String TYPE_LAYER = "layer";
    public static final String TYPE_MESSAGES_AROUND = "message around";
    public static final String TYPE_ONE_MESSAGE = "one message";
    public static final String TYPE_STREAM = "stream";
    
    public static final String EXTRAS_RESTART_AR_VIEW = "AR:restartARView";
    public static final String EXTRAS_DATA_ID = "AR:dataId";

    /**
     * Private constructor, since the class only holds constants, the ARView contract and static
     * methods.
     */
    private ARHelper() {

    }

    /**
     * Helper interface for all two dimensions activities
     *
     */
    public static interface ARView {
        /**
         * Get activity type
         * @return activity type [stream, layer, message around, one message]
         * @see ARHelper
         */
        String getType();

        /**
         * Get activity dataId
         * @return dataId
         */
        String getDataId();
    }

    /**
     * True only when the context object itself implements ARView; for any other context,
     * startActivity does nothing.
     */
    public static boolean isArView(Context context) {
        return context instanceof ARView;
    }

    /**
     * Only TYPE_LAYER maps to an activity here; any other type, and a null type, start nothing.
     * setFlags replaces all flags with REORDER_TO_FRONT, so a running OneLayer3DActivity is
     * brought forward rather than created again.
     */
    public static void startArView(Context context, String type, String dataId) {
        if(type != null){
            Intent intent = null;
        	if(type.equals(TYPE_LAYER)){
        		intent = new Intent(context, OneLayer3DActivity.class);
        	}
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                	intent.putExtra("fixzorder", true);
                }
                intent.putExtra(EXTRAS_DATA_ID, dataId);
                context.startActivity(intent);
            }
        }
    }

    public static void restartArView(Activity activity) {
        //restart the ar activity with accurate data
        Intent intent = activity.getIntent();
        // If the activity was not started with the restart extra, nothing happens; a missing data
        // id is passed on as null.
        String type = intent.getStringExtra(EXTRAS_RESTART_AR_VIEW);
        if (type != null) {
            String dataId = intent.getStringExtra(EXTRAS_DATA_ID);
            startArView(activity, type, dataId);
        }
    }

    /**
     * start new activity and pass current arvie type and dataId
     * @param context
     * @param cls
     */
    public static void startActivity(Context context, Class<?> cls) {
        if (isArView(context)) {
            ARView arview = (ARView) context;

            Intent intent = new Intent(context, cls);
             // The type is stored even when it is null, and then needRestart reports false. The id
             // extra is left out when null: Spotlight3DActivity, for example, yields type "stream"
             // and no id.
             intent.putExtra(EXTRAS_RESTART_AR_VIEW, arview.getType());
            String id = arview.getDataId();
            if (id != null) {
                 intent.putExtra(EXTRAS_DATA_ID, id);
            }

            context.startActivity(intent);
        }
    }

    public static void fixIntent(Context c, Intent i, String type, String dataId, boolean reorder) {
         i.putExtra(EXTRAS_RESTART_AR_VIEW, type);
        if (dataId != null) {
             i.putExtra(EXTRAS_DATA_ID, dataId);
        }

        if (reorder) {
            // setFlags replaces any flags the caller had already set on the intent.
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        // flag the POI z-order fix in landscape
        if(c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // In portrait no extra is written, so "fixzorder" is only ever added, never set to
            // false.
            i.putExtra("fixzorder", true);
        }
    }

    public static void fixIntent(Context context, Intent intent, ARView arview, boolean reorder) {
        fixIntent(context, intent, arview.getType(), arview.getDataId(), reorder);
    }

    /**
     * Both short forms set reorder to true.
     */
    public static void fixIntent(Context context, Intent intent, ARView arview) {
        fixIntent(context, intent, arview.getType(), arview.getDataId(), true);
    }

    public static void fixIntent(Context context, Intent intent, String type, String dataId) {
        fixIntent(context, intent, type, dataId, true);
    }


    /**
     * Checks only that the type extra is present; the data id may be absent.
     */
    public static boolean needRestart(Intent intent) {
        String type = intent.getStringExtra(EXTRAS_RESTART_AR_VIEW);
        return type != null;
    }
}
