/*
 * A Vector of ServerInfo3 entries; addEntry appends each one at the end.
 */
package com.ixdaria.obc;

import java.util.Vector;

public class EventList extends Vector
{
	public EventList(int liStartSize, int liIncrement)
	{
		super(liStartSize, liIncrement);
	}

	public final void addEntry(ServerInfo3 entry)
	{
		this.addElement(entry);
	}
}
