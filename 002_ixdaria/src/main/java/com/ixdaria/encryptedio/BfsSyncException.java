/*
 * BfsException subtype that hands a message, and optionally a cause, to the parent.
 */
package com.ixdaria.encryptedio;

public class BfsSyncException extends BfsException {
	public BfsSyncException(String s) {
		super(s);
	}

	public BfsSyncException(String s, Throwable x) {
		super(s, x);
	}
}
