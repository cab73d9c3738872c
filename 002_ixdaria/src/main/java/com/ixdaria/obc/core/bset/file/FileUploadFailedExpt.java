/*
 * Signals a failed upload as a FileOperationExpt; the no-argument form uses the class name as its
 * message, and a cause may be attached.
 */
package com.ixdaria.obc.core.bset.file;

public class FileUploadFailedExpt extends FileOperationExpt
{
    public FileUploadFailedExpt()
    {
        this("FileUploadFailedExpt");
    }

    public FileUploadFailedExpt(String message)
    {
        super(message);
    }

    public FileUploadFailedExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
