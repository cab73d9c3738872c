package com.ixdaria.vmhost;

/**
 * Marks a record that is kept as bytes in the backup file maps.
 */
public interface ByteSerializable
{
}
