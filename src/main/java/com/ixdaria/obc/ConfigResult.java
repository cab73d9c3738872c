package com.ixdaria.obc;

/**
 * One outcome of a step of the configuration tool (KeyedLinkMap). The step returns it from
 * getRootKey and the chain follows the step linked to it; outcomes are told apart by identity.
 */
public class ConfigResult
{
	private final KeyedLinkMap owner;

	public ConfigResult(KeyedLinkMap owner)
	{
		this.owner = owner;
	}
}
