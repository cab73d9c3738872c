package com.ixdaria.obc;

/**
 * A source the backup set takes its items from, shown under its name.
 */
public interface BackupSource
{
	String getName();
}
