package com.ixdaria.backup;

/**
 * The progress listener a LocalFileTree adds to its listener list while it scans the set's
 * folders. The scan reports its files through the tree's own events, so nothing is passed on here.
 */
public class TreeProgressListener implements ProgressListener
{
	private final LocalFileTree owner;

	public TreeProgressListener(LocalFileTree owner)
	{
		this.owner = owner;
	}

	public void onStart(ValueEvent evt)
	{
	}

	public void onProgress(ValueEvent evt)
	{
	}

	public void onFinish(ValueEvent evt)
	{
	}

	public void onFileUpdate(String eventname, String evtMessage)
	{
	}
}
