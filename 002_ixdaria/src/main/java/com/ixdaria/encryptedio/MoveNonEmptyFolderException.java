/*
 * BfsException subtype whose only constructor supplies a fixed message.
 */
package com.ixdaria.encryptedio;

public class MoveNonEmptyFolderException extends BfsException {

	public MoveNonEmptyFolderException() {
		super("Move non-empty folder");
	}

}
