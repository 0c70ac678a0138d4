/*
 * Stores CellRecords under CellKeys in a Cache created with a maximum size, 60 by default. Lookups
 * are either exact or tolerant; the tolerant one hands the cache a NearestEntryFinder that carries
 * a stringency. With assertions enabled, every add and get first checks that the key's AP and cell
 * lists are sorted and free of duplicates. The static helpers work on GridCoord pairs of AP and
 * cell counts. They count the entries two keys share, compute how many entries may be dropped at a
 * given strictness, and test whether one pair dominates another.
 */
package com.fenbetia.wps;

import com.fenbetia.ApOrder;
import com.fenbetia.CellIdentityOrder;
import com.fenbetia.CellListUtils;
import com.fenbetia.CellOrder;
import com.fenbetia.GridCoord;

import java.util.Collection;

final class LocationCache {
    static final boolean assertionsOff = !LocationCache.class
            .desiredAssertionStatus();
    private final Cache<CellKey, CellRecord> cache;

    public LocationCache() {
        this(60);
    }

    public LocationCache(int maxSize) {
        this.cache = new Cache<CellKey, CellRecord>(maxSize);
    }

    /**
     * Returns 0 for three or fewer items, otherwise ceil(size * (1 - strictness)). For example, 10
     * items at strictness 0.75 give ceil(2.5) = 3, while strictness 1.0 gives 0.
     */
    private static int computeDropCount(Collection<?> items, float strictness) {
        int size = items.size();

        return ((size <= 3) ? 0 : ((int) Math
                .ceil(size * (1.0F - strictness))));
    }

    /**
     * Maps (a, b) to (a + b, a); for example, (2, 5) becomes (7, 2).
     */
    private static GridCoord<Integer, Integer> addFirstToSecond(
            GridCoord<Integer, Integer> pair) {
        int first = pair.first.intValue();

        return GridCoord.of(Integer.valueOf(pair.second.intValue() +
                first), pair.first);
    }

    /**
     * The first value is the AP drop count at the given strictness. The second uses strictness
     * 1.0, so for the cell list it is always 0.
     */
    private static GridCoord<Integer, Integer> countWithThreshold(CellKey key,
            float strictness) {
        return GridCoord.of(Integer.valueOf(computeDropCount(key.getAPs(),
                strictness)), Integer.valueOf(computeDropCount(key.getCells(),
                1.0F)));
    }

    /**
     * Pairs the number of APs shared by both keys with the number of shared cells, each counted
     * with its own comparator.
     */
    private static GridCoord<Integer, Integer> countCommon(CellKey key1,
            CellKey key2) {
        return GridCoord.of(Integer.valueOf(CellListUtils.countShared(key1
                .getAPs(), key2.getAPs(), ApOrder.COMPARATOR)),
                Integer.valueOf(CellListUtils.countShared(key1
                        .getCells(), key2.getCells(),
                        CellIdentityOrder.CELL_COMPARATOR)));
    }

    /**
     * True when the candidate is at least the benchmark in both components; for example, (3, 1)
     * dominates (2, 1) but not (2, 2).
     */
    private static boolean dominates(
            GridCoord<Integer, Integer> candidate,
            GridCoord<Integer, Integer> benchmark) {
        return (benchmark.first.intValue() <=
                candidate.first.intValue()) && (benchmark.second
                .intValue() <= candidate.second.intValue());
    }

    /**
     * Raw-typed, package-visible wrappers that delegate straight to the private helpers above.
     */
    static GridCoord addFirstToSecond2(GridCoord pair) {
        return addFirstToSecond(pair);
    }

    static GridCoord countWithThreshold2(CellKey key, float strictness) {
        return countWithThreshold(key, strictness);
    }

    static GridCoord countCommon2(CellKey key1, CellKey key2) {
        return countCommon(key1, key2);
    }

    static boolean dominates2(GridCoord candidate, GridCoord benchmark) {
        return dominates(candidate, benchmark);
    }

    public void add(CellKey key, CellRecord loc) {
        // With assertions enabled, a key must have sorted, duplicate-free AP and cell lists before
        // it is stored; both get methods check the same conditions.
        if (!assertionsOff && !CellListUtils
                .isSorted(key.getAPs(), ApOrder.COMPARATOR)) {
            throw new AssertionError();
        }
        if (!assertionsOff && !CellListUtils.isSorted(key.getCells(),
                CellOrder.CELL_COMPARATOR)) {
            throw new AssertionError();
        }
        if (!assertionsOff && !CellListUtils.allUnique(key.getAPs(),
                ApOrder.COMPARATOR)) {
            throw new AssertionError();
        }
        if (!assertionsOff && !CellListUtils.allUnique(key.getCells(),
                CellOrder.CELL_COMPARATOR)) {
            throw new AssertionError();
        }

        this.cache.add(key, loc);
    }

    public CellRecord get(CellKey key) {
        if (!assertionsOff && !CellListUtils
                .isSorted(key.getAPs(), ApOrder.COMPARATOR)) {
            throw new AssertionError();
        }
        if (!assertionsOff && !CellListUtils.isSorted(key.getCells(),
                CellOrder.CELL_COMPARATOR)) {
            throw new AssertionError();
        }
        if (!assertionsOff && !CellListUtils.allUnique(key.getAPs(),
                ApOrder.COMPARATOR)) {
            throw new AssertionError();
        }
        if (!assertionsOff && !CellListUtils.allUnique(key.getCells(),
                CellOrder.CELL_COMPARATOR)) {
            throw new AssertionError();
        }

        return this.cache.get(key);
    }

    public CellRecord get(CellKey key, float stringency) {
        if (!assertionsOff && !CellListUtils
                .isSorted(key.getAPs(), ApOrder.COMPARATOR)) {
            throw new AssertionError();
        }
        if (!assertionsOff && !CellListUtils.isSorted(key.getCells(),
                CellOrder.CELL_COMPARATOR)) {
            throw new AssertionError();
        }
        if (!assertionsOff && !CellListUtils.allUnique(key.getAPs(),
                ApOrder.COMPARATOR)) {
            throw new AssertionError();
        }
        if (!assertionsOff && !CellListUtils.allUnique(key.getCells(),
                CellOrder.CELL_COMPARATOR)) {
            throw new AssertionError();
        }

        // Instead of matching the key exactly, this hands Cache a NearestEntryFinder built from
        // this cache, the stringency and the probe key.
        return this.cache.get(key,
                new NearestEntryFinder(this, stringency, key));
    }

}
