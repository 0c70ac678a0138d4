package com.pelvalia.data.spotlight;

import com.pelvalia.data.BasePOI;

public class MessagePOI extends BasePOI {

        public String id;
        public String messageId;
        public String name;
        public String username;
	public String title;
        public String message;
        public long releaseDate;
        public int cookieCount;
        public int commentCount;
        public int health;

	public MessagePOI() {
		// Every MessagePOI is created with poiType 2, which tells it apart from other BasePOI
		// kinds.
		poiType = 2;
	};

	/**
	 * Return the icon type defined for this POI.
	 * 
	 * @return integer with the icon type.
	 */
	@Override
	public int getIconType() {
		// All message POIs share icon type 0, whatever their content.
		return 0;
	};
}
