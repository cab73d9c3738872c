package com.ixdaria.afc.util;

import com.ixdaria.obc.ByteUtil2;

/**
 * Sizes in bytes as text with a k, M or G unit (steps of 1024), e.g. "1.5k".
 */
public class SizeFormatter {
    /** The size with at most two decimals for G and M and one for k. */
    public static String format(long size) {
        return ByteUtil2.formatSizeShort(size);
    }

    /** The size with at most that many decimals. */
    public static String format(long size, int decimals) {
        return ByteUtil2.formatSize(size, decimals);
    }
}
