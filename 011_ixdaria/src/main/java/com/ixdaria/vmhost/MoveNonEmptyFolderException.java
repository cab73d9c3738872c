/*
 * BfsException with a fixed message about moving a non-empty folder.
 */
package com.ixdaria.vmhost;

public class MoveNonEmptyFolderException extends BfsException
{
		public MoveNonEmptyFolderException()
		{
			super("Move non-empty folder");
		}
}
