/*
 * Bundles a layer with its hotspot POIs and reference images so they can be stored as JSON or
 * passed on as a Parcel. fromJson and toJson convert to and from an object with a required "layer"
 * key and optional "hotspots" and "referenceImages" arrays. The Parcel constructor reads fields in
 * the order writeToParcel writes them: the layer, the hotspot count and items, then the reference
 * image count and items.
 */
package com.pelvalia.savedcontent;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvalia.data.POI;
import com.pelvalia.data.PoiParser;
import com.pelvalia.data.ReferenceImage;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedContent implements Parcelable {
	
	private Layer20 layer;
	private List<POI> hotspots;
	private List<ReferenceImage> referenceImages;
	
	/**
	 * Used by fromJson, which fills every field itself.
	 */
	private SavedContent() {
		
	}
	
	public SavedContent(Layer20 layer, List<POI> hotspots, List<ReferenceImage> referenceImages) {
		this.layer = layer;
		this.hotspots = hotspots;
		this.referenceImages = referenceImages;
	}
	
	public static SavedContent fromJsonString(String jsonString) throws JSONException {
		JSONObject json = new JSONObject(jsonString);
		return fromJson(json);
	}
	
	public static SavedContent fromJson(JSONObject json) throws JSONException {
		SavedContent result = new SavedContent();
		
		// getJSONObject throws JSONException when "layer" is missing, whereas the two arrays below
		// may be absent and then leave empty lists.
		LayerParser layerLoader = new LayerParser(json.getJSONObject("layer"));
		// The layer is parsed first because each hotspot is parsed against it.
		result.layer = layerLoader.parse();
		result.hotspots = new ArrayList<POI>();
		result.referenceImages = new ArrayList<ReferenceImage>();
		
		JSONArray hotspotsArray = json.optJSONArray("hotspots");
		if (hotspotsArray != null) {
			for (int i = 0; i < hotspotsArray.length(); i++) {
				JSONObject hotspotJson = hotspotsArray.getJSONObject(i);
				result.hotspots.add(PoiParser.parse(result.layer, hotspotJson, null));
			}
		}
		
		JSONArray referenceImagesArray = json.optJSONArray("referenceImages");
		if (referenceImagesArray != null) {
			for (int i = 0; i < referenceImagesArray.length(); i++) {
				JSONObject ri = referenceImagesArray.getJSONObject(i);
				result.referenceImages.add(ReferenceImage.fromJson(ri));
			}
		}
		
		return result;
	}
	
	public Layer20 getLayer() {
		return layer;
	}
	
	public List<POI> getHotspots() {
		return hotspots;
	}
	
	public List<ReferenceImage> getReferenceImages() {
		return referenceImages;
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("layer", layer.toJson());
		// A null list is skipped and its key is left out, and fromJson reads such output back as
		// an empty list.
		if (hotspots != null) {
			JSONArray hotspotsArray = new JSONArray();
			for (POI poi : hotspots) {
				hotspotsArray.put(poi.toJson());
			}
			result.put("hotspots", hotspotsArray);
		}
		if (referenceImages != null) {
			JSONArray referenceImagesArray = new JSONArray();
			for (ReferenceImage ri : referenceImages) {
				referenceImagesArray.put(ri.toJson());
			}
			result.put("referenceImages", referenceImagesArray);
		}
		return result;
	}
	
	/**
	 * Creator for Parcels
	 */
	public static final Parcelable.Creator<SavedContent> CREATOR = new SavedContentCreator();
	
	/**
	 * Each list's count comes before its items, so reads must follow writeToParcel's order exactly
	 * or later values are read from the wrong position.
	 */
	SavedContent (Parcel source) {
		layer = source.readParcelable(Layer20.class.getClassLoader());
		hotspots = new ArrayList<POI>();
		int hotspotsCount = source.readInt();
		for (int i = 0; i < hotspotsCount; i++) {
			hotspots.add((POI) source.readParcelable(POI.class.getClassLoader()));
		}
		referenceImages = new ArrayList<ReferenceImage>();
		int referenceImagesCount = source.readInt();
		for (int i = 0; i < referenceImagesCount; i++) {
			referenceImages.add((ReferenceImage) source.readParcelable(ReferenceImage.class.getClassLoader()));
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(layer, 0);
		// Unlike toJson, both lists must be non-null here because size() is called on them.
		dest.writeInt(hotspots.size());
		for (POI poi : hotspots) {
			dest.writeParcelable(poi, 0);
		}
		dest.writeInt(referenceImages.size());
		for (ReferenceImage referenceImage : referenceImages) {
			dest.writeParcelable(referenceImage, 0);
		}
	}
	
}
