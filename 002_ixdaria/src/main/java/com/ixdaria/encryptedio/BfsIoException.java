/*
 * BfsException subtype taking a message, with an optional cause passed to the parent.
 */
package com.ixdaria.encryptedio;

public class BfsIoException extends BfsException {
	public BfsIoException(String msg) {
		super(msg);
	}

	public BfsIoException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
