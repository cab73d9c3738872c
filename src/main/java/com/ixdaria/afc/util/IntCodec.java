package com.ixdaria.afc.util;

/**
 * The byte helpers under the name its callers use; they are those of ByteUtil.
 */
public class IntCodec extends ByteUtil {
}
