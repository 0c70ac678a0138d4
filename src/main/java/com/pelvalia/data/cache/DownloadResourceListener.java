package com.pelvalia.data.cache;

import java.io.InputStream;

/**
 * Download callback.
 * 
 * 
 */
interface DownloadResourceListener {
    /**
     * Download completed event.
     * 
     * @param url
     *            requested url
     * @param is
     *            download stream
     * @param headers
     *            response headers
     */
    void downloadCompleted(String url, InputStream is, DownloadManager.Headers headers);

    /**
     * Download failed event.
     * 
     * @param url
     *            requested url
     */
    void downloadFailed(String url);
}
