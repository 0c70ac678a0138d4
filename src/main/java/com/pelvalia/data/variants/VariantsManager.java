package com.pelvalia.data.variants;

import com.pelvalia.data.layer.LayerManager.LayerFoundListener;
import com.pelvalia.data.layer.LayerManager.LayersResponse;

import java.util.ArrayList;

/**
 * Keeps the last successfully loaded variant list; it starts empty, never null.
 */
public class VariantsManager {

    private ArrayList<Variant> mVariants = new ArrayList<Variant>();

    private final VariantCommunicator mCommunicator = new VariantCommunicator();


    public ArrayList<Variant> getVariants() {
        // Returns the live list, not a copy.
        return mVariants;
    }

    public LayersResponse getVariantDetails(String variant, LayerFoundListener listener) {
        return mCommunicator.getVariantDetails(variant, listener);
    }


    /**
     * Loads the available variants from the server.
     * 
     * @return the response from the communicator object. Might be success or failed, but
     *         always non-null.
     */
    public VariantsResponse loadVariants() {
        final VariantsResponse response = mCommunicator.getVariants();

        // A failed load keeps the previous list, so callers still see earlier variants.
        if (response.isSuccessful()) {
            mVariants = response.items;
        }

        return response;
    }
}
