/*
 * Holds a current ScanHistory that keys are added to, plus at most one previous history set aside
 * by rotate. The calls must alternate: rotate needs no previous history, while getPrevious,
 * discardPrevious and revert need one, and each throws IllegalStateException otherwise. After
 * rotate, either discardPrevious drops the old history, or revert folds the newer keys into it and
 * makes it current again.
 */
package com.fenbetia.wps;

import com.fenbetia.Logger2;
import java.util.ListIterator;

/**
 * Maintains a scan history of bounded size, along with a previous scan
 * history to fall back on.
 */
final class ScanHistoryManager {
  private final Logger2 log = Logger2.getLogger(ScanHistoryManager.class);
  private ScanHistory current;
  private final int maxSize;
  private ScanHistory previous;

  private boolean hasPrevious() {
    return this.previous != null;
  }

  public ScanHistoryManager() {
    // Sets the size passed to each new ScanHistory to 800 by default.
    this(800);
  }

  public ScanHistoryManager(int maxSize) {
    this.maxSize = maxSize;
    this.current = new ScanHistory(this.maxSize);
    this.previous = null;
  }

  public void reset() {
    // The current history is cleared in place, so a reference obtained from getCurrent sees it
    // emptied.
    this.current.clear();
    this.previous = null;
  }

  public void add(CellKey key) {
    this.current.add(key);
  }

  public ScanHistory getCurrent() {
    return this.current;
  }

  public ScanHistory getPrevious() {
    if (!hasPrevious())
      throw new IllegalStateException(strs[4]);

    return this.previous;
  }

  public ScanHistory rotate() {
    if (hasPrevious())
      throw new IllegalStateException(strs[3]);

    log.log(strs[2]);

    // The old current becomes previous and a fresh history with the same maxSize takes its place;
    // the call returns that old history.
    this.previous = this.current;
    this.current = new ScanHistory(this.maxSize);

    return getPrevious();
  }

  public void discardPrevious() {
    if (!hasPrevious())
      throw new IllegalStateException(strs[5]);

    log.log(strs[6]);

    this.previous = null;
  }

  /**
   * Adds the current history's entries to the previous history and makes
   * that one current again.
   */
  public void revert() {
    boolean q = Tracing.enabled;

    if (!hasPrevious())
      throw new IllegalStateException(strs[0]);

    log.log(strs[1]);

    // Keys gathered since rotate are added to previous through the reverse iterator. Then previous
    // replaces current, and the newer history object is dropped.
    ListIterator<CellKey> iter = this.current.reverseIterator();
    while (iter.hasPrevious()) {
      this.previous.add(iter.previous());
      if (q)
        return;
      if (q)
        break;
    }

    this.current = this.previous;
    this.previous = null;
  }

  /**
   * Holds the messages for the exceptions and log calls, looked up by index; the static block
   * below fills all seven before any instance exists.
   */
  private static final String[] strs;

  static {
    String[] s = new String[7];
    char[] c = "".toCharArray();
    int j = 0;
    int l = c.length;
    if (l > 1 ? l > j : true) {
      do
        c[j] ^= (j % 5 != 0 ? j % 5 != 1 ? j % 5 != 2 ? j % 5 != 3 ? '\037' : '\037' : '\022'
            : '\b' : '0');
      while (l != 0 ? l > ++j : true);
    }
    s[0] = (new String(c)).intern();
    c = "".toCharArray();
    j = 0;
    l = c.length;
    if (l > 1 ? l > j : true) {
      do
        c[j] ^= (j % 5 != 0 ? j % 5 != 1 ? j % 5 != 2 ? j % 5 != 3 ? '\037' : '\037' : '\022'
            : '\b' : '0');
      while (l != 0 ? l > ++j : true);
    }
    s[1] = (new String(c)).intern();
    c = "".toCharArray();
    j = 0;
    l = c.length;
    if (l > 1 ? l > j : true) {
      do
        c[j] ^= (j % 5 != 0 ? j % 5 != 1 ? j % 5 != 2 ? j % 5 != 3 ? '\037' : '\037' : '\022'
            : '\b' : '0');
      while (l != 0 ? l > ++j : true);
    }
    s[2] = (new String(c)).intern();
    c = "".toCharArray();
    j = 0;
    l = c.length;
    if (l > 1 ? l > j : true) {
      do
        c[j] ^= (j % 5 != 0 ? j % 5 != 1 ? j % 5 != 2 ? j % 5 != 3 ? '\037' : '\037' : '\022'
            : '\b' : '0');
      while (l != 0 ? l > ++j : true);
    }
    s[3] = (new String(c)).intern();
    c = "".toCharArray();
    j = 0;
    l = c.length;
    if (l > 1 ? l > j : true) {
      do
        c[j] ^= (j % 5 != 0 ? j % 5 != 1 ? j % 5 != 2 ? j % 5 != 3 ? '\037' : '\037' : '\022'
            : '\b' : '0');
      while (l != 0 ? l > ++j : true);
    }
    s[4] = (new String(c)).intern();
    c = "".toCharArray();
    j = 0;
    l = c.length;
    if (l > 1 ? l > j : true) {
      do
        c[j] ^= (j % 5 != 0 ? j % 5 != 1 ? j % 5 != 2 ? j % 5 != 3 ? '\037' : '\037' : '\022'
            : '\b' : '0');
      while (l != 0 ? l > ++j : true);
    }
    s[5] = (new String(c)).intern();
    c = "".toCharArray();
    j = 0;
    l = c.length;
    if (l > 1 ? l > j : true) {
      do
        c[j] ^= (j % 5 != 0 ? j % 5 != 1 ? j % 5 != 2 ? j % 5 != 3 ? '\037' : '\037' : '\022'
            : '\b' : '0');
      while (l != 0 ? l > ++j : true);
    }
    s[6] = (new String(c)).intern();
    strs = s;
  }
}
