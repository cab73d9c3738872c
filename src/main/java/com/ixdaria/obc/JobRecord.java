package com.ixdaria.obc;

/**
 * A file of a backup set's file list, as the listeners and scanners of a job name it: the record
 * itself is a BackupFile (a FileEvent's node goes to callers as either).
 */
public class JobRecord extends BackupFile
{
}
