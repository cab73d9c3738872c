/*
 * BfsException subtype that hands its message and optional cause to the parent.
 */
package com.ixdaria.encryptedio;

public class BfsCopyException extends BfsException {
	public BfsCopyException(String s) {
		super(s);
	}

	public BfsCopyException(String s, Throwable x) {
		super(s, x);
	}
}
