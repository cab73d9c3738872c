package com.ixdaria.vmhost;

/**
 * Marks the classes that tell the date of a backup file (its last modified time as stored).
 */
public interface FileDateProvider
{
}
