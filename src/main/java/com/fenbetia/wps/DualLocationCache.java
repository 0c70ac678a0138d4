/*
 * Keeps two age-bounded ReadingStores filled in lockstep: each put adds one record to the primary
 * store and its partner to the secondary store. Lookups by age meter and time read only the
 * primary store. The secondary store is exposed just through its last entry and plain iteration.
 * clear and prune act on both stores, so the two age out together.
 */
package com.fenbetia.wps;

import com.fenbetia.AgeMeter;

class DualLocationCache {
    private final ReadingStore<CellRecord> primaryCache;
    private final ReadingStore<CellRecord> secondaryCache;

    DualLocationCache(long maxAge) {
        this.primaryCache = new ReadingStore<CellRecord>(maxAge);
        this.secondaryCache = new ReadingStore<CellRecord>(maxAge);
    }

    CellRecord getLocation(AgeMeter ageMeter, long time) {
        return this.primaryCache.get(ageMeter, time);
    }

    void clear() {
        this.primaryCache.clear();
        this.secondaryCache.clear();
    }

    void prune(AgeMeter ageMeter) {
        this.primaryCache.prune(ageMeter);
        this.secondaryCache.prune(ageMeter);
    }

    void put(CellRecord cellRecord, CellRecord record2) {
        // Precondition, checked only with assertions on: two distinct non-null records, both with
        // zero satellites.
        assert (cellRecord != null && record2 != null);
        assert (cellRecord != record2);
        assert (cellRecord.getSatellites() == 0 &&
                record2.getSatellites() == 0);

        this.primaryCache.add(cellRecord);
        this.secondaryCache.add(record2);
    }

    CellRecord getLastPrimary() {
        return this.primaryCache.last();
    }

    Iterable<CellRecord> getAllLocations(AgeMeter ageMeter, long time) {
        return this.primaryCache.getAll(ageMeter, time);
    }

    CellRecord getLastSecondary() {
        return this.secondaryCache.last();
    }

    Iterable<CellRecord> getSecondaryLocations() {
        return this.secondaryCache;
    }
}
