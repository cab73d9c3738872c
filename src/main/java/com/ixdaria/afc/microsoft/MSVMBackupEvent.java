package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.event.EventListener2;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Event source handed to the native Hyper-V calls of MSVMManager. Log messages go to the log
 * listeners of EventHandler; the shadow copy and restore steps go to the Listener instances, in
 * the order they were added, on the firing thread.
 */
public class MSVMBackupEvent extends EventHandler
{
	public MSVMBackupEvent()
	{
	}

	public void fireLogSkipEvent(String path, String clusterType, boolean volType)
	{
		Object[] l = listeners();
		for(int i = 0; i < l.length; i++)
			((Listener)l[i]).onLogSkip(this, path, clusterType, volType);
	}

	public void fireCancelEvent()
	{
		Object[] l = listeners();
		for(int i = 0; i < l.length; i++)
			((Listener)l[i]).onCancel();
	}

	public void fireCompactionEvent(long size, String path)
	{
		Object[] l = listeners();
		for(int i = 0; i < l.length; i++)
			((Listener)l[i]).onCompaction(size, path);
	}

	public void fireCompletedEvent(long size, int count, int total, String path)
	{
		Object[] l = listeners();
		for(int i = 0; i < l.length; i++)
			((Listener)l[i]).onCompleted(size, count, total, path);
	}

	public void fireInfoEvent(Object message)
	{
		super.fireInfoEvent(message);
		Object[] l = listeners();
		for(int i = 0; i < l.length; i++)
			((Listener)l[i]).onInfo(String.valueOf(message));
	}

	public void fireInfoStatusEvent(String message, long size, int status)
	{
		Object[] l = listeners();
		for(int i = 0; i < l.length; i++)
			((Listener)l[i]).onInfoStatusEvent(message, size, status);
	}

	public void fireErrorEvent(Object message)
	{
		super.fireErrorEvent(message);
		Object[] l = listeners();
		for(int i = 0; i < l.length; i++)
			((Listener)l[i]).onLogError(String.valueOf(message));
	}

	public void fireWarnEvent(Object message)
	{
		super.fireWarnEvent(message);
		Object[] l = listeners();
		for(int i = 0; i < l.length; i++)
			((Listener)l[i]).onLogWarn(String.valueOf(message));
	}

	public void fireProgressEvent(long size, int percent)
	{
		Object[] l = listeners();
		for(int i = 0; i < l.length; i++)
			((Listener)l[i]).onProgressEvent(size, percent);
	}

	public void fireShadowCopyCompleteEvent()
	{
		Object[] l = listeners();
		for(int i = 0; i < l.length; i++)
			((Listener)l[i]).onShadowCopyComplete();
	}

	/**
	 * The Listener instances among the listeners, copied so a callback may add or remove one.
	 */
	private Object[] listeners()
	{
		ArrayList l = new ArrayList();
		for(Iterator it = getAllListeners().iterator(); it.hasNext();)
		{
			Object o = it.next();
			if(o instanceof Listener)
				l.add(o);
		}
		return l.toArray();
	}

	/**
	 * No-op defaults, so a listener overrides only the callbacks it needs.
	 */
	public static class Listener implements EventListener2
	{
		public void onLogSkip(MSVMBackupEvent evt, String path, String clusterType, boolean volType)
		{
		}

		public void onCancel()
		{
		}

		public void onCompaction(long size, String path)
		{
		}

		public void onCompleted(long size, int count, int total, String path)
		{
		}

		public void onInfo(String message)
		{
		}

		public void onInfoStatusEvent(String message, long size, int status)
		{
		}

		public void onLogError(String message)
		{
		}

		public void onLogWarn(String message)
		{
		}

		public void onProgressEvent(long size, int percent)
		{
		}

		public void onShadowCopyComplete()
		{
		}
	}
}
