package com.ixdaria.afc.util;

/**
 * The size text of SizeFormatter under the name these callers use.
 */
public class SizeUtil extends SizeFormatter {
}
