package com.pelvalia.core.content;

/**
 * The kinds of content a POI's object can hold, by MIME type.
 */
public enum ContentType {
    IMAGE, MODEL, HTML, VIDEO;

    /** Null for a type that cannot be shown. */
    public static ContentType parse(String mime) {
        // A null MIME type gives null rather than throwing.
        if (mime == null) {
            return null;
        } else if (mime.equals("model/vnd.layar.l3d")) {
            return MODEL;
        } else if (mime.startsWith("image/")) {
            return IMAGE;
        } else if (mime.equals("text/html")) {
            return HTML;
        } else if (mime.startsWith("video/")) {
            return VIDEO;
        }
        return null;
    }
}
