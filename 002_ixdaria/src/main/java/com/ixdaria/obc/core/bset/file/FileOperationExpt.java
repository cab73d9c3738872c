/*
 * Groups file-operation failures under FileTaskException, keeping a message and, if given, the
 * underlying cause.
 */
package com.ixdaria.obc.core.bset.file;

public class FileOperationExpt extends FileTaskException
{
    public FileOperationExpt(String message)
    {
        super(message);
    }

    public FileOperationExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
