/*
 * FileOperationException subtype with its own default message key, while the other constructors
 * forward a caller's key and optional cause.
 */
package com.ixdaria.obc.core.bset.file;

public class ReUploadFileException extends FileOperationException
{

    public ReUploadFileException() {
        super("ReUploadFileExpt");
    }

    public ReUploadFileException(String messageKey) {
        super(messageKey);
    }

    public ReUploadFileException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }

}
