/*
 * Holds one source-to-destination pairing: a source map, the ConfigResult that links the two, and
 * a destination map. The source is fixed and not exposed, while the destination can be replaced
 * after construction.
 */
package com.ixdaria.obc;

class NodeMapping
{
	private ConfigResult mapping;

	private KeyedLinkMap destination;

	private final KeyedLinkMap source;

	public NodeMapping(KeyedLinkMap a_source, ConfigResult mapping, KeyedLinkMap a_destination)
	{
		source = a_source;
		this.mapping = mapping;
		destination = a_destination;
	}

	public final ConfigResult getMapping()
	{
		return mapping;
	}

	public final KeyedLinkMap getDestination()
	{
		return destination;
	}

	public final void setDestination(KeyedLinkMap a_destination)
	{
		destination = a_destination;
	}

}
