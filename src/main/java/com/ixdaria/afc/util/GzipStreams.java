package com.ixdaria.afc.util;

import com.ixdaria.backup.GZipStreamFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the unzipping stream of gzip data; see GZipStreamFactory.
 */
public class GzipStreams extends GZipStreamFactory {

    protected GzipStreams(InputStream in) {
        super(in);
    }

    /**
     * @throws GzipException when the data is not gzip, as when it was decrypted with a wrong key
     */
    public static InputStream open(InputStream in) throws GzipException, IOException {
        try {
            return getDecompressStream(in);
        } catch (UtilException.NotInGZIPFormatException e) {
            throw new GzipException(e.getMessage());
        }
    }
}
