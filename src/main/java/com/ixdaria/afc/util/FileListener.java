package com.ixdaria.afc.util;

import com.ixdaria.afc.event.ListenerEvent;

/**
 * Receives the progress, warning and error events of file operations, and the files whose
 * permission was denied.
 */
public interface FileListener
{
	public void onProgress(ListenerEvent e);

	public void onWarning(ListenerEvent e);

	public void onError(ListenerEvent e);

	public void onPermissionDenied(String fileDisplayName, String nodeName);
}
