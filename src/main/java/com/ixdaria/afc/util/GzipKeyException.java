package com.ixdaria.afc.util;

/**
 * The data could not be unzipped with the key given; the message names what it was for.
 */
public class GzipKeyException extends GzipException {

    public GzipKeyException(String message) {
        super(message);
    }
}
