package com.ixdaria.obc;

/**
 * Told by the pattern dialog before and after it applies a filter pattern.
 */
public interface FilterCallback
{
	public void beforeCommand(CommandItem item);

	public void afterCommand(CommandItem item);
}
