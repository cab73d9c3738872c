package com.ixdaria.obc;

/**
 * The file attributes a file store keeps (see FileStore.getMetaManager).
 */
public abstract class MetaManager
{
}
