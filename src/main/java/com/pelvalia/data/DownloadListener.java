/*
 * Callbacks through which a download reports its start, items, count, errors, cancellation and
 * end.
 */
package com.pelvalia.data;

public interface DownloadListener<T> {
    void onDownloaded(int count);

    void onDownloadingCanceled();

    void onDownloadingEnded();

    void onDownloadingError(int errorCode);

    void onDownloadingStarted();

    void onItemDownloaded(T... items);
}
