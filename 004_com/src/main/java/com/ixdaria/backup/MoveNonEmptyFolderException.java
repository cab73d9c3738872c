/*
 * Checked exception that always carries the fixed message "Move non-empty folder".
 */
package com.ixdaria.backup;

public class MoveNonEmptyFolderException extends Exception
{
    public MoveNonEmptyFolderException()
    {
        super("Move non-empty folder");
    }
}
