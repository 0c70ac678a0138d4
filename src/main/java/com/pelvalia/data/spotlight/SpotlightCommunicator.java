package com.pelvalia.data.spotlight;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pelvalia.App;
import com.pelvalia.util.HttpManager;
import com.pelvalia.util.Logger;
import com.pelvalia.util.UriHelper;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class to handle all the communications with Layar's Spotlight
 * server.
 */
public class SpotlightCommunicator {

	public static final String TAG = Logger.generateTAG(SpotlightCommunicator.class);

	public interface SpotlightPOIsResponseHandler {
		public void handleResponse(SpotlightPOIsResponse response);
	}

	public interface LayerStreamsCountHandler {
		public void handleResponse(LayerStreamsCountResponse response);
	}

	private static final String SPOTLIGHT_HOST = "dev.pelvalia.com";
	private static final String SPOTLIGHT_POIS_URL = "/stream/api/items/";
	private static final String SPOTLIGHT_LAYER_COUNT_URL = "/stream/api/count/<layername>/";
	private static final String API_PATTERN_LAYERNAME = "<layername>";

	private final static int MODES_COUNT = 2;
	public final static int MODE_NEARBY = 0;
	public final static int MODE_SEARCH = 1;

	/**
	 * Arrays indexed by MODE_NEARBY and MODE_SEARCH keep one paging state for each mode. A null
	 * page key means the first page.
	 */
	private String[] mItemsPageKey = new String[MODES_COUNT];

	private boolean[] mItemsHasMore = new boolean[MODES_COUNT];

	private String mLastQuery = null;

	private UriHelper mUriHelper;

	public SpotlightCommunicator() {
		mUriHelper = UriHelper.getInstance();

		reset();
	}

	public void reset() {
		// Forgets the page keys and marks both modes as having more pages, so the next request
		// starts from the first page.
		for (int i = 0, ii = mItemsPageKey.length; i < ii; i++) {
			mItemsPageKey[i] = null;
			mItemsHasMore[i] = true;
		}
	}

	public boolean hasMore(int modeIndex) {
		return mItemsHasMore[modeIndex];
	}

	/**
	 * Get the nearby items received in the given coordinate.
	 * 
	 * @param latitude The latitude of the coordinate in WGS84.
	 * @param longitude The longitude of the coordinate in WGS84.
	 * @param handler The SpotlightPOIsResponseHandler that will perform the
	 *            operation with the response.
	 */
	public void getNearbyItems(double latitude, double longitude, final SpotlightPOIsResponseHandler handler) {
		// A nearby request resets search paging and the last query, so a later search starts again
		// from page one.
		mItemsPageKey[MODE_SEARCH] = null;
		mItemsHasMore[MODE_SEARCH] = true;

		mLastQuery = null;

		Uri.Builder builder = new Uri.Builder();
		builder.path(SPOTLIGHT_POIS_URL);

		mUriHelper.appendBasicParams(builder);
		mUriHelper.appendLocationParams(builder, latitude, longitude);

		if (mItemsPageKey[MODE_NEARBY] != null) {
			builder.appendQueryParameter("pageKey", mItemsPageKey[MODE_NEARBY]);
		}

		// Only nearby requests get the user's filter parameters. Search requests are sent without
		// them.
		_getItems(MODE_NEARBY, _addFilter(builder.build()), handler);
	}

	/**
	 * Get the items from the Spotlight server that are near the given
	 * coordinate and match the query search.
	 * 
	 * @param query The query to use in the search operation.
	 * @param latitude The latitude of the coordinate in WGS84.
	 * @param longitude The longitude of the coordinate in WGS84.
	 * @param handler The SpotlightPOIsResponseHandler that will perform the
	 *            operation with the response.
	 */
	public void getSearchItems(String query, double latitude, double longitude, final SpotlightPOIsResponseHandler handler) {

		// An empty or null query sends no request, and the handler is never called.
		if (!TextUtils.isEmpty(query)) {

			// A new query restarts search paging. Repeating the same query asks for the next page
			// with the stored key.
			if (!query.equals(mLastQuery)) {
				mLastQuery = query;
				mItemsHasMore[MODE_SEARCH] = true;
				mItemsPageKey[MODE_SEARCH] = null;
			}

			Uri.Builder builder = new Uri.Builder();
			builder.path(SPOTLIGHT_POIS_URL);

			mUriHelper.appendBasicParams(builder);
			mUriHelper.appendLocationParams(builder, latitude, longitude);

			if (mItemsPageKey[MODE_SEARCH] != null) {
				builder.appendQueryParameter("pageKey", mItemsPageKey[MODE_SEARCH]);
			}

			builder.appendQueryParameter("q", query);
			builder.appendQueryParameter("floaticonPercentage", "0");

			_getItems(MODE_SEARCH, builder.build(), handler);
		}
	}

