package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An EventHandler is parsed from JSON, and is built from an "action" and/or an "update".
 */
public class EventHandler implements Parcelable {
  private static final String logTag = EventHandler.class.getSimpleName();

  /** The name of the handler. */
  public String handlerName;

  /** The action parsed from the "action" key, or {@code null}. */
  public Action action;

  /** The update parsed from the "update" key, or {@code null}. */
  public Update update;

  public EventHandler() {
  }

  /**
   * Deserializes an EventHandler from a Parcel.
   */
  EventHandler(Parcel in) {
    handlerName = in.readString();
    // A leading byte marks whether the action follows, so a null action never reaches
    // readParcelable; the order must match writeToParcel exactly.
    if (in.readByte() != 0) {
      action = in.readParcelable(Action.class.getClassLoader());
    }
    // The update flag is read only after the action block, mirroring the write order.
    if (in.readByte() != 0) {
      update = in.readParcelable(Update.class.getClassLoader());
    }
  }

  /**
   * Parses provided JSON data into an EventHandler object.
   *
   * @return The parsed EventHandler, or {@code null} if parsing failed.
   */
  public static EventHandler fromJson(JSONObject json, Layer20 layer, String layerName) {
    EventHandler eventHandler;
    try {
      eventHandler = new EventHandler();
      // A missing "handler" key leaves handlerName null rather than an empty string.
      eventHandler.handlerName = json.optString("handler", null);
      if (json.has("action")) {
        eventHandler.action = Action.fromJson(json.getJSONObject("action"));
      }
      if (json.has("update")) {
        eventHandler.update = Update.fromJson(json.getJSONObject("update"), layer, layerName);
      }
    } catch (JSONException e) {
      eventHandler = null;
      Logger.e(logTag, "Failed to parse event handler JSON.", e);
    }
    return eventHandler;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(handlerName);
    // Each optional field is preceded by a 1 or 0 byte so the reader knows whether a parcelable
    // follows; changing this layout requires changing the Parcel constructor too.
    if (action != null) {
      dest.writeByte((byte) 1);
      dest.writeParcelable(action, 0);
    } else {
      dest.writeByte((byte) 0);
    }
    if (update != null) {
      dest.writeByte((byte) 1);
      dest.writeParcelable(update, 0);
    } else {
      dest.writeByte((byte) 0);
    }
  }

  public static final Parcelable.Creator<EventHandler> CREATOR = new Parcelable.Creator<EventHandler>() {
    public EventHandler createFromParcel(Parcel source) {
      return new EventHandler(source);
    }

    public EventHandler[] newArray(int size) {
      return new EventHandler[size];
    }
  };
}
