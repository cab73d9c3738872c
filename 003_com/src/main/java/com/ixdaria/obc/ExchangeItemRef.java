/*
 * Pairs an item's sequence number and name with the BackupSetRef that owns it; the owner is stored
 * but never read here.
 */
package com.ixdaria.obc;

class ExchangeItemRef
{
	private final BackupSetRef owner;

	private long sequenceNumber;

	private String name;

	public ExchangeItemRef( BackupSetRef owner, long sequenceNumber, String name )
	{
		this.owner = owner;
		this.sequenceNumber = sequenceNumber;
		this.name = name;
	}

	public final long getSequenceNumber()
	{
		return sequenceNumber;
	}

	public final String getName()
	{
		return name;
	}
}
