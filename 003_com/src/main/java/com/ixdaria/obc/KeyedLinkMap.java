/*
 * Keeps links from ConfigResult keys to other KeyedLinkMap instances as a growing list of
 * NodeMapping entries, matched by reference identity and not by equals. link either repoints the
 * entry already held for that key or appends a new one, so each key object has at most one entry;
 * getLinked returns its destination, or null when the key is null or has no entry.
 */
package com.ixdaria.obc;

import java.util.Vector;

public abstract class KeyedLinkMap
{

	private Vector entries = new Vector(10);

	public final void link(ConfigResult mapping, KeyedLinkMap other)
	{
		if (mapping == null || other == null)
		{
			return;
		}

		// Linear scan, so lookups grow with the number of linked keys.
		for (int i = 0; i < entries.size(); i++)
		{
			NodeMapping existing = (NodeMapping) entries.elementAt(i);
			if (existing.getMapping() == mapping)
			{
				existing.setDestination(other);
				return;
			}
		}

		NodeMapping entry = new NodeMapping(this, mapping, other);
		entries.addElement(entry);
	}

	public abstract ConfigResult getRootKey();

	public final KeyedLinkMap getLinked(ConfigResult mapping)
	{
		if (mapping == null)
		{
			return null;
		}

		for (int i = 0; i < entries.size(); i++)
		{
			NodeMapping existing = (NodeMapping) entries.elementAt(i);
			if (existing.getMapping() == mapping)
			{
				return existing.getDestination();
			}
		}

		return null;
	}
}
