/*
 * IOException base type for this package; without a message it uses a fixed default, and initCause
 * attaches any cause.
 */
package com.ixdaria.encryptedio;

import java.io.IOException;

public class BfsException extends IOException {
	public BfsException() {
		super("Unspecified [BfsException]");
	}

	public BfsException(String s) {
		super(s);
	}

	public BfsException(String s, Throwable x) {
		super(s);
		this.initCause(x);
	}
}
