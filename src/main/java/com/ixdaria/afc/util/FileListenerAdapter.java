package com.ixdaria.afc.util;

import com.ixdaria.afc.event.ListenerEvent;

/**
 * A FileListener that ignores every event; subclasses override the ones they handle.
 */
public abstract class FileListenerAdapter implements FileListener
{
	public void onProgress(ListenerEvent e)
	{
	}

	public void onWarning(ListenerEvent e)
	{
	}

	public void onError(ListenerEvent e)
	{
	}

	public void onPermissionDenied(String fileDisplayName, String nodeName)
	{
	}
}
