package com.pelvalia.data.spotlight;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Cluster returned by Layars' Spotlight server.
 */
public class SpotlightCluster extends SpotlightItem {

	private int range;

	/*
	 * A List of Spotlight items clustered araound the cluster's center.
	 * @see getItems() method
	 */
	private List<SpotlightItem> items;

	/**
	 * Create a {@link SpotlightCluster} from the given {@link JSONObject}.
	 * 
	 * @param jsonCluster the JSONObject from where the values will be parsed.
	 * @return A {@link SpotlightCluster} with the values parsed from the
	 *         jsonCluster.
	 * @throws JSONException If any error occur when parsing the JSONObject.
	 */
	public static SpotlightCluster parse(final JSONObject jsonCluster) throws JSONException {
		final SpotlightCluster cluster = new SpotlightCluster();

		// The shared SpotlightItem fields are filled in first; then the fields only a cluster has.
		SpotlightItem.parse(jsonCluster, cluster);

		// "range" is required, and a cluster without it fails to parse.
		cluster.range = jsonCluster.getInt("range");

		// check if it has the items group inside it
		if (jsonCluster.has("items")) {
			// Nested items are optional. When the key is absent, getItems() returns null rather
			// than an empty list.
			cluster.items = SpotlightPOIsResponse.parseItems(jsonCluster.getJSONArray("items"));
		}

		return cluster;
	}

	public int getRange() {
		return range;
	}

	/**
	 * Retrieve the grouped items that this cluster covers.
	 * 
	 * @return A List with the Spotlight Items by this cluster.
	 */
	public List<SpotlightItem> getItems() {
		return items;
	}

	@Override
	public String getType() {
		return SpotlightItem.TYPE_CLUSTER;
	}

}
