/*
 * Carries a list of Layer20 entries and an API status code across a Parcel.
 */
package com.pelvalia.data.layer;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvalia.api.ApiResponse;

import java.util.ArrayList;

/**
 * Parcelable response holding a list of layers.
 */
public class LayersResponse extends ApiResponse implements Parcelable {

    private static final String TAG = LayersResponse.class.getSimpleName();

    public ArrayList<Layer20> layers = new ArrayList<Layer20>();

    LayersResponse(Parcel in) {
        // super(0) is followed by reading the real status from the parcel; the list comes first
        // and the status second, the same order writeToParcel uses.
        super(0);
        in.readList(layers, Layer20.class.getClassLoader());
        status = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(layers);
        dest.writeInt(status);
    }

    /**
     * {@link Parcelable}
     */
    public static final Parcelable.Creator<LayersResponse> CREATOR = new LayersResponseCreator();

}
