package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvalia.data.layer.Layer20;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Update changes the list of hotspots for a layer. New POIs can be added, or existing POIs can be removed.
 */
public class Update implements Parcelable {
  /** POIs added by this update. */
  public final List<POI> hotspots = new ArrayList<POI>();
	
  /** IDs of POIs that should be deleted from the layer. */
  public final List<String> deletedHotspots = new ArrayList<String>();

  public Update() {
  }

  /**
   * Parses an Update from the JSON object describing it.
   */
  public static Update fromJson(JSONObject updateJSON, Layer20 layer, String layerName) throws JSONException {
    Update update = new Update();

    POI poi;

    if (updateJSON.has("hotspots")) {
      JSONArray poiArray = updateJSON.getJSONArray("hotspots");
      for (int i = 0; i < poiArray.length(); i++) {
        // Entries the parser returns as null are skipped, so hotspots may hold fewer POIs than the
        // JSON array.
        poi = PoiParser.parse(layer, poiArray.getJSONObject(i), layerName);
        if (poi != null) {
          update.hotspots.add(poi);
        }
      }
    }

    // Either key may be absent; the matching list then stays empty, never null.
    if (updateJSON.has("deletedHotspots")) {
      JSONArray deletedHotspots = updateJSON.getJSONArray("deletedHotspots");
      for (int i = 0; i < deletedHotspots.length(); i++) {
        // getString throws JSONException for a missing element, which fails the whole update and,
        // through EventHandler.fromJson, the whole handler.
        update.deletedHotspots.add(deletedHotspots.getString(i));
      }
    }

    return update;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

  }

  /**
   * A creator class for Parcel objects. It's used to deserialize instances of Update.
   */
  public static final Parcelable.Creator<Update> CREATOR = new Parcelable.Creator<Update>() {
		public Update createFromParcel(Parcel source) {
      return new Update(source);
		}
		
		public Update[] newArray(int size) {
      return new Update[size];
		}
  };

  /**
   * Deserializes an Update instance from a Parcel.
   */
	Update(Parcel in) {
	}
}
