package com.ixdaria.obc;

import java.util.Vector;

/**
 * Tells the listeners of one delta run (making or merging a delta file) how it goes: the checksums
 * it reads, its progress in percent and its error.
 */
public class BackupIndex implements Marker3
{
	private final Vector listeners = new Vector();

	public void addListener(DeltaListener listener)
	{
		listeners.addElement(listener);
	}

	public void removeListener(DeltaListener listener)
	{
		listeners.removeElement(listener);
	}

	private DeltaListener[] getListeners()
	{
		synchronized (listeners)
		{
			DeltaListener[] result = new DeltaListener[listeners.size()];
			listeners.copyInto(result);
			return result;
		}
	}

	/** The checksums of the file at path start being read. */
	public void lockFile(String path)
	{
		DeltaListener[] l = getListeners();
		for (int i = 0; i < l.length; i++)
		{
			l[i].onDeltaDownloadStart(new PayloadEvent(this, path));
		}
	}

	/** The checksums of the file at path are read, or their reading failed. */
	public void unlockFile(String path)
	{
		DeltaListener[] l = getListeners();
		for (int i = 0; i < l.length; i++)
		{
			l[i].onDeltaDownloadEnd(new PayloadEvent(this, path));
		}
	}

	/** The run's progress, in percent. */
	public void setProgress(Object percent)
	{
		DeltaListener[] l = getListeners();
		for (int i = 0; i < l.length; i++)
		{
			l[i].onDeltaGenerateProgress(new PayloadEvent(this, percent));
		}
	}

	/**
	 * Asks the run to stop: the listeners of the run's own steps end them on this note.
	 */
	public void stop(String message)
	{
		DeltaListener[] l = getListeners();
		for (int i = 0; i < l.length; i++)
		{
			l[i].onDeltaInfo(new PayloadEvent(this, message));
		}
	}

	public void cancel(String message)
	{
		stop(message);
	}

	public void setStatus(String message)
	{
		stop(message);
	}

	/** The error that ended the run; the listeners get its message. */
	public void reportError(Exception e)
	{
		DeltaListener[] l = getListeners();
		for (int i = 0; i < l.length; i++)
		{
			l[i].onError(new PayloadEvent(this, e.getMessage()));
		}
	}
}
