/*
 * Holds a titled group of layers that is built from a JSON object and passed between Android
 * components as a Parcelable. parse fills in the id, the title, an icon URL picked by the image
 * manager's icon size key, and the layer list through the layer manager. writeToParcel and the
 * Parcel constructor must keep the same field order, or the fields will be read back into the
 * wrong members.
 */
package com.pelvalia.data.layer;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.util.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Grouped bin of layers.
 * 
 */
public class LayersGroup implements Parcelable {

	@SuppressWarnings("unused")
	private static final String TAG = Logger.generateTAG(LayersGroup.class);

	public int id;
	public String title;
	public String imageUrl;
	public ArrayList<Layer20> layers = new ArrayList<Layer20>();

	/**
	 * Parse JSON.
	 * 
	 * @param json
	 */
	public static LayersGroup parse(JSONObject json) {
		LayersGroup group = null;
		// Returns null, not an empty group, when the JSON is null or has no layers array.
		if (json != null && json.optJSONArray("layers")!=null) {
			group = new LayersGroup();
			group.id = json.optInt("id");
			group.title = json.optString("title");
			JSONObject image_urls = json.optJSONObject("image_urls");
			if (image_urls != null) {
				group.imageUrl =  image_urls.optString(ImageManager.getIconsSize());
			}
			// The whole group object is turned back into text for the layer parser, together with
			// this group's list.
			LayerManager.parseLayers(json.toString(), group.layers, null);
		}
		return group;
	}

	
	/*
	 * **********************************************************************
	 * PARCELABLE
	 * **********************************************************************
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(imageUrl);
		dest.writeList(layers);
	}

	public LayersGroup() {
	}	
	public LayersGroup(Parcel in) {
		id = in.readInt();
		title = in.readString();
		imageUrl = in.readString();
		in.readList(layers, Layer20.class.getClassLoader());
	}
	public static final Parcelable.Creator<LayersGroup> CREATOR = new Parcelable.Creator<LayersGroup>() {
		public LayersGroup createFromParcel(Parcel in) {
			return new LayersGroup(in);
		}
		public LayersGroup[] newArray(int size) {
			return new LayersGroup[size];
		}
	};
}
