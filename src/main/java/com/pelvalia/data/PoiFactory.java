/*
 * Builds a POI from its JSON form, choosing FTPoi or GeoPOI by the anchor's key. Shared fields are
 * filled by parsePOIData, then parseBIWStyle sets isTitleOnly, then anchor-specific data is read.
 * Every failure surfaces as a JSONException to the caller.
 */
package com.pelvalia.data;

import android.text.TextUtils;
import android.util.Log;

import com.pelvalia.core.animation.AnimationsContainer;
import com.pelvalia.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiFactory {
    public static final String TAG = Logger.generateTAG(PoiFactory.class);

    public static POI parsePOI(JSONObject jsonPoi, String defaultBIWStyle) throws JSONException {

        POI poi = null;

        // A missing anchor throws here, before any POI is built.
        JSONObject jsonAnchor = jsonPoi.getJSONObject("anchor");

        if (jsonAnchor != null) {
            // referenceImage is tested first, so an anchor carrying both keys becomes an FTPoi.
            if (jsonAnchor.has("referenceImage")) {

                FTPoi ftPoi = new FTPoi();

                parsePOIData(jsonPoi, ftPoi);

                parseBIWStyle(jsonPoi, ftPoi, defaultBIWStyle);

                ftPoi.refImage = ReferenceImage
                        .parse(jsonAnchor.getJSONObject("referenceImage"));

                poi = ftPoi;
            } else if (jsonAnchor.has("geolocation")) {
                GeoPOI geoPoi = new GeoPOI();
                parsePOIData(jsonPoi, geoPoi);
                parseBIWStyle(jsonPoi, geoPoi, defaultBIWStyle);
                jsonAnchor = jsonAnchor.getJSONObject("geolocation");
                // optDouble yields NaN for absent coordinates, so a GeoPOI can hold NaN lat, lon
                // or alt.
                geoPoi.latitude = (float) jsonAnchor.optDouble("lat");
                geoPoi.longitude = (float) jsonAnchor.optDouble("lon");
                geoPoi.alt = (float) jsonAnchor.optDouble("alt");
                poi = geoPoi;
            }
        }
        if (poi == null) {
            // Reached when the anchor has neither referenceImage nor geolocation.
            throw new JSONException("Can't find anchor type");
        }

        return poi;
    }

    /**
     * Logs and rethrows on bad data, so parsePOI never keeps a partly filled POI.
     */
    private static POI parsePOIData(JSONObject jsonPoi, POI poi) throws JSONException {
        try {
            // Prefers "id" and falls back to "poiId"; with neither key present, getString throws.
            if (jsonPoi.has("id")) {
                poi.id = jsonPoi.getString("id");
            } else {
                poi.id = jsonPoi.getString("poiId");
            }

            // The text object and its title are required, while footnote and description are
            // optional.
            JSONObject jsonText = jsonPoi.getJSONObject("text");

            poi.title = jsonText.getString("title");

            if (!jsonText.isNull("footnote")) {
                poi.footnote = jsonText.getString("footnote");
            }

            if (!jsonText.isNull("description")) {
                poi.description = jsonText.getString("description");
            }

            if (!jsonPoi.isNull("icon")) {
                JSONObject jsonIcon = jsonPoi.getJSONObject("icon");
                // May be overwritten below by a top-level "type", which takes precedence.
                poi.iconType = jsonIcon.optInt("type");
                poi.iconURL = jsonIcon.optString("url", null);
            }

            if (!jsonPoi.isNull("object")) {
                JSONObject jsonObject = jsonPoi.getJSONObject("object");
                poi.object = new POI.POIObject();
                if (!jsonObject.isNull("url")) {
                    poi.object.url = jsonObject.optString("url");
                }
                if (!jsonObject.isNull("reducedURL")) {
                    poi.object.reducedURL = jsonObject.optString("reducedURL");
                }
                if (!jsonObject.isNull("previewImage")) {
                    poi.object.previewImage = jsonObject.optString("previewImage");
                }
                // Size defaults to 1 when absent.
                poi.object.size = (float) jsonObject.optDouble("size", 1);
                poi.object.contentType = jsonObject.optString("contentType", null);
                // Derives dimension from the object content type: the l3d model type gives 3, the
                // listed image types give 2, and anything else or a missing type gives 1. For
                // example, "image/png" sets 2.
                if ("model/vnd.layar.l3d".equals(poi.object.contentType)) {
                    poi.dimension = 3;
                } else if ("image/vnd.layar.generic".equals(poi.object.contentType)
                        || "image/jpeg".equals(poi.object.contentType)
                        || "image/jpg".equals(poi.object.contentType)
                        || "image/png".equals(poi.object.contentType)
                        || "image/gif".equals(poi.object.contentType)) {
                    poi.dimension = 2;
                } else {
                    poi.dimension = 1;
                }
            }

            if (!jsonPoi.isNull("transform")) {
                poi.transform = Transform.parse(jsonPoi.getJSONObject("transform"));
            }

            if (!jsonPoi.isNull("type")) {
                poi.iconType = jsonPoi.getInt("type");
            }

            if (!jsonPoi.isNull("alt")) {
                poi.hasAltitude = true;
                poi.altitude = (float) jsonPoi.getDouble("alt");
            }

            if (!jsonPoi.isNull("relativeAlt")) {
                poi.hasRelativeAlt = true;
                poi.relativeAlt = (float) jsonPoi.getDouble("relativeAlt");
            }

            if (!jsonPoi.isNull("imageURL")) {
                // The value is trimmed before the "null" check below, so " null " also becomes
                // null.
                poi.imageURL = jsonPoi.getString("imageURL").trim();
            }

            if ("null".equals(poi.imageURL)) {
                poi.imageURL = null;
            }
            // Actions that parse rejects are dropped, and actions is never null: it is empty when
            // the key is absent. Each action is parsed with whatever poiType the POI holds at this
            // point.
            JSONArray jsonActions = jsonPoi.optJSONArray("actions");
            if (jsonActions != null) {
                ArrayList<PoiAction> actionsList = new ArrayList<PoiAction>(
                        jsonActions.length());
                for (int i = 0; i < jsonActions.length(); i++) {
                    PoiAction action = PoiAction.parse(jsonActions.getJSONObject(i), poi.poiType);
                    if (action != null) {
                        actionsList.add(action);
                    }
                }

                poi.actions = new PoiAction[actionsList.size()];
                actionsList.toArray(poi.actions);
            } else {
                poi.actions = new PoiAction[0];
            }
            poi.inFocus = jsonPoi.optBoolean("inFocus", false);
            poi.showSmallBiw = jsonPoi.optBoolean("showSmallBiw", true);
            poi.showBiwOnClick = jsonPoi.optBoolean("showBiwOnClick", true);
            // Replaces the container from the field initializer with the parsed one.
            poi.animations = AnimationsContainer
                    .parseAnimations(jsonPoi.optJSONObject("animations"));

        } catch (JSONException e) {
            Log.e(TAG, "JSONException:", e);
            throw e;
        }
        return poi;
    }

    /**
     * A non-empty per-POI biwStyle takes priority over the default style. With neither, only
     * TRACKING POIs become title-only. Unrecognised style strings leave isTitleOnly unchanged.
     */
    private static void parseBIWStyle(JSONObject jsonPoi, POI poi, String defaultBIWStyle) {
        boolean applyDefaultStyle = true;

        if (!jsonPoi.isNull("biwStyle")) {
            String poiStyle = jsonPoi.optString("biwStyle");

            if (!TextUtils.isEmpty(poiStyle)) {
                checkBIWStyle(poiStyle, poi);
                applyDefaultStyle = false;
            }
        }

        if (applyDefaultStyle) {
            if (defaultBIWStyle != null) {
                checkBIWStyle(defaultBIWStyle, poi);
            } else {
                if (poi.poiType == POIType.TRACKING) {
                    poi.isTitleOnly = true;
                }
            }
        }
    }

    /**
     * Only "collapsed" and "classic" are recognised.
     */
    private static void checkBIWStyle(String biwStyle, POI poi) {
        if (biwStyle.equals(POI.STYLE_COLLAPSED)) {
            poi.isTitleOnly = true;
        } else if (biwStyle.equals(POI.STYLE_CLASSIC)) {
            poi.isTitleOnly = false;
        }
    }
}
