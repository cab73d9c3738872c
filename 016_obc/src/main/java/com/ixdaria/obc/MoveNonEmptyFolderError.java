/*
 * A text node whose fixed label is "Move non-empty folder".
 */
package com.ixdaria.obc;

/**
 * Directory Not Empty
 */
public class MoveNonEmptyFolderError extends BaseTextNodeBase
{
    public MoveNonEmptyFolderError()
    {
        super("Move non-empty folder");
    }
}
