package com.ixdaria.afc.util;

import java.util.ArrayList;

/**
 * The FileListeners registered for the file operations of one run.
 */
public class FileListenerRegistry
{
	private final ArrayList listeners = new ArrayList();

	public synchronized void addListener(FileListener listener)
	{
		listeners.add(listener);
	}

	public synchronized void removeListener(FileListener listener)
	{
		listeners.remove(listener);
	}
}
