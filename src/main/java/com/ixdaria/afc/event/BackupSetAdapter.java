package com.ixdaria.afc.event;

/**
 * Base of listeners that take only the events they define a method for.
 */
public class BackupSetAdapter implements BackupSetListener {
}
