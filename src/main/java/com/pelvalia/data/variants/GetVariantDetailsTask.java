/*
 * Loads variant details off the UI thread behind an indeterminate, cancellable progress dialog and
 * hands the result to the handler given at construction. doInBackground asks the variants manager
 * for the stored id, wraps the code and layers in a VariantDetailsResponse and stores it through
 * the task's own handleResponse. onPostExecute then dismisses the dialog and forwards that stored
 * response, unless the task was cancelled. Cancelling the dialog cancels the task and sends the
 * handler null instead.
 */
package com.pelvalia.data.variants;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.pelvalia.App;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.R;

public class GetVariantDetailsTask extends AsyncTask<Void, Void, Void> implements
		VariantCommunicator.VariantDetailsHandler, DialogInterface.OnCancelListener {

	private VariantCommunicator.VariantDetailsHandler mHandler;
	private VariantDetailsResponse mResponse;
	private final ProgressDialog mDialog;
	private final String mId;

	public GetVariantDetailsTask(Context context, String layerName,
			VariantCommunicator.VariantDetailsHandler handler) {
		mHandler = handler;
		// The layer name is the id later passed to getVariantDetails.
		mId = layerName;
		mDialog = new ProgressDialog(context);
		mDialog.setMessage(context.getResources().getText(R.string.details_loading));
		mDialog.setIndeterminate(true);
		mDialog.setOnCancelListener(this);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mDialog.show();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Runs on the worker thread; the result is kept through handleResponse for onPostExecute.
		LayerManager.LayersResponse layers = App.getVariantsManager().getVariantDetails(mId, null);
		VariantDetailsResponse response = new VariantDetailsResponse(layers.responseCode);
		response.layers = layers.layers;
		// This only stores the response in mResponse. The caller's handler is reached later, on
		// the UI thread, in onPostExecute.
		handleResponse(response);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		mDialog.dismiss();
		// A cancelled task skips this because onCancel has already sent the handler null.
		if (!isCancelled() && mHandler != null) {
			mHandler.handleResponse(mResponse);
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		mDialog.dismiss();
		cancel(true);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancel(true);
		if (mHandler != null) {
	        mHandler.handleResponse(null);
		}
	}

	@Override
	public void handleResponse(VariantDetailsResponse response) {
		mResponse = response;
	}

}
