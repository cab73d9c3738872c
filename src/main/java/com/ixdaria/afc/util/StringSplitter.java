package com.ixdaria.afc.util;

import java.io.UnsupportedEncodingException;

/**
 * The string helpers under the name its callers use; they are those of StringUtil.
 */
public class StringSplitter extends StringUtil {

    /**
     * StringUtil.writeString for callers that name only their own exceptions: an unknown encoding
     * is a slip in the code, thrown unchecked.
     */
    public static int writeString(String s, String encoding, byte[] dest, int idx, boolean msbFirst) {
        try {
            return StringUtil.writeString(s, encoding, dest, idx, msbFirst);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
