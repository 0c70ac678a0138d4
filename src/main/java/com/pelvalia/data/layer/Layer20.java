/*
 * Holds one layer's settings for display, filters, purchase and login, built from JSON by
 * parseLayer and passed between Android components as a Parcelable. parseLayer reads required keys
 * with get* calls and optional ones with opt* calls, handing nested arrays and objects to
 * parseCustomCIWs, parseFilters and parsePremium. getCustomCIWsJsonText, getFiltersJsonText and
 * toJsonString turn those parts back into JSON text in the same shape. writeToParcel and the
 * private Parcel constructor must handle the fields in exactly the same order, because Parcel
 * reads are positional. The custom_ciws flags drive GetCustomCIWsTask, started by initCustomCiws,
 * which fills the bitmap grid that getCustomCiws returns and clearCustomCiws recycles.
 */
package com.pelvalia.data.layer;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.pelvalia.data.Filter;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.util.Util;

import java.lang.reflect.Array;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data model/object representing a layer from the Layar service.
 * <p>
 * A layer is parsed from JSON and can be passed around as a Parcelable. Instances of this class
 * can be used similar as a tuple.
 */
public class Layer20 implements Parcelable {

  public static final String ICON = "icon";
  public static final String BANNER_ICON = "banner_icon";
  /**
   * @deprecated Don't use biw_bg anymore.
   */
  @Deprecated
  public static final String BIW_BG = "biw_bg";
  /**
   * Column indices into each four-entry row of custom_ciws and ciwBitmaps, matching the JSON keys
   * inner, middle, outer and focus.
   */
  public static final int CIW_INNER = 0;
  public static final int CIW_MIDDLE = 1;
  public static final int CIW_OUTER = 2;
  public static final int CIW_FOCUS = 3;
  private static final String TAG = "layar.Layer20";

  /**
   * Cached fallback for publicationDate, shared by every parse; 0 means Util has not been asked
   * for it yet.
   */
  private static long layarFoundedDateValue = 0;

  public String authParams = null;
  public String authLabel = null;
  public String authDescription = null;
  public String authURL = null;
  public String poiDomainURL = null;
  public String screenshotURL = null;
  public String linkUrl = null;
  public String hostedShareUrl = null;
  public String hostedShareText = null;

  public Filter[] filters;
  public Premium premium;
  
  public int layerType;
  public String title;
  public String publisher;
  public String publisherEmail;
  public String shortDescription;
  public String detailDescription;
  public String description;

  public boolean hasBannerIcon;
  
  public int bannerBgColor;
  public long modified;
  public long publicationDate;
  public int textColor;
  public int status;
  /**
   * One row per POI type, where row i holds poiType i + 1, with four flags indexed by the CIW_*
   * constants.
   */
  public boolean[][] custom_ciws;
  /**
   * Same shape as custom_ciws, but holds the loaded images. It is null until GetCustomCIWsTask
   * allocates it, and null again after clearCustomCiws.
   */
  private Bitmap[][] ciwBitmaps;
  public int biwBgColor;

  public boolean triedAuthOnce = false;
  public boolean showTakeMeThere = true;
  public boolean featureTrackingEnabled = true;
  public boolean replaceFilters = false;

  public String name;
  public boolean hasBiwBg;

  public int innerColor;
  public int middleColor;
  public int outerColor;
  public int spotColor;

  public boolean authRequired;
  public int bannerTxtColor;
  public int titleColor;
  public boolean showFilterOnLaunch;
  public String countryCode;


  public String headerText = null;

  public String action = "refresh";

  /**
   * Default radius, which parseLayer replaces with a range slider filter's value or minvalue.
   */
  public int scope = 1500;

  public boolean supportsFlexibleRadius = false;

  public boolean flexibleRadius = false;

  public String keyword = null;

  public boolean poiUpdatesEnabled = false;

  public Layer20() {
  }
  
