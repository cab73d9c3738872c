/*
 * FileOperationException subtype whose no-argument constructor supplies its own default message
 * key, while the other constructors forward a caller's key and optional cause.
 */
package com.ixdaria.obc.core.bset.file;

public class FileUploadFailedException extends FileOperationException
{

    public FileUploadFailedException() {
        super("FileUploadFailedExpt");
    }

    public FileUploadFailedException(String messageKey) {
        super(messageKey);
    }

    public FileUploadFailedException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }

}
