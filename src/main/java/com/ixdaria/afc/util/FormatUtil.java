package com.ixdaria.afc.util;

import com.ixdaria.obc.ByteUtil2;

/**
 * The size and count texts of ByteUtil2 under the name these callers use.
 */
public class FormatUtil extends ByteUtil2 {
}
