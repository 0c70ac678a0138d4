/*
 * Fetches one layer off the UI thread while an indeterminate progress dialog is shown. It then
 * makes that layer the current one and opens it, or reports the error. The dialog is shown in
 * onPreExecute and dismissed in onPostExecute, and cancelling the dialog cancels the task. The
 * first execute argument goes to the layer manager's getLayer. An optional second argument is
 * stored on the layer as its recognized reference image.
 */
package com.pelvalia.data.layer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvalia.ActivityHelper;
import com.pelvalia.R;
import com.pelvalia.util.Logger;

public class OpenLayerTask extends AsyncTask<String, Void, LayerManager.LayerResponse> implements DialogInterface.OnCancelListener {

	@SuppressWarnings("unused")
	private static final String TAG = Logger.generateTAG(OpenLayerTask.class);

	public static final int ACTION_LAUNCH = 1;

	final Context mContext;
	final LayerManager mLayerManager;
	final ProgressDialog mDialog;
	final int mAction;
	final Bundle mExtras;

	private boolean forceOpen = false;
	
	private OpenLayerTask(Context context, int action, Bundle extras) {
		// An activity context is required because the task builds a ProgressDialog on it, so the
		// application context is rejected up front.
		if(context.getApplicationContext() == context) {
			throw new IllegalArgumentException("Don't use application context for " + OpenLayerTask.class.getSimpleName() + "!");
		}
		mContext = context;
		mExtras = extras;
		mAction = action;

		mLayerManager = LayerManager.getLayerManager();

		mDialog = new ProgressDialog(context);
		mDialog.setMessage(context.getResources().getText(R.string.details_loading));
		mDialog.setIndeterminate(true);
		mDialog.setOnCancelListener(this);
	}

	public OpenLayerTask(Context context, int action) {
		this(context, action, null);
	}

	public OpenLayerTask(Context context, int action, boolean forceOpen) {
		this(context, action, null);
		this.forceOpen = forceOpen;
	}

	protected LayerManager.LayerResponse doInBackground(String... params) {
		LayerManager.LayerResponse response = mLayerManager.getLayer(params[0]);
		
		// The second argument is applied only when it is non-empty and a layer came back.
		if(params.length > 1 && response.layer != null && !TextUtils.isEmpty(params[1])) {
			response.layer.recognizedReferenceImage = params[1];
		}
		
		return response;
	}

	protected void onPreExecute() {
		mDialog.show();
	}
	
	protected void onPostExecute(LayerManager.LayerResponse result) {
		mDialog.dismiss();
		// Response code 10 shows a short toast and 911 shows the helper's dialog. Any other
		// failure goes to the generic download error handling.
		if(!result.isSuccessful()) {
			// 10: layer no longer exists
			if(result.responseCode == 10) {
				final Toast t = Toast.makeText(mContext, R.string.error_layer_deleted, Toast.LENGTH_SHORT);
				t.show();
			}
			else if (result.responseCode == 911) {
				ActivityHelper.showDialog(mContext);
			}
			else {
				ActivityHelper.downloadErrorHandling(mContext,result.responseCode);
			}
		}
		else {
			final Layer20 layer = result.layer;
			mLayerManager.layerHandler.setCurrentLayer(layer, true);
			// Force-opening hands the fetched layer over directly. Otherwise the layer is opened
			// as the current layer that was just set.
			if (forceOpen) {
				LayerHelper.forceOpenLayer(mContext, mExtras, null, layer);
			} else {
				LayerHelper.openCurrentLayer(mContext, mExtras, null);
			}
		}
	}


	public void onCancel(DialogInterface dialog) {
		this.cancel(true);
	}
}
