package com.ixdaria.afc.util;

/**
 * The Mac file helpers under the name these callers use; see MacUtil.
 */
public class ResourceInfoUtil extends MacUtil {
}
