/*
 * Second BackupFileException branch, parent of the checksum, upload-failure and re-upload
 * exceptions; both constructors forward the message key and optional cause.
 */
package com.ixdaria.obc.core.bset.file;

public class FileOperationException extends BackupFileException
{

    public FileOperationException(String messageKey) {
        super(messageKey);
    }

    public FileOperationException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }

}
