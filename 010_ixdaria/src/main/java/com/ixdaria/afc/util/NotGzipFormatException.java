/*
 * A UtilException subclass for data not in GZIP format; InvalidEncryptionKeyException extends it.
 */
package com.ixdaria.afc.util;

public class NotGzipFormatException extends UtilException {

	public NotGzipFormatException() {
		this("Not in GZIP Format");
	}

	public NotGzipFormatException(String message) {
		super(message);
	}

	public NotGzipFormatException(String message, Throwable cause) {
		super(message, cause);
	}

}
