package com.ixdaria.obc;

/**
 * The change logs a file store keeps (see FileStore.getLockManager).
 */
public abstract class LogFileUtil
{
}
