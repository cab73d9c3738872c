/*
 * FileOperationException subtype whose no-argument constructor supplies its own default message
 * key, while the other constructors forward a caller's key and optional cause.
 */
package com.ixdaria.obc.core.bset.file;

public class ChecksumIncorrectException extends FileOperationException
{

    public ChecksumIncorrectException() {
        super("ChecksumIncorrectExpt");
    }

    public ChecksumIncorrectException(String messageKey) {
        super(messageKey);
    }

    public ChecksumIncorrectException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }

}
