package com.pelvalia.data.spotlight;

import com.pelvalia.data.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to represent a Spotlight's response for a Spotlight count query
 * 
 */
public class LayerStreamsCountResponse extends Response {
	public int count;
	public int radius;

	public static Response parse(final JSONObject response) throws JSONException {
		return parseCount(response);
	}

	public LayerStreamsCountResponse(int code) {
		super(code);
	}

	public LayerStreamsCountResponse(Response response) {
		super(response);
	}

	/**
	 * Generate a {@link LayerStreamsCountResponse} from the given {@link JSONObject}.
	 * 
	 * @param json The JSONObject containing the information.
	 * @return The {@link LayerStreamsCountResponse} generated from the given
	 *         {@link JSONObject}
	 * @throws JSONException if any error occur when parsing the JSONObject.
	 */
	public static LayerStreamsCountResponse parseCount(final JSONObject json) throws JSONException {
		LayerStreamsCountResponse countResponse = new LayerStreamsCountResponse(Response.parse(json));

		if (countResponse.isSuccessful()) {
			// Only a successful response carries a count, and a missing "count" key then throws
			// JSONException. A failed response keeps count and radius at 0.
			countResponse.count = json.getInt("count");
			// A response without a radius gives -1, which callers read as "no server range to
			// adopt".
			countResponse.radius = json.optInt("radius", -1);
		}

		return countResponse;
	}

}
