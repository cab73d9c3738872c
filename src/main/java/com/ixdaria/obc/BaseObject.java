package com.ixdaria.obc;

/**
 * Base of the objects read from the settings XML: each carries the namespace (its class name) it
 * was stored under, so readers can pick their own items out of a loaded list.
 */
public class BaseObject
{
	private final String namespace;

	public BaseObject(String namespace)
	{
		this.namespace = namespace;
	}

	public final String getNamespace()
	{
		return namespace;
	}
}
