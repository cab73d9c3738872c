package com.ixdaria.afc.util;

import com.ixdaria.backup.TolerantGzipInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a server reply, which comes gzip-compressed; a damaged trailer reads as the end.
 */
public class ResponseInputStream extends TolerantGzipInputStream {

    public ResponseInputStream(InputStream in) throws IOException {
        super(in);
    }
}
