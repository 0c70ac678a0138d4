/*
 * Engine contract built on CompletionCallback: it takes scans or event lists with a ScanContext
 * and returns WPSContinuations, and it can also abort and report its last location.
 */
package com.fenbetia.wps;

import com.fenbetia.Event;
import com.fenbetia.ScanContext;

import java.util.List;

interface LocationEngine extends CompletionCallback {
    boolean isWifiNeeded(long minTime);

    void abort();

    WPSContinuation handleScan(CellKey scan,
            ScanContext context);

    WPSContinuation handleEvents(List<Event> events,
            ScanContext context);

    CellRecord lastLocation();
}
