/*
 * Cache record for one resource, keyed by hash, with its ETag and its modification and expiration
 * times in seconds.
 */
package com.pelvalia.data.cache;

class LayarFile {
    public final String hash;

    public String eTAG;

    public long modificationDate;

    public long expirationDate;

    public LayarFile(String hash) {
        this.hash = hash;
    }

    public boolean isExpired() {
        final long currentTime = System.currentTimeMillis() / 1000;
        // Expiry is in seconds since the epoch and includes the boundary: with expirationDate 1000
        // at time 1000 the file is expired, and an unset 0 always is.
        final boolean expired = expirationDate <= currentTime;
        return expired;
    }
}
