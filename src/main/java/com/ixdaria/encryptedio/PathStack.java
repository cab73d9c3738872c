package com.ixdaria.encryptedio;

/**
 * Paths taken back in the reverse order they were put: a path's folders put after it come out
 * before it.
 */
public interface PathStack
{
	void push(Object path);

	/** The path put last, taken off; null when none is left. */
	Object pop();
}
