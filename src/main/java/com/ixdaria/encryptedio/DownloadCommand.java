package com.ixdaria.encryptedio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedList;

/**
 * Takes the reply of startRestore (the entries to restore under ROOT, an element a version, those
 * of one path one after another) and hands its entries out one by one through next. It is
 * complete once the whole reply is read, and paused while no entry waits.
 */
public class DownloadCommand
{
	private final LinkedList queue = new LinkedList();
	protected volatile boolean complete = false;
	protected char separator = '/';

	public void setupDownload(InputStream stream) throws IOException
	{
		XmlElement root;
		try
		{
			root = (XmlElement) XmlParser.parse(stream).getChildren().nextElement();
			XmlParser.checkTag(root, "ROOT");
		}
		catch (BackupException e)
		{
			throw new IOException(e.getMessage());
		}
		Enumeration children = root.getChildren();
		BackupEntry entry = null;
		while (children.hasMoreElements())
		{
			Object child = children.nextElement();
			if (!(child instanceof XmlElement))
				continue;
			XmlElement node = (XmlElement) child;
			if ("Err".equals(node.getName()))
				throw new IOException(node.getText());
			// the rows of one path are the versions of one entry
			if (entry == null || !entry.getPath().equals(node.getAttribute("N")))
			{
				if (entry != null)
					add(entry);
				entry = new BackupEntry();
			}
			entry.load(node);
		}
		if (entry != null)
			add(entry);
		complete = true;
	}

	/**
	 * Queues an entry listed otherwise than by a startRestore reply.
	 */
	protected synchronized void add(BackupEntry entry)
	{
		queue.add(entry);
	}

	/**
	 * Drops what an interrupted reply delivered, before the request is sent again.
	 */
	public synchronized void reset()
	{
		queue.clear();
		complete = false;
	}

	/**
	 * The next entry of the reply, or null when none waits.
	 */
	public synchronized BackupEntry next()
	{
		return queue.isEmpty() ? null : (BackupEntry) queue.removeFirst();
	}

	/**
	 * Sets the separator of the paths the entries give.
	 */
	public void append(char separator)
	{
		this.separator = separator;
	}

	public boolean isComplete()
	{
		return complete;
	}

	public synchronized boolean isPaused()
	{
		return queue.isEmpty();
	}

	/** Whether the whole reply is read. */
	public boolean isFinished()
	{
		return isComplete();
	}

	/** Whether no entry waits. */
	public boolean isQueueEmpty()
	{
		return isPaused();
	}

	/** The next entry of the reply, or null when none waits. */
	public BackupEntry nextNode()
	{
		return next();
	}
}
