/*
 * BfsException subtype that carries only a message and has no cause constructor.
 */
package com.ixdaria.encryptedio;

public class BfsInvalidException extends BfsException {
	public BfsInvalidException(String msg) {
		super(msg);
	}
}
