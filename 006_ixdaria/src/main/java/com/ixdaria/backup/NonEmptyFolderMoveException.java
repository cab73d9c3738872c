/*
 * Exception carrying the fixed message "Move non-empty folder" and no cause.
 */
package com.ixdaria.backup;

public class NonEmptyFolderMoveException extends BackupSetIndexException {
	public NonEmptyFolderMoveException() {
		super("Move non-empty folder");
	}	
}
