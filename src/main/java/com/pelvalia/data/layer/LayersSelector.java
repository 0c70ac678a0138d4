package com.pelvalia.data.layer;

/**
 * LayersSelector.
 * 
 */
public class LayersSelector {

	/** The type of the selection */
	public String type;
	
	/** The subsection to select */
	public String subsection;
	
	/** Use order for the layers list, instead of Relevant */
	public boolean useOrder = false;
	
	/** The category to select */
	public String category;

	/** An order for this layer section: > 0 defines order 
	 * when displaying the layers on the selected section.
	 *  
	 **/
	public int order = 0;
	
	
	/**
	 * Leaves category null; useOrder is set only through this overload.
	 */
	public static LayersSelector getSelector(String type, String subsection, boolean useOrder) {
		LayersSelector result = new LayersSelector();
		result.type = type;
		result.subsection = subsection;
		result.useOrder = useOrder;
		
		return result;
	}

	public static LayersSelector getSelector(String type, String subsection) {
		// The cast picks the category overload, giving a selector with no category and useOrder
		// false.
		return getSelector(type, subsection, (String)null);
	}
	
	public static LayersSelector getSelector(String type, String subsection, String category) {
		LayersSelector result = new LayersSelector();
		result.type = type;
		result.subsection = subsection;
		result.category = category;
		
		return result;
	}

	public String toString() {
		// Category is included only when set.
		return "type=" + type + ", subsection=" + subsection + ((category!=null) ? ", category=" + category : "");
	}
	
	
}
