/*
 * FileOperationException subtype with its own default message key, while the other constructors
 * forward a caller's key and optional cause.
 */
package com.ixdaria.obc.core.bset.file;

public class ReUploadBlockException extends FileOperationException
{

    public ReUploadBlockException() {
        super("ReUploadBlockExpt");
    }

    public ReUploadBlockException(String messageKey) {
        super(messageKey);
    }

    public ReUploadBlockException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }

}
