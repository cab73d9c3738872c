package com.ixdaria.vmbackup;

/**
 * Marks a part of a VMware backup or restore that the log events of its run are reported to.
 */
public interface BackupEventListener
{
}
