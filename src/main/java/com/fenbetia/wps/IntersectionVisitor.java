/*
 * Compacts the entries common to two lists in place during a merge walk. Each inBoth call copies
 * the matched pair into the next free front slot of both lists, so the first i entries of the two
 * lists end up aligned.
 */
package com.fenbetia.wps;

import com.fenbetia.MergeVisitor;

import java.util.ArrayList;

final class IntersectionVisitor implements MergeVisitor {
    static final boolean assertionsOff = !LocationEstimator.class
            .desiredAssertionStatus();
    final ArrayList firstList;
    final ArrayList secondList;
    public int i;

    IntersectionVisitor(final ArrayList firstList, final ArrayList secondList) {
        super();
        this.firstList = firstList;
        this.secondList = secondList;
        this.i = 0;
    }

    @Override
    public void inBoth(final int i, final int j) {
        // Requires i and j to be at least this.i, so an unread entry is never overwritten. For
        // example, [a,b,c] and [b,c,d] with inBoth(1,0) then inBoth(2,1) become [b,c,c] and
        // [b,c,d], with i = 2.
        if (!assertionsOff && (this.i > i || this.i > j)) {
            throw new AssertionError();
        }

        this.firstList.set(this.i, this.firstList.get(i));
        this.secondList.set(this.i, this.secondList.get(j));

        ++this.i;
    }

    @Override
    public void inFirstOnly(final int i, final int j) {
    }

    @Override
    public void inSecondOnly(final int i, final int j) {
    }
}
