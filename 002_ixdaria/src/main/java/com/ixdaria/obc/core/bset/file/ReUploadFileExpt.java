/*
 * File-operation failure named for a file re-upload; the default message is the class name, and a
 * cause is optional.
 */
package com.ixdaria.obc.core.bset.file;

public class ReUploadFileExpt extends FileOperationExpt
{
    public ReUploadFileExpt()
    {
        this("ReUploadFileExpt");
    }

    public ReUploadFileExpt(String message)
    {
        super(message);
    }

    public ReUploadFileExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
