/*
 * Exception for backup-setting errors, built with or without a message for BaseException.
 */
package com.ixdaria.backup;

public class BackupSettingException
extends BaseException {
    public BackupSettingException() {
    }

    public BackupSettingException(String message) {
        super(message);
    }
}
