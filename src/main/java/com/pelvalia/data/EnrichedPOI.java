/*
 * Groups a POI with its layer name, category and price. Each with-method sets one field and
 * returns this, so a value can be built in one chained expression.
 */
package com.pelvalia.data;

public class EnrichedPOI {

    public BasePOI poi;
    public String layerName, layerCategory, price;
    
    public EnrichedPOI withPOI(BasePOI poi) {
        this.poi = poi;
        return this;
    }
    
    public EnrichedPOI withLayerName(String layerName) {
        this.layerName = layerName;
        return this;
    }
    
    public EnrichedPOI withLayerCategory(String layerCategory) {
        this.layerCategory = layerCategory;
        return this;
    }

    public EnrichedPOI withPrice(String price) {
        this.price = price;
        return this;
    }

    
}
