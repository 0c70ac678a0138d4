/*
 * Short event codes used as Event.code, numbered 40 to 50, covering POI and spotlight
 * interactions.
 */
package com.pelvalia.data.event;

public interface EventsCodes
{
    short POI_LOCK = 40;
    short POI_UNLOCK = 41;
    short POI_ACTION_TAKE_ME_THERE = 42;
    short POI_ACTION_CUSTOM = 43;
    short POI_BIW_OPEN = 44;
    short POI_BIW_CLOSE = 45;
    short SPOTLIGHT_POI_OPEN = 46;
    short SPOTLIGHT_POI_SHOUT = 47;
    short SPOTLIGHT_POI_FAVORITE = 48;
    short SPOTLIGHT_POI_DISCARD = 49;
    short SPOTLIGHT_POI_UNFAVORITE = 50;
}
