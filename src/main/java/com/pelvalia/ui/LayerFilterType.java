/*
 * String constants naming kinds of layer filter controls; they are plain strings, so compare them
 * with equals rather than identity.
 */
package com.pelvalia.ui;

public interface LayerFilterType {
    public static final String CHECKBOX = "CHECKBOX";
    public static final String CHECKBOXLIST = "CHECKBOXLIST";
    public static final String SEARCHBOX = "SEARCHBOX";
    public static final String CUSTOM_SLIDER = "CUSTOM_SLIDER";
    public static final String RANGE_SLIDER = "RANGE_SLIDER";
    public static final String BUTTON = "BUTTON";
    public static final String RADIOLIST = "RADIOLIST";


}
