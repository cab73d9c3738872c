/*
 * A subclass of NotGzipFormatException, so handlers for that exception also catch this one; its
 * default message still starts with the GZIP text.
 */
package com.ixdaria.afc.util;

public class InvalidEncryptionKeyException extends NotGzipFormatException {

	public InvalidEncryptionKeyException() {
		this("[Not in GZIP Format], Please enter more encrypting key");
	}

	public InvalidEncryptionKeyException(String message) {
		super(message);
	}

	public InvalidEncryptionKeyException(String message, Throwable cause) {
		super(message, cause);
	}

}
