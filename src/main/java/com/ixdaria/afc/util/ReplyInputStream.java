package com.ixdaria.afc.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * The gzip-compressed server reply under the name its callers use; see ResponseInputStream.
 */
public class ReplyInputStream extends ResponseInputStream {

    public ReplyInputStream(InputStream in) throws IOException {
        super(in);
    }
}
