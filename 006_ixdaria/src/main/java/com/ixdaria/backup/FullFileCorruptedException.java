/*
 * Signals a corrupt full backup file; fillPending catches it from checkDeltaPath and marks full
 * entries -2.
 */
package com.ixdaria.backup;

public class FullFileCorruptedException extends BackupSetIndexException{
    public FullFileCorruptedException(){
        this("Full backup file is corrupted.");
    }

    public FullFileCorruptedException(String message){
        super(message);
	}

    public FullFileCorruptedException(String message, Throwable cause){
        super(message, cause);
	}
}
