package com.ixdaria.afc.util;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Passes the bytes of the stream it wraps through unchanged.
 */
public class InputStreamWrapper extends FilterInputStream {

    public InputStreamWrapper(InputStream in) {
        super(in);
    }
}
