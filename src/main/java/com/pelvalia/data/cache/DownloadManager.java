package com.pelvalia.data.cache;

import android.text.TextUtils;
import android.util.Log;

import com.pelvalia.util.HttpManager;
import com.pelvalia.util.IOUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.cookie.DateUtils;

/**
 * This class is responsible for downloading a resource.
 * 
 */
class DownloadManager {

    private static final String TAG = "DownloadManager";
    private static final String HEADER_LAST_MODIFIED = "Last-Modified";
    private static final String HEADER_EXPIRES = "Expires";
    private static final String HEADER_ETAG = "ETag";
    private static final String HEADER_CACHE_CONTROL = "Cache-control";
    private static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
    private static final String HEADER_IF_NONE_MATCH = "If-None-Match";
    private static final String CACHE_CONTROL_NO_CACHE = "no-cache";
    private static final String CACHE_CONTROL_NO_STORE = "no-store";

    /**
     * Downloads the given resource, valid callbacks are either
     * {@link DownloadResourceListener#downloadCompleted(String, InputStream, DownloadManager.Headers)} or
     * {@link DownloadResourceListener#downloadFailed(String)}.
     * 
     * @param url
     *            URL to be downloaded
     * @param listener
     *            destination of the download callback
     * @param fileExists
     *            Used for known/unkown caching headers.
     */
    public void download(final String url, final DownloadResourceListener listener, final boolean fileExists) {
        this.downloadConditional(url, null, listener, fileExists);
    }

    /**
     * Downloads the given resource, valid callbacks are either
     * {@link DownloadResourceListener#downloadCompleted(String, InputStream, DownloadManager.Headers)} or
     * {@link DownloadResourceListener#downloadFailed(String)}.
     * 
     * @param url
     *            URL to be downloaded
     * @param file
     *            Meta info about the resource to be downloaded
     * @param listener
     *            destination of the download callback
     * @param fileExists
     *            Used for known/unkown caching headers.
     */
    public void downloadConditional(final String url, final LayarFile file, final DownloadResourceListener listener,
            final boolean fileExists) {
        HttpResponse response;
        HttpEntity entity = null;
        InputStream in = null;
        try {
            HttpGet get = new HttpGet(url);
            // Conditional headers are sent only when there is both metadata and a local copy;
            // otherwise a 304 would leave nothing to serve.
            if (file != null && fileExists) {
                if (file.modificationDate > 0) {
                    get.addHeader(HEADER_IF_MODIFIED_SINCE, formatDate(file.modificationDate));
                }
                if (!TextUtils.isEmpty(file.eTAG)) {
                    get.addHeader(HEADER_IF_NONE_MATCH, file.eTAG);
                }
            }

            response = HttpManager.executeWithoutSigning(get, false);
            Headers headers = new Headers(response.getStatusLine().getStatusCode(), hasNoCacheFlag(response),
                    getLastModified(response), getExpires(response), getETag(response));
            // A 304 with a local copy completes with a null stream, and the listener must use the
            // cached file.
            if (headers.status == HttpStatus.SC_NOT_MODIFIED && fileExists) {
                Log.d(TAG, "downloadCompleted, status 304");
                listener.downloadCompleted(url, null, headers);
                return;
            }

            // A 304 without a local copy falls through to the success branch and hands over
            // whatever entity the response carries.
            if (headers.status != HttpStatus.SC_OK && headers.status != HttpStatus.SC_NOT_MODIFIED) {
                entity = response.getEntity();
                listener.downloadFailed(url);
            } else {
                entity = response.getEntity();
                in = entity.getContent();
                listener.downloadCompleted(url, in, headers);
            }
        } catch (IllegalArgumentException illegalArgumentEx) {
            listener.downloadFailed(url);
        } catch (Exception e) {
            listener.downloadFailed(url);
        } finally {

            // The stream is closed and the entity consumed after the listener returns, so
            // listeners must read the stream synchronously inside downloadCompleted.
            IOUtilities.closeStream(in);
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException ignore) {
                }
            }

        }
    }

    /**
     * @param response
     * @return <code>true</code> if the cache-control header flag is set to not cache the response
     */
    private boolean hasNoCacheFlag(final HttpResponse response) {
        boolean result = false;
        // no caching if field names "no-cache" or "no-store" exist
        final Header[] headers = response.getHeaders(HEADER_CACHE_CONTROL);
        for (final Header header : headers) {
            final HeaderElement[] elements = header.getElements();
            for (final HeaderElement headerElement : elements) {
                final String name = headerElement.getName();
                // Directive names are compared case-sensitively. The inner break leaves only the
                // current header; later Cache-Control headers are still scanned.
                if (CACHE_CONTROL_NO_CACHE.equals(name) || CACHE_CONTROL_NO_STORE.equals(name)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Gets the last modification date from the response headers. It will default to the current time if no such
     * information exists.
     * 
     * @param response
     *            HTTP server response
     * @return time in milliseconds
     */
    private long getLastModified(final HttpResponse response) {
        // With no Last-Modified header the current time is recorded, so a later If-Modified-Since
        // is still sent.
        return this.parseDateValue(response, HEADER_LAST_MODIFIED, new Date().getTime());
    }

    /**
     * Gets the expiration date from the response headers. It will return a minus one (-1) value if no such information
     * exists.
     * 
     * @param response
     *            HTTP server response
     * @return time in milliseconds
     */
    private long getExpires(final HttpResponse response) {
        return this.parseDateValue(response, HEADER_EXPIRES, -1);
    }

    /**
     * Tries to read a {@link Date}-style value from a response message.
     * 
     * @param response
     *            HTTP response
     * @param headerName
     *            the identifier of the header
     * @param defaultValue
     *            default value to be returned in case of errors
     * @return date value in milliseconds
     */
    private long parseDateValue(final HttpResponse response, final String headerName, final long defaultValue) {
        long result = defaultValue;
        try {
            final Header header = response.getFirstHeader(headerName);
            if (header != null) {
                final String value = header.getValue();
                if (value != null) {
                    final Date date = DateUtils.parseDate(value);
                    // An unparsable date is caught below and the default is returned.
                    result = date.getTime();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private String getETag(final HttpResponse response) {
        try {
            final Header header = response.getFirstHeader(HEADER_ETAG);
            if (header != null) {
                return header.getValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Formats a given date into the http date format <code>EEE, dd MMM yyyy HH:mm:ss 'GMT'</code>.
     * 
     * @param time
     *            time in milliseconds since 1/1/1970
     * @return formatted date http format
     */
    public static String formatDate(long time) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps day and month names in English, as HTTP requires.
        final SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("gmt"));
        return df.format(new Date(time));
    }

    /**
     * Simple struct class to hold some valuable http response headers.
     * 
     * 
     */
    static class Headers {
        /**
         * Dates are in milliseconds; -1 for expiration means no Expires header or an unparsable
         * one.
         */
        final int status;
        final boolean noCache;
        final long modificationDate;
        final long expirationDate;
        final String eTag;

        public Headers(final int status, final boolean noCache, final long modificationDate,
                final long expirationDate, final String eTag) {
            super();
            this.status = status;
            this.noCache = noCache;
            this.modificationDate = modificationDate;
            this.expirationDate = expirationDate;
            this.eTag = eTag;
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append('[').append(this.status).append(',').append(this.noCache).append(',').append(this.modificationDate)
                    .append(',').append(this.expirationDate).append(',').append(this.eTag).append(']');
            return sb.toString();
        }

    }
}