  /**
   * Reads fields in the exact order writeToParcel writes them; moving or adding a field on only
   * one side shifts every later read.
   */
  private Layer20(Parcel p) {
    name = p.readString();
    layerType = p.readInt();
    title = p.readString();
    publisher = p.readString();
    publisherEmail = p.readString();

    shortDescription = p.readString();
    detailDescription = p.readString();
    description = p.readString();
    bannerBgColor = p.readInt();
    bannerTxtColor = p.readInt();
    hasBannerIcon = Util.readBoolean(p);
    innerColor = p.readInt();
    middleColor = p.readInt();
    outerColor = p.readInt();
    spotColor = p.readInt();
    titleColor = p.readInt();
    textColor = p.readInt();
    biwBgColor = p.readInt();
    hasBiwBg = Util.readBoolean(p);
    linkUrl = p.readString();
    status = p.readInt();
    modified = p.readLong();
    publicationDate = p.readLong();
    showFilterOnLaunch = Util.readBoolean(p);
    countryCode = p.readString();
    
    // The parcel holds the row count, then each row's length followed by its flags, so ragged rows
    // survive the round trip.
    custom_ciws = new boolean[p.readInt()][];
    for(int i = 0; i < custom_ciws.length; i++) {
      custom_ciws[i] = new boolean[p.readInt()];
      p.readBooleanArray(custom_ciws[i]);
    }
    
    premium = p.readParcelable(Premium.class.getClassLoader());
    
    // readParcelableArray gives a Parcelable[], so each element is cast into a fresh Filter[].
    Parcelable[] prFilters = p.readParcelableArray(Filter.class.getClassLoader());
    filters = new Filter[prFilters.length];
    for (int i = 0; i < prFilters.length; i++) {
      filters[i] = (Filter) prFilters[i];
    }

    screenshotURL = p.readString();
    supportsFlexibleRadius = Util.readBoolean(p);
    flexibleRadius = Util.readBoolean(p);
    replaceFilters = Util.readBoolean(p);
    showTakeMeThere = Util.readBoolean(p);
    
    authRequired = Util.readBoolean(p);
    authLabel = p.readString();
    authDescription = p.readString();
    poiDomainURL = p.readString();
    authURL = p.readString();
    authParams = p.readString();
    hostedShareUrl = p.readString();
    hostedShareText = p.readString();

    recognizedReferenceImage = p.readString();
    
  }

