package com.ixdaria.vmbackup;

/**
 * How an inventory entity can be backed up.
 */
public enum EntityStatus
{
	Valid, ClusterSomeHostsNotSupport, DummyFolder
}