	/**
	 * Get the number of items received for a specific layer.
	 * 
	 * @param layerName The name of the layer to request the count.
	 * @param latitude The latitude of the coordinate in WGS84.
	 * @param longitude The longitude of the coordinate in WGS84.
	 * @return A {@link LayerStreamsCountResponse} containing the information
	 *         from the request.
	 */
	public LayerStreamsCountResponse getLayerStreamCount(final String layerName, final double latitude, final double longitude) {
		// This method blocks on the network, so call it off the UI thread. Offline gives -10, an
		// empty layer name gives -3, malformed JSON gives -3 and an I/O failure gives -2.
		final LayerStreamsCountResponse response;

		if (!App.isOnline()) {
			response = new LayerStreamsCountResponse(-10);
		}
		else if (TextUtils.isEmpty(layerName)) {
			response = new LayerStreamsCountResponse(-3);
		}
		else {
			Uri.Builder builder = new Uri.Builder();
			builder.path(mUriHelper.fixLayer(SPOTLIGHT_LAYER_COUNT_URL, layerName));

			// appendBasicParams runs twice on the same builder here, once through getInstance()
			// and once through mUriHelper.
			UriHelper.getInstance().appendBasicParams(builder);
			mUriHelper.appendBasicParams(builder);
			mUriHelper.appendLocationParams(builder, latitude, longitude);

			final SpotlightFilterManager filterManger = SpotlightFilterManager.getInstance();
			if (!filterManger.isRangeLimitDefault()) {
				// The raw range preference is sent here. _addFilter sends getRangeLimit() instead,
				// which is scaled by 1.2.
				builder.appendQueryParameter("radius", Integer.toString(filterManger.range));
			}

			try {
				// build request
				final String url = builder.build().toString();
				final HttpGet request = new HttpGet(url);

				// execute request and get a response
				final String responseString = HttpManager.responseAsString(url.toString(), HttpManager.execute(new HttpHost(SPOTLIGHT_HOST), request));
				final JSONObject jsonObject = new JSONObject(responseString);

				response = LayerStreamsCountResponse.parseCount(jsonObject);
				if (response.radius != -1) {
					// A radius reported by the server replaces serverRange, which getRangeLimit()
					// uses while the range filter is at its default.
					SpotlightFilterManager.getInstance().serverRange = response.radius;
				}

			}
			catch (JSONException e) {
				// handle malformed JSON error
				return new LayerStreamsCountResponse(-3);
			}
			catch (IOException e) {
				// handle communication errors
				Log.e(TAG, "Error in communication with server when getting Spotlight POIs", e);
				return new LayerStreamsCountResponse(-2);
			}
		}

		return response;
	}

	/**
	 * Add the filter parameters to the given uri.
	 * 
	 * @param baseUri The uri to extend.
	 * @return The uri with the filter parameters appended.
	 */
	private Uri _addFilter(final Uri baseUri) {
		Uri.Builder builder = baseUri.buildUpon();

		final SpotlightFilterManager filterManger = SpotlightFilterManager.getInstance();
		if (!filterManger.isRangeLimitDefault()) {
			// Sends the range limit with a 20% margin. For example, a range of 1000 becomes
			// radius=1200.
			builder.appendQueryParameter("radius", Integer.toString(filterManger.getRangeLimit()));
		}

		if (!filterManger.isAllCategories()) {
			final String categories = filterManger.categories;
			builder.appendQueryParameter("categories", categories);
		}

		final String tags = filterManger.tags;
		if (!TextUtils.isEmpty(tags)) {
			builder.appendQueryParameter("tag", tags);
		}

		final String exclude = filterManger.getExcludedLayersAsList();
		if (!TextUtils.isEmpty(exclude)) {
			builder.appendQueryParameter("excludeLayers", exclude);
		}

		// Priced items are excluded only when the user has turned paid items off.
		if (!filterManger.paid) {
			builder.appendQueryParameter("showPriced", "0");
		}

		builder.appendQueryParameter("floaticonPercentage", "0");

		return builder.build();
	}

	/**
	 * The response arrives through a callback. Every outcome reaches the handler: the parsed
	 * response, -3 for bad JSON, -1 for an exception reported by HttpManager, -2 for an I/O
	 * failure and -10 when offline.
	 */
	private void _getItems(final int modeIndex, final Uri uri, final SpotlightPOIsResponseHandler handler) {
		if (App.isOnline()) {
			try {
				// build & execute request; get response
				final String url = uri.toString();

				final HttpGet request = new HttpGet(url);
				HttpManager.executeRequest(new HttpHost(SPOTLIGHT_HOST), request, new HttpManager.ResponseHandler() {

					public void handleResponse(String responseString) throws IOException {
						try {
							JSONObject jsonObject = new JSONObject(responseString);

							SpotlightPOIsResponse response = SpotlightPOIsResponse.parse_2(jsonObject);

							mItemsHasMore[modeIndex] = response.morePages;
							// The page key is kept only while more pages exist. On the last page
							// the previous key stays, and hasMore returns false.
							if (response.morePages) {
								mItemsPageKey[modeIndex] = response.nextPageKey;
							}

							if (response.radius != -1) {
								SpotlightFilterManager.getInstance().serverRange = response.radius;
							}

							handler.handleResponse(response);
						}
						catch (JSONException e) {
							// handle malformed JSON error
							handler.handleResponse(new SpotlightPOIsResponse(-3));
						}
					}

					public void handleException(Exception e) {
						handler.handleResponse(new SpotlightPOIsResponse(-1));
					}
				});

			}
			catch (IOException e) {
				// handle communication errors
				handler.handleResponse(new SpotlightPOIsResponse(-2));
				Log.e(TAG, "Error in communication with server when getting Spotlight POIs", e);
			}
		}
		else {
			handler.handleResponse(new SpotlightPOIsResponse(-10));
		}
	}

}