  /**
   * Parses a layer from its JSON representation.
   * 
   * @param l The JSON object of the layer.
   * @return The layer, or null if an error occurred.
   */
  public static Layer20 parseLayer(JSONObject l) {
    Layer20 la = null;

    try {
      // The object exists before any key is read so the catch block can log its name; that name is
      // still null if "name" itself was the missing key.
      la = new Layer20();
      la.name = l.getString("name");
      la.layerType = l.getInt("type");
      la.title = l.getString("title");
      la.publisher = l.getString("publisher");
      // org.json optString returns an empty string, not null, when the key is absent.
      la.publisherEmail = l.optString("publisher_email");

      la.shortDescription = l.getString("shortDescription");
      la.detailDescription = l.optString("detailDescription");
      la.description = l.optString("description");
      // optInt gives 0 for a missing color, which translateColor turns into opaque black.
      la.bannerBgColor = translateColor(l.optInt("bannerBgColor"));
      la.bannerTxtColor = translateColor(l.optInt("bannerTxtColor"));
      la.hasBannerIcon = l.optBoolean("hasBannerIcon");
      la.innerColor = translateColor(l.optInt("innerColor"));
      la.middleColor = translateColor(l.optInt("middleColor"));
      la.outerColor = translateColor(l.optInt("outerColor"));
      la.spotColor = translateColor(l.optInt("spotColor"));
      la.titleColor = translateColor(l.optInt("titleColor"));
      la.textColor = translateColor(l.optInt("textColor"));
      la.biwBgColor = translateColor(l.optInt("biwBgColor"));
      la.hasBiwBg = l.optBoolean("hasBiwBg");
      la.linkUrl = l.optString("linkUrl");
      la.status = l.getInt("status");
      la.modified = l.getLong("modified");
      // The fallback date is fetched once, on the first parse, and reused for later layers.
      if (layarFoundedDateValue == 0) {
        layarFoundedDateValue = Util.getLayarFoundedDateValue();
      }
      la.publicationDate = l.optLong("publicationDate", layarFoundedDateValue);
      la.showFilterOnLaunch = l.optBoolean("showFilterOnLaunch");
      la.countryCode = l.optString("countryCode");

      JSONArray customCiws = l.optJSONArray("customCiws");
      la.custom_ciws = parseCustomCIWs(customCiws);

      la.premium = parsePremium(l.optJSONObject("premium"));

      JSONArray filters = l.optJSONArray("filters");
      la.filters = parseFilters(filters);
      
      JSONArray jsonScreenshots = l.optJSONArray("screenshots");
      // Only the first screenshot is kept; an empty or missing array leaves screenshotURL null.
      if (jsonScreenshots != null && jsonScreenshots.length() > 0) {
        la.screenshotURL = jsonScreenshots.getString(0);
      }
      
      // Each RANGE_SLIDER filter sets scope. A value of 500 gives scope 500, while a null or empty
      // value with minvalue 100 gives scope 100 and turns flexible radius on. With several sliders
      // the last one wins.
      boolean hasRangeSlider = false;
      for(Filter f : la.filters) {
        final JSONObject finfo = f.info;
        if (finfo != null) {
          // A filter whose info lacks "type" throws here, and the whole layer is then discarded.
          if (finfo.getString("type").equals("RANGE_SLIDER")) {
            hasRangeSlider = true;
            if (!finfo.isNull("value") && !"".equals(finfo.getString("value"))) {
              final int s = finfo.getInt("value");
              la.scope = s;
            }
            else {
              // No fixed value: flexible radius starting at the minimum value
              la.supportsFlexibleRadius = true;
              la.flexibleRadius = true;
              la.scope = finfo.getInt("minvalue");
            }
          }
        }
      }
      
      // Without any range slider, scope keeps its default of 1500 but the radius is marked
      // flexible.
      if (!hasRangeSlider) {
        la.supportsFlexibleRadius = true;
        la.flexibleRadius = true;
      }

      la.featureTrackingEnabled = l.optBoolean("featureTrackingEnabled", true);
      la.replaceFilters = l.optBoolean("replaceFilters", false);
      la.showTakeMeThere = l.optBoolean("takeMeThereEnabled", true);
      
      // Login fields are set only when the "authURL" key exists; otherwise authURL stays null, and
      // hasSettings then depends on filters alone.
      if(l.has("authURL")) {
        la.authRequired = l.optBoolean("authRequired");
        la.authLabel = l.optString("authLabel", "Login");
        la.authDescription = l.optString("authDescription");
        la.poiDomainURL = l.optString("poiDomainURL");
        la.authURL = l.optString("authURL");
        la.authParams = l.optString("authParams");
      }

      // When hostedScreenshot is present, both url and buttonText are required; a missing one
      // fails the whole parse.
      JSONObject hostedShare = l.optJSONObject("hostedScreenshot");
      if(hostedShare != null){
        la.hostedShareUrl = hostedShare.getString("url");
        la.hostedShareText = hostedShare.getString("buttonText");
      }
      
      
      // The explicit null default keeps this field null rather than an empty string when the key
      // is absent.
      la.recognizedReferenceImage = l.optString("reference_image_key", null);
      
     
    } catch (JSONException e) {
      // Any JSONException from a required key or a nested parser drops the whole layer, so callers
      // must handle a null result.
      Log.e(TAG, "JSONException in layer " + la.name + ":", e);
      la = null;
    }

    return la;
  }

