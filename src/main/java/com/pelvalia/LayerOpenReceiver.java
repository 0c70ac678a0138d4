/*
 * Turns an incoming link into a layer URI and loads that layer behind a progress dialog, with the
 * result going to LayerLoadCallback. If it cannot map the link, layerUri stays null and the
 * activity finishes at once. The static openLayer and saveLayer store a layer in the content
 * provider and launch the geo AR view.
 */
package com.pelvalia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.loader.LayerLoadListener;
import com.pelvalia.loader.LayerLoadResult;
import com.pelvalia.loader.LayerLoader;
import com.pelvalia.provider.LayarProvider;
import com.pelvalia.provider.LayerContract;
import com.pelvalia.provider.LayerValues;
import com.pelvalia.provider.ProviderUpdater;

/**
 * Opens a layer from a layar:// or layarshare:// link, or from a web open link.
 */
public class LayerOpenReceiver extends Activity {
	private static final String TAG = LayerOpenReceiver.class.getSimpleName();

	private LayerLoadListener<LayerLoadResult> loadCallback = new LayerLoadCallback(this);

	private ProgressDialog progressDialog;

	/**
	 * Set in onCreate for a recognized link and null otherwise.
	 */
	Uri layerUri;

	private void loadLayerFromUri() {
		if (layerUri == null) {
			finish();
		} else {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getText(R.string.progress_loading_layer));
			progressDialog.show();
			LayerLoader loader = new LayerLoader(layerUri.getHost());
			loader.load(loadCallback);
		}
	}

	public static void openLayer(Context context, Layer20 layer) {
		// Saves first, so the layer is already in the stored and recent lists when the AR view
		// opens.
		saveLayer(context, layer);
		Intent intent = new Intent(context, LayarGeoActivity.class);
		intent.putExtra(LayarGeoActivity.EXTRA_LAYER, layer);
		context.startActivity(intent);
	}

	public static void saveLayer(Context context, Layer20 layer) {
		// Transient layers are never written.
		if (!layer.isTransient()) {
			ContentResolver resolver = context.getContentResolver();
			ContentValues contentValues = LayerContract.toValues(layer);
			ProviderUpdater.upsert(resolver, LayarProvider.LAYERS_URI, contentValues, LayerContract.whereClause(layer), null);

			ContentValues layerValues = LayerValues.toValues(layer);
			// Any recent entry matching the layer is deleted before the insert, so opening a layer
			// again leaves one recent row instead of duplicates.
			resolver.delete(LayarProvider.RECENT_LAYERS_URI, LayerValues.whereClause(layer), null);
			resolver.insert(LayarProvider.RECENT_LAYERS_URI, layerValues);
		}
	}


	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);

		Intent intent = getIntent();
		intent.getAction();
		Uri data = intent.getData();
		String dataString = intent.getDataString();

		String scheme = data.getScheme();

		if (TextUtils.equals(scheme, "layar") || TextUtils.equals(scheme, "layarshare")) {
			layerUri = data;
		} else if (dataString.startsWith("http://m.arbrowser.example/open/")) {
			String uriString = dataString.replace("http://m.arbrowser.example/open/", "layar://");
			layerUri = Uri.parse(uriString);
		}

		loadLayerFromUri();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Null when no load was started, as when the link was not recognized.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

}
