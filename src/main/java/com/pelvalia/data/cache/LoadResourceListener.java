/*
 * Callback for a raw load: a stream with hash and ETag, or the failed URL.
 */
package com.pelvalia.data.cache;

import java.io.InputStream;

interface LoadResourceListener {
    void loadCompleted(String hash, InputStream stream, String etag);
    void loadFailed(String url);
}