  /**
   * Builds the custom_ciws grid from a JSON array of objects keyed by poiType. A null array gives
   * an empty grid rather than null.
   */
  public static boolean[][] parseCustomCIWs(JSONArray customCiws) throws JSONException {
    final int len = customCiws != null ? customCiws.length() : 0;
    // There is one row per entry, and every flag starts false, so an entry that is skipped leaves
    // its row all false.
    boolean[][] ciws = new boolean[len][4];
    for (int i = 0; i < len; i++) {
      JSONObject l1 = customCiws.getJSONObject(i);
      int poiType = l1.getInt("poiType");
      // poiType must lie between 1 and the entry count. With 3 entries, poiType 3 fills row 2,
      // while poiType 5 is logged and ignored. If two entries share a poiType, the later one
      // overwrites the earlier.
      if (poiType >= 1 && poiType <= len) {
        ciws[(poiType - 1)][CIW_INNER] = l1.getBoolean("inner");
        ciws[(poiType - 1)][CIW_MIDDLE] = l1.getBoolean("middle");
        ciws[(poiType - 1)][CIW_OUTER] = l1.getBoolean("outer");
        ciws[poiType - 1][CIW_FOCUS] = l1.getBoolean("focus");
      } else {
        Log.e(TAG, "Received a POI type out of range");
      }
    }
    return ciws;
  }
 
  /**
   * Constructs a Premium object from JSON if set. A
   * Premium object's purpose is to contain information regarding
   * premium purchase dialog.
   * @param premium The JSON string containing premium data.
   * @return A Premium object with price, currency and purchased
   * information, or null if no premium data is given.
   * @throws JSONException
   */
  public static Premium parsePremium(String premium) throws JSONException {
    // Parses the text into a JSONObject first; malformed text throws JSONException rather than
    // returning null.
    Premium pr = premium == null ? null : parsePremium(new JSONObject(premium));
    return pr;
  }
  
  /**
   * Constructs a Premium object from JSON if set. A
   * Premium object's purpose is to contain information regarding
   * premium purchase dialog.
   * @param premium The JSONObject containing premium data.
   * @return A Premium object with price, currency and purchased
   * information, or null if no premium data is given.
   * @throws JSONException
   */
  public static Premium parsePremium(JSONObject premium) throws JSONException {
    // All three keys are required once a premium object is present.
    Premium pr = null;
    if (premium != null) {
      pr = new Premium();
      pr.price = premium.getString("price");
      pr.currency = premium.getString("currency");
      pr.purchased = premium.getBoolean("purchased");
    }
    return pr;
  }
  
  /**
   * Inverse of parsePremium, producing the same three keys, or null for a null Premium.
   */
  public static String toJsonString(Premium premium) throws JSONException {
    String pre = null;
    if (premium != null) {
      JSONObject pr = new JSONObject();
      pr.put("price", premium.price);
      pr.put("currency", premium.currency);
      pr.put("purchased", premium.purchased);
      pre = pr.toString();
    }
    return pre;
  }

  public static Filter[] parseFilters(JSONArray filters) throws JSONException {
    // A null array gives an empty Filter array, so callers such as parseLayer can loop without a
    // null check.
    final int len = filters != null ? filters.length() : 0;
    final Filter[] fx = new Filter[len];
    for (int i = 0; i < len; i++) {
      JSONObject l = filters.getJSONObject(i);
      String type = l.getString("type");
      Filter f = new Filter(type);
      // The raw filter JSON is kept on the filter; parseLayer reads it for range sliders and
      // getFiltersJsonText writes it back out.
      f.info = l;
      fx[i] = f;
    }
    return fx;
  }

  /**
   * Treats a color with no alpha byte as fully opaque. For example, 0x336699 becomes 0xFF336699,
   * while 0x80336699, or any negative int, already has top bits set and is returned unchanged.
   */
  private static int translateColor(int color) {
    if ((color & 0x00FFFFFF) == color)
      color |= 0xFF000000;
    return color;
  }

