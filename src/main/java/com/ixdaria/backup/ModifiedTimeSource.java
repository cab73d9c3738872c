package com.ixdaria.backup;

/**
 * Marks the classes that tell the last modified time of a backup file as it was stored.
 */
public interface ModifiedTimeSource
{
}
