package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.backup.RestoreLogWriter;

import java.io.File;

/**
 * The log of one restore job of the engine: LOGPATH/JOBNAME.log, a line for each message the job
 * reports to its restore event (what its progress dialog lists), from open to close.
 */
public class RestoreLogger extends RestoreLogWriter
{
	private final EventDispatcher restoreEvent;

	private final EventAdapter listener = new EventAdapter()
	{
		public void onStarted(ListenerEvent event)
		{
			info(String.valueOf(event.getData()));
		}

		public void onProgress(ListenerEvent event)
		{
			info(String.valueOf(event.getData()));
		}

		public void onWarning(ListenerEvent event)
		{
			warn(String.valueOf(event.getData()));
		}

		public void onError(ListenerEvent event)
		{
			error(String.valueOf(event.getData()));
		}

		public void onStopped(ListenerEvent event)
		{
			info(String.valueOf(event.getData()));
		}
	};

	public RestoreLogger(String logPath, EventDispatcher restoreEvent, String jobName)
	{
		super(new File(logPath, jobName + ".log"));
		this.restoreEvent = restoreEvent;
	}

	public void open()
	{
		super.open();
		restoreEvent.addListener(listener);
	}

	public void close()
	{
		restoreEvent.removeListener(listener);
		super.close();
	}
}