  /**
   * Gets the custom CIW flags as JSON text.
   * 
   * @return JSON text from the CIW variable
   * @throws JSONException
   */
  public String getCustomCIWsJsonText() throws JSONException {
    // Writes poiType as i + 1, so feeding this text back through parseCustomCIWs puts each row
    // back in place. A null grid gives "[]".
    JSONArray arr = new JSONArray();
    if (custom_ciws != null) {
      for (int i = 0; i < custom_ciws.length; i++) {
        final JSONObject o = new JSONObject();
        o.put("poiType", i + 1);
        o.put("inner", custom_ciws[i][CIW_INNER]);
        o.put("middle", custom_ciws[i][CIW_MIDDLE]);
        o.put("outer", custom_ciws[i][CIW_OUTER]);
        o.put("focus", custom_ciws[i][CIW_FOCUS]);
        arr.put(o);
      }
    }
    return arr.toString();
  }
  
  public String getFiltersJsonText() throws JSONException {
    JSONArray filters = new JSONArray();
    if (this.filters != null) {
      for (Filter filter : this.filters) {
        // Emits each filter's stored JSON, which restores the array that parseFilters received.
        filters.put(filter.info);
      }
    }
    return filters.toString();
  }

  public void initCustomCiws() {
    try {
      // execute runs the task on AsyncTask's executor; if the executor refuses it, the error is
      // logged and no bitmaps are loaded.
      new GetCustomCIWsTask().execute();
    } catch (RejectedExecutionException e) {
      Log.e(TAG, "Could not load custom CIWs");
    }
  }

  public void clearCustomCiws() {
    // The field is cleared before recycling so getCustomCiws stops returning bitmaps that are
    // about to be recycled.
    final Bitmap[][] tmp = this.ciwBitmaps;
    this.ciwBitmaps = null;
    if (tmp != null) {
      for (int t = 0; t < tmp.length; t++) {
        // Four columns per row, matching the grid that GetCustomCIWsTask allocates.
        for (int i = 0; i < 4; i++) {
          if (tmp[t][i] != null) {
            tmp[t][i].recycle();
            tmp[t][i] = null;
          }
        }
      }
    }
  }

  /**
   * Returns answer of question: does this layer has filters? Use
   * this to see if we should display filters button.
   * 
   * @return The question asked in the method.
   */
  public boolean hasFilters() {
    return (filters != null && filters.length > 0);
  }

  /**
   * Returns answer of question: has this layer at least one of the following items: filters, auth url (via Settings).
   * Use this to see if we should display settings button.
   * 
   * @return The question asked in the method.
   */
  public boolean hasSettings() {
    return (hasFilters() || authURL != null);
  }

  public Bitmap[][] getCustomCiws() {
    return ciwBitmaps;
  }

  /**
   * Inner, non-static task, so it reads custom_ciws and writes ciwBitmaps on the enclosing layer
   * from a background thread.
   */
  public class GetCustomCIWsTask extends AsyncTask<Void, Void, Void> {

    public GetCustomCIWsTask() {
    }

    @Override
    protected Void doInBackground(Void... unused) {
      // An existing grid is reused, so only cells whose flag is true get written again.
      if (ciwBitmaps == null) {
        ciwBitmaps = new Bitmap[custom_ciws.length][4];
      }

      try {
        for (int t = 0; t < custom_ciws.length; t++) {
          for (int i = 0; i < 4; i++) {
            // Only cells whose custom_ciws flag is true get a bitmap; the others stay null.
            if (custom_ciws[t][i]) {
              switch (i) {
                default:
                  ciwBitmaps[t][i] = ImageManager.downloadImageFAKE();
                  break;
              }
            }
          }
        }
      } catch (Exception e) {
        // Any failure stops loading partway, and cells already filled keep their bitmaps.
        Log.e(TAG, "Exception caught during loading of custom CIWs", e);
      }
      return null;
    }
  }

