/*
 * Extends the IPC control thread so that its error and stop hooks report to a backup set event
 * sink. With a null sink, both hooks do nothing.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;

public class BackupIpcThread extends IpcControlThread 
{

	protected BackupSetEvent eventSink;
	
	public BackupIpcThread(String threadLabel, File wbadminIpcDir, String backupSetId, BackupSetEvent eventDest) 
	{
		super(threadLabel, wbadminIpcDir, backupSetId);
		eventSink = eventDest;
	}

	protected void onError(Throwable t)
	{
		if (eventSink != null)
			eventSink.fireLogErrorEvent("BackupIpcThread.init error: " + t.toString() + " Message: " + t.getMessage());
	}
	
	protected void onInterrupted()
	{
		if (eventSink == null)
			return;
		
		// Stays empty if the stop file cannot be read, so the user event then gets an empty id. If
		// the file has no first line, the id is null.
		String interruperId = "";
		try
		{
			interruperId = readStopStatus();
			// Only an exact first line of SCHEDULER counts as a scheduler stop. Anything else, or
			// a read failure, falls through to the user event.
			if ("SCHEDULER".equals(interruperId))
			{
				eventSink.fireInterruptedBySchedulerEvent(interruperId);
				return;
			}
		}
		catch (Throwable t)
		{
		}
		
		eventSink.fireInterruptedByUserEvent(interruperId);
	}

}
