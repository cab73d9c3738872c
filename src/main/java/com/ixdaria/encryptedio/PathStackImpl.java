/*
 * Keeps a PathStack's paths in an ArrayList whose last element is the top.
 */
package com.ixdaria.encryptedio;

import java.util.ArrayList;

/**
 * A PathStack kept in a list.
 */
public class PathStackImpl implements PathStack
{
	private final ArrayList paths = new ArrayList();

	public void push(Object path)
	{
		paths.add(path);
	}

	public Object pop()
	{
		// An empty stack gives null rather than throwing.
		return paths.isEmpty() ? null : paths.remove(paths.size() - 1);
	}
}
