package com.ixdaria.afc.util;

/**
 * Data that should be gzip compressed is not, mostly because the key was wrong; see
 * UtilException.NotInGZIPFormatException.
 */
public class GzipException extends UtilException.NotInGZIPFormatException {

	public GzipException() {
		super();
	}

	public GzipException(String message) {
		super(message);
	}
}
