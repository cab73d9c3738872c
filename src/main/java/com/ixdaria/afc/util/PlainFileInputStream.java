package com.ixdaria.afc.util;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Reads data stored plain (neither encrypted nor compressed) as it is.
 */
public class PlainFileInputStream extends FilterInputStream {

    public PlainFileInputStream(InputStream in) {
        super(in);
    }
}
