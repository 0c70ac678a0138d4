/*
 * Fetches one layer by name in the background behind a cancelable progress dialog, then acts on
 * the result on the UI thread. On failure it shows a toast chosen by the response code. For a
 * launch action it checks the layer's status. It then opens payment for a layer that is not free,
 * or records the layer as current and starts the activity for the manager's default view. The
 * details action only loads the layer. Cancelling the dialog cancels the task.
 */
package com.pelvalia.data.layer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.pelvalia.ARHelper;
import com.pelvalia.LayarListActivity;
import com.pelvalia.OneLayer3DActivity;
import com.pelvalia.OneLayerMapActivity;
import com.pelvalia.PaymentProviderChooser;
import com.pelvalia.R;
import com.pelvalia.util.Util;

/**
 * A facility to own layer loading and to avoid duplicate code. This is AsyncTask allowing to query Layer information,
 * do something with it and spawn appropriate Activities. A progress dialog is shown while this task is running.
 */
public class LoadNewLayerTask extends AsyncTask<String, Void, LayerManager.LayerResponse> implements DialogInterface.OnCancelListener {

    private static final String TAG = Util.generateTAG(LoadNewLayerTask.class);

    public static final int ACTION_LAUNCH = 1;

    public static final int ACTION_LAUNCH_POI = 2;

    public static final int ACTION_DETAILS = 3;

    /**
     * Set only in doInBackground for ACTION_LAUNCH_POI, and read later in onPostExecute on the UI
     * thread; for other actions it stays null.
     */
    String mPoiId;

    final Context mContext;

    final Bundle mExtras;

    final int mAction;

    /**
     * Obtained through the application context so the manager is not tied to the activity passed
     * in.
     */
    final LayerManager mLayerManager;

    /**
     * The dialog is built on the activity context, which the check in the constructor enforces.
     */
    final ProgressDialog mDialog;

    /**
     * @param action
     *            one of ACTION_LAUNCH, ACTION_LAUNCH_POI or ACTION_DETAILS
     */
    public LoadNewLayerTask(Context context, final int action) {
        this(context, action, null);
    }

    /**
     * @param action
     *            one of ACTION_LAUNCH, ACTION_LAUNCH_POI or ACTION_DETAILS
     * @param extras
     */
    public LoadNewLayerTask(Context context, final int action, final Bundle extras) {
        if (context.getApplicationContext() == context) {
            // The usage of a wrong (application) context is discovered
            // here by comparing singletons.
            throw new IllegalArgumentException("Don't use application context for " + LoadNewLayerTask.class.getSimpleName() + "!");
        }
        mContext = context;
        mExtras = extras;
        mAction = action;
        mLayerManager = LayerManager.getLayerManager(context.getApplicationContext());

        mDialog = new ProgressDialog(context);
        mDialog.setMessage(context.getResources().getText(R.string.details_loading));
        mDialog.setIndeterminate(true);

        // Dismissing the dialog with back calls onCancel, which cancels the task.
        mDialog.setOnCancelListener(this);
    }

    @Override
    protected LayerManager.LayerResponse doInBackground(String... args) {

        if (ACTION_LAUNCH_POI == mAction) {
            // The POI id is an optional second argument; without it mPoiId stays null and the
            // layer opens with a null POI.
            if (args.length > 1) {
                mPoiId = args[1];
            }
        }
        // args[0] is the layer name and is required; execute with no arguments fails here.
        return mLayerManager.getLayer(args[0]);
    }

    @Override
    protected void onPreExecute() {
        mDialog.show();
    };

    @Override
    protected void onPostExecute(LayerManager.LayerResponse result) {
        mDialog.dismiss();

        // The dialog is dismissed first, so it closes whatever the outcome.
        if (!result.isSuccessful()) {
            Util.warn(TAG, "WARNING! Layer loading failed");

            // Response code 10 shows the layer-deleted message; every other failure shows the
            // generic can't-access message.
            if (result.responseCode == 10) {
                Toast.makeText(mContext, R.string.error_layer_deleted, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, R.string.error_cant_access_layer, Toast.LENGTH_LONG).show();
            }
        } else {
            Layer20 layer = result.layer;

            switch (mAction) {
            case ACTION_LAUNCH:
            case ACTION_LAUNCH_POI:
                // Nothing below runs when checkStatus returns true; control then falls through to
                // the ACTION_DETAILS case, which does nothing.
                if (!LayerHelper.checkStatus(mContext, layer)) {

                    if (!LayerHelper.isFree(layer)) {
                        Util.debug(TAG, "-- layer is premium and not purchased: " + layer.name);

                        Intent intent = new Intent(mContext, PaymentProviderChooser.class);
                        // The payment chooser gets the layer name under the "layerId" extra.
                        intent.putExtra("layerId", layer.name);

                        mContext.startActivity(intent);

                    } else {

                        // With a POI id the current layer is set through the overload that takes
                        // that id; otherwise through the boolean overload.
                        if (ACTION_LAUNCH_POI == mAction) {
                            Util.debug(TAG, "-- opening layer: " + layer.name + " poi: " + mPoiId);
                            mLayerManager.layerHandler.setCurrentLayer(layer, mPoiId);
                        } else {
                            Util.debug(TAG, "-- opening layer: " + layer.name);
                            mLayerManager.layerHandler.setCurrentLayer(layer, !(ACTION_DETAILS == mAction));
                        }

                        Intent intent = new Intent("com.pelvalia.OPEN_MAP");
                        // The default view picks the target activity; only the AR view also has
                        // ARHelper add the layer and POI id to the intent. Any other value leaves
                        // the intent with just its action string.
                        switch (mLayerManager.defaultView) {
                        case AR:
                            intent.setClass(mContext, OneLayer3DActivity.class);
                            ARHelper.fixIntent(mContext, intent, "layer", mPoiId);
                            break;
                        case MAP:
                            intent.setClass(mContext, OneLayerMapActivity.class);
                            break;
                        case LIST:
                            intent.setClass(mContext, LayarListActivity.class);
                            break;
                        default:
                            break;
                        }

                        // Caller extras are added last, so they can overwrite a key already put on
                        // the intent.
                        if (null != mExtras) {
                            intent.putExtras(mExtras);
                        }

                        mContext.startActivity(intent);
                    }
                    break;
                }

            // Reached directly for ACTION_DETAILS, or by fall-through from a launch action whose
            // status check returned true.
            case ACTION_DETAILS:
                break;
            

            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cancel(true);

    }

}
