/*
 * BfsException subtype that passes a message, and optionally a cause, upward.
 */
package com.ixdaria.encryptedio;

public class BfsDeleteException extends BfsException {
	public BfsDeleteException(String s) {
		super(s);
	}

	public BfsDeleteException(String s, Throwable x) {
		super(s, x);
	}
}
