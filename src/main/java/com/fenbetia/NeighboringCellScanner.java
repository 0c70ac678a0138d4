/*
 * Turns the telephony manager's neighboring-cell report into a list of NeighboringCell objects
 * keyed with the serving cell's MCC and MNC. scan reads the report once, sets aside entries with a
 * CID of -1, an RSSI of 99 or network type 0, then builds GSM entries (GPRS or EDGE) from LAC and
 * CID with the RSSI converted to dBm, and UMTS-family entries from the primary scrambling code
 * with a shifted signal value. All entries from one scan share a single AgeMeter started before
 * the loop. Log text comes from the messages table filled in the static initializer.
 */
package com.fenbetia;

import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class NeighboringCellScanner {

    /**
     * Returns an empty list when the report is null or empty, otherwise a new list built from the
     * reported entries; currentCell supplies only MCC and MNC, so it is read only when the report
     * has entries.
     */
    static List<NeighboringCell> scan(final TelephonyManager tm, final Logger2 logger, final CellKey currentCell) {
        // Read once per call; when it is zero, each handled entry ends its iteration with
        // continue, otherwise control falls through to the later checks.
        final int flags=NeighboringCell.flags;
        final List<NeighboringCellInfo> cells = tm.getNeighboringCellInfo();

        if (cells != null && !cells.isEmpty()) {
            // Started once, so every neighbor from this scan carries the same age reference.
            final AgeMeter age = AgeMeter.start();
            final boolean debug = logger.isDebugEnabled();

            if (debug) {
                logger.debug(messages[7] + cells.size() + messages[8]);
            }

            final ArrayList<NeighboringCell> nbrs = new ArrayList<>(cells.size());

            for (final NeighboringCellInfo info : cells) {
                final int type = info.getNetworkType();

                // With debug logging off such an entry is skipped without any log line; with it
                // on, the entry is logged first.
                if (info.getCid() == -1 || info.getRssi() == 99 || type == 0) {
                    if (!debug) {
                        continue;
                    }
                    logger.debug(messages[1] + info);
                    if(flags==0)continue;
                }

                if (type == TelephonyManager.NETWORK_TYPE_GPRS || type == TelephonyManager.NETWORK_TYPE_EDGE) {
                    if (debug)
                        logger.debug(messages[0] + info);
                    // GSM
                    final int lac = info.getLac();
                    final int cid = info.getCid();

                    int dbm = 0;
                    final int rssi = info.getRssi();
                    final boolean validRssi = !NeighboringCell.isInvalidRssi(rssi);
                    if (validRssi) {
                        dbm = NeighboringCell.rssiToDbm(rssi);
                    }
                    // An invalid RSSI, or any nonzero flags, replaces the converted value with
                    // -113 dBm after a warning.
                    if (!validRssi || flags != 0) {
                        if (logger.isWarnEnabled()) {
                            logger.warn(messages[5] + info.getRssi());
                        }
                        dbm = -113;
                    }

                    // GSM key: serving MCC and MNC plus this entry's CID and LAC; the second
                    // constructor argument is passed as 0.
                    final NeighboringCell nbr = new NeighboringCell(new CellKey(
                            currentCell.getMcc(), currentCell.getMnc(), cid, lac), 0,
                            dbm, age);
                    if (debug)
                        logger.debug(messages[4] + nbr);
                    nbrs.add(nbr);
                    if(flags==0)continue;
                }

                if (type == TelephonyManager.NETWORK_TYPE_UMTS
                        || type == TelephonyManager.NETWORK_TYPE_HSDPA
                        || type == TelephonyManager.NETWORK_TYPE_HSUPA
                        || type == TelephonyManager.NETWORK_TYPE_HSPA) {
                    // UMTS
                    if (debug) {
                        logger.debug(messages[9] + info);
                    }

                    // UMTS neighbors are identified by primary scrambling code rather than by CID
                    // and LAC.
                    final int psc = info.getPsc();
                    final int rssi;
                    // For example a raw value of 20 becomes 20 - 115 = -95.
                    final int rawRssi = info.getRssi();
                    // shift non-negative values into the dBm range
                    if (rawRssi >= 0)
                        rssi = rawRssi - 115;
                    else
                        rssi = rawRssi;

                    final NeighboringCell nbr = new NeighboringCell(new CellKey(
                            currentCell.getMcc(), currentCell.getMnc(), psc), 0, rssi, age);
                    if (debug) {
                        logger.debug(messages[2] + nbr);
                    }

                    nbrs.add(nbr);
                    if(flags==0)continue;
                }

                // skip other types
                logger.warn(messages[3]
                        + type);
                // Reached for types matched by neither branch, and also after a GSM or UMTS entry
                // when flags is nonzero; in that case the loop stops here and the neighbors
                // gathered so far are returned.
                if(flags!=0)break;
            }

            return nbrs;
        } else {
            // Returns the shared immutable empty list, so callers must not add to the result.
            logger.debug(messages[6]);
            return Collections.emptyList();
        }
    }

    private NeighboringCellScanner() {
    }

    /**
     * Log message prefixes indexed by scan, assigned once in the static initializer.
     */
    private static final String[] messages;
    /**
     * Each of the ten slots is built from a char array XOR-ed position by position with a
     * repeating five-value sequence, then interned.
     */
    static
    {
        String[] s=new String[10];
        char[] c="".toCharArray();
        for(int i=0,j=c.length;i<j;c[i]^=(i%5==0?15:i%5==1?58:i%5==2?47:i%5==3?25:59),i++);
        s[0]=new String(c).intern();

        c="".toCharArray();
        for(int i=0,j=c.length;i<j;c[i]^=(i%5==0?15:i%5==1?58:i%5==2?47:i%5==3?25:59),i++);
        s[1]=new String(c).intern();

        c="".toCharArray();
        for(int i=0,j=c.length;i<j;c[i]^=(i%5==0?15:i%5==1?58:i%5==2?47:i%5==3?25:59),i++);
        s[2]=new String(c).intern();

        c="".toCharArray();
        for(int i=0,j=c.length;i<j;c[i]^=(i%5==0?15:i%5==1?58:i%5==2?47:i%5==3?25:59),i++);
        s[3]=new String(c).intern();

        c="".toCharArray();
        for(int i=0,j=c.length;i<j;c[i]^=(i%5==0?15:i%5==1?58:i%5==2?47:i%5==3?25:59),i++);
        s[4]=new String(c).intern();

        c="".toCharArray();
        for(int i=0,j=c.length;i<j;c[i]^=(i%5==0?15:i%5==1?58:i%5==2?47:i%5==3?25:59),i++);
        s[5]=new String(c).intern();

        c="".toCharArray();
        for(int i=0,j=c.length;i<j;c[i]^=(i%5==0?15:i%5==1?58:i%5==2?47:i%5==3?25:59),i++);
        s[6]=new String(c).intern();

        c="".toCharArray();
        for(int i=0,j=c.length;i<j;c[i]^=(i%5==0?15:i%5==1?58:i%5==2?47:i%5==3?25:59),i++);
        s[7]=new String(c).intern();

        c="".toCharArray();
        for(int i=0,j=c.length;i<j;c[i]^=(i%5==0?15:i%5==1?58:i%5==2?47:i%5==3?25:59),i++);
        s[8]=new String(c).intern();
        c="".toCharArray();
        for(int i=0,j=c.length;i<j;c[i]^=(i%5==0?15:i%5==1?58:i%5==2?47:i%5==3?25:59),i++);
        s[9]=new String(c).intern();
        messages=s;
    }
}
