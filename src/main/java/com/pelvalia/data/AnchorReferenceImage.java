/*
 * An anchor of the reference-image kind that holds one string, stores it under the JSON key
 * "referenceImage" and writes it to a parcel as that single string; equality also rests on that
 * string alone.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AnchorReferenceImage extends Anchor {
  String referenceImage;

  public AnchorReferenceImage() {
    super(AnchorType.REFERENCE_IMAGE);
  }

  @Override
  protected JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("referenceImage", this.referenceImage);
    return json;
  }

  @Override
  protected void readJson(JSONObject json) throws JSONException {
    // getString throws JSONException when the key is absent, so JSON without "referenceImage"
    // cannot be read into this anchor.
    this.referenceImage = json.getString("referenceImage");
  }

  /**
   * Get the reference image for this anchor.
   *
   * @return the reference image
   */
  public String getReferenceImage() {
    return this.referenceImage;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof AnchorReferenceImage) {
      AnchorReferenceImage other = (AnchorReferenceImage) obj;
      // Only the reference image is compared; any state held by the base class plays no part.
      equal = this.referenceImage.equals(other.referenceImage);
    }
    return equal;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The parcel gets just this one string, so reading it back must take exactly one string.
    out.writeString(this.referenceImage);
  }

  public static final Parcelable.Creator<AnchorReferenceImage> CREATOR = new AnchorReferenceImageCreator();
}
