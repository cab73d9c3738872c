/*
 * BfsException subtype whose constructors pass a message and optional cause upward.
 */
package com.ixdaria.encryptedio;

public class BfsStoreException extends BfsException {
	public BfsStoreException(String s) {
		super(s);
	}

	public BfsStoreException(String s, Throwable x) {
		super(s, x);
	}
}