  public void onLowMemory() {
    // Frees the search keyword when memory is low; no other field is touched.
    this.keyword = null;
  }

  /**
   * Purchase details for a layer, parsed by parsePremium and carried inside the layer's parcel.
   */
  public static class Premium  implements Parcelable {
    // Price together with currency gives readable info to be displayed.
    public String price;
    public String currency;
    /** Tells if the user has purchased the layer already. */
    public boolean purchased;
    
    public static final Parcelable.Creator<Premium> CREATOR = new Parcelable.Creator<Layer20.Premium>() {

      @Override
      public Premium createFromParcel(Parcel p) {
        // Reads price, currency and purchased in the same order that writeToParcel writes them.
        Premium pr = new Premium();
        pr.price = p.readString();
        pr.currency = p.readString();
        pr.purchased = Util.readBoolean(p);
        return pr;
      }

      @Override
      public Premium[] newArray(int size) {
        Premium[] pr = new Premium[size];
        return pr;
      }};

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(price);
      dest.writeString(currency);
      Util.writeBoolean(dest, purchased);
    }
  }
  
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel p, int flags) {
    p.writeString(name);
    p.writeInt(layerType);
    p.writeString(title);
    p.writeString(publisher);
    p.writeString(publisherEmail);
    p.writeString(shortDescription);
    p.writeString(detailDescription);
    p.writeString(description);
    p.writeInt(bannerBgColor);
    p.writeInt(bannerTxtColor);
    Util.writeBoolean(p, hasBannerIcon);
    p.writeInt(innerColor);
    p.writeInt(middleColor);
    p.writeInt(outerColor);
    p.writeInt(spotColor);
    p.writeInt(titleColor);
    p.writeInt(textColor);
    p.writeInt(biwBgColor);
    Util.writeBoolean(p, hasBiwBg);
    p.writeString(linkUrl);
    p.writeInt(status);
    p.writeLong(modified);
    p.writeLong(publicationDate);
    Util.writeBoolean(p, showFilterOnLaunch);
    p.writeString(countryCode);
    
    // Each row's length goes before its flags, which the Parcel constructor relies on to size each
    // row.
    p.writeInt(custom_ciws.length);
    for(boolean[] sub : custom_ciws) {
      p.writeInt(sub.length);
      p.writeBooleanArray(sub);
    }
    
    // A null premium is written as a null marker and read back as null.
    p.writeParcelable(premium, 0);
    p.writeParcelableArray(filters, 0);
    
    p.writeString(screenshotURL);
    Util.writeBoolean(p, supportsFlexibleRadius);
    Util.writeBoolean(p, flexibleRadius);
    Util.writeBoolean(p, replaceFilters);
    Util.writeBoolean(p, showTakeMeThere);
    
    Util.writeBoolean(p, authRequired);
    p.writeString(authLabel);
    p.writeString(authDescription);
    p.writeString(poiDomainURL);
    p.writeString(authURL);
    p.writeString(authParams);
    p.writeString(hostedShareUrl);
    p.writeString(hostedShareText);

    // Written last and read last in the Parcel constructor; new fields must be added at the same
    // point on both sides.
    p.writeString(recognizedReferenceImage);
  }
  
  /**
   * Android uses this to rebuild layers and layer arrays from a Parcel; it delegates to the
   * private constructor.
   */
  public static final Parcelable.Creator<Layer20> CREATOR =
      new Parcelable.Creator<Layer20>() {
          @Override
          public Layer20 createFromParcel(Parcel p) {
              return new Layer20(p);
          }

          @Override
          public Layer20[] newArray(int size) {
              return new Layer20[size];
          }
      };

  /**
   * Value of "reference_image_key" from the layer JSON, or null when that key is absent.
   */
  public String recognizedReferenceImage = null;
}
