/*
 * String constants that name the kinds of layer list the app can request. GetLayerTask compares
 * its type with them using equals, so two types must never share a value.
 */
package com.pelvalia.data.layer;

public interface LayerType {

    public final static String TYPE_INVENTORY = "layar.layer.type.inventory";
    public final static String TYPE_FEATURED = "layar.layer.type.featured";
    public final static String TYPE_POPULAR = "layar.layer.type.popular";
    public final static String TYPE_LOCAL = "layar.layer.type.local";
    public final static String TYPE_CATEGORIES = "layar.layer.type.categories";
    public final static String TYPE_SPOTS = "layar.layer.type.spots";
    public final static String TYPE_SEARCH = "layar.layer.type.search";
    public final static String TYPE_MESSAGES = "layar.layer.type.messages";

    /**
     * These three select lists of the user's own layers, which GetLayerTask reads through
     * getYoursLayers.
     */
    public final static String TYPE_YOURS = "layar.layer.type.yours";
    public final static String TYPE_PURCHASED = "layar.layer.type.purchased";
    public final static String TYPE_DEVELOPED = "layar.layer.type.developed";

}
