/*
 * Callback delivering a decoded resource, or a failure, identified by its URL.
 */
package com.pelvalia.data.cache;

public interface ResourceListener<T> {
    void resourceReady(String url, T data);
    void resourceLoadFailed(String url);
}
