/*
 * Holds one analytics event with a seconds-resolution timestamp. The event is serialised as a JSON
 * object into either a caller-supplied JSONStringer or a new one.
 */
package com.pelvalia.data.event;

import com.pelvalia.util.Logger;

import org.json.JSONException;
import org.json.JSONStringer;

public class Event
{
    private static final String TAG = Logger.generateTAG(Event.class);

    public long timeStamp;
    public short code;
    public String layerName;
    public String poiId;
    public int distance;
    public String action;

    public Event(short code, String layerName)
    {
        // Seconds since the epoch: 1,700,000 ms becomes 1700.
        timeStamp = System.currentTimeMillis() / 1000;
        this.code = code;
        this.layerName = layerName;
    }

    public Event(short code, String layerName, String poiId, int distance)
    {
        this(code, layerName);
        this.poiId = poiId;
        this.distance = distance;
    }

    public Event(short code, String layerName, String poiId, int distance, String action)
    {
        this(code, layerName, poiId, distance);
        this.action = action;
    }

    public JSONStringer generateJSONString(JSONStringer jStringer)
    {
        try
        {
            // With null, a standalone stringer is created. EventsManager instead passes one open
            // array, so each call appends an object to it.
            if (jStringer == null)
                jStringer = new JSONStringer();

            jStringer.object().key("code").value(this.code)
            .key("timestamp").value(this.timeStamp)
            .key("layerName").value(this.layerName);

            // distance and action are written only when poiId is set, so an action without a poiId
            // is dropped.
            if (poiId != null)
            {
                jStringer.key("poiId").value(poiId)
                .key("distance").value(distance);

                if (action != null)
                    jStringer.key("action").value(action);
            }

            jStringer = jStringer.endObject();
        }
        catch (JSONException e)
        {
            // refuse to use this object
            jStringer = null;
        }

        // Any JSONException yields null instead of a partly written stringer.
        return jStringer;
    }
}
