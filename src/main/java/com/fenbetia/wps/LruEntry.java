/*
 * A mutable key and value pair held by LruCache; both fields are overwritten when an evicted entry
 * is reused.
 */
package com.fenbetia.wps;

import com.fenbetia.ScanKey;

final class LruEntry {
  ScanKey key;
  int value;

  LruEntry(ScanKey key, int value) {
    this.key = key;
    this.value = value;
  }
}
