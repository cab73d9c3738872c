/*
 * BfsException subtype that forwards its message and optional cause to the parent.
 */
package com.ixdaria.encryptedio;

public class BfsLockException extends BfsException {
	public BfsLockException(String s) {
		super(s);
	}

	public BfsLockException(String s, Throwable x) {
		super(s, x);
	}
}
