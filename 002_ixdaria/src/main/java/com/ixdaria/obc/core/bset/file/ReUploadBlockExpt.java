/*
 * File-operation failure named for a block re-upload; the default message is the class name, and a
 * cause may be attached.
 */
package com.ixdaria.obc.core.bset.file;

public class ReUploadBlockExpt extends FileOperationExpt
{
    public ReUploadBlockExpt()
    {
        this("ReUploadBlockExpt");
    }

    public ReUploadBlockExpt(String message)
    {
        super(message);
    }

    public ReUploadBlockExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
