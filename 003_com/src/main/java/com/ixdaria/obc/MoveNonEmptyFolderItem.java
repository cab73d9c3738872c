/*
 * Exception with the fixed message "Move non-empty folder".
 */
package com.ixdaria.obc;

public class MoveNonEmptyFolderItem extends BfsException
{
	public MoveNonEmptyFolderItem() { super("Move non-empty folder"); }
}
