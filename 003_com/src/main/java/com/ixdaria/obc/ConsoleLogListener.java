/*
 * Writes backup progress events to standard output as text, using the owning runner's message
 * lookups, and halts the runner's wait and retry timers on file events. Every call reaches the
 * runner's state through static accessors on BackupSetRunner rather than through methods on the
 * instance.
 */
package com.ixdaria.obc;

import java.io.File;

class ConsoleLogListener extends AbstractLogListener
{
	private final BackupSetRunner owner;

	ConsoleLogListener(BackupSetRunner owner)
	{
		this.owner = owner;
	}

	/**
	 * Info and warning events print the same way, with no level marker.
	 */
	public final void doLogInfo(PayloadEvent pe) 
	{
		String msg = pe.toString();
		System.out.println(msg);
	}

	public final void doLogWarn(PayloadEvent pe)
	{
		String msg = pe.toString();
		System.out.println(msg);
	}

	/**
	 * Exception payloads print only their message; anything else prints the event's own text.
	 */
	public final void doLogError(PayloadEvent pe)
	{
		Object obj = pe.getPayload();
		String msg = obj instanceof Exception ? ((Exception) obj).getMessage() : pe.toString();
		System.out.println(msg);
	}

	public final void onSkipped(PayloadEvent pe)
	{
		Object obj = pe.getPayload();
		String msg = obj instanceof Exception ? ((Exception) obj).getMessage() : pe.toString();
		System.out.println(msg);
	}

	/**
	 * Each of the four file events stops both timers and then marks the runner stopped.
	 */
	public final void onFileStart(PayloadEvent pe)
	{
		BackupSetRunner.getWaitTimer(owner).stop();
		BackupSetRunner.getRetryTimer(owner).stop();
		BackupSetRunner.setStopped(owner, true);
	}

	public final void onFileEnd(PayloadEvent pe)
	{
		BackupSetRunner.getWaitTimer(owner).stop();
		BackupSetRunner.getRetryTimer(owner).stop();
		BackupSetRunner.setStopped(owner, true);
	}

	public final void onFileSkip(PayloadEvent pe)
	{
		BackupSetRunner.getWaitTimer(owner).stop();
		BackupSetRunner.getRetryTimer(owner).stop();
		BackupSetRunner.setStopped(owner, true);
	}

	public final void onFileError(PayloadEvent pe)
	{
		BackupSetRunner.getWaitTimer(owner).stop();
		BackupSetRunner.getRetryTimer(owner).stop();
		BackupSetRunner.setStopped(owner, true);
	}

	public final void onRestore(PayloadEvent pe)
	{
		String msg = pe.toString();
		System.out.println(msg);
	}

	public final void onUploadStart(PayloadEvent pe)
	{
		String msg = BackupSetRunner.getResources(owner).getMessage("SC_SNAPSHOT_START");
		System.out.println(msg);
	}

	public final void onUploadEnd(PayloadEvent pe)
	{
		String msg = BackupSetRunner.getMessages(owner).getMessage("SC_SNAPSHOT_CREATED");
		System.out.println(msg);
	}

	public final void onDownloadStart(PayloadEvent pe)
	{
		String volumeID = pe.toString();
		// Maps the event's volume ID through the shadow copy lookup and adds the platform
		// separator before it goes into the message.
		String driveLetter = BackupSetRunner.getShadowCopy(owner).getIDToVolume(volumeID) + File.separator;

		String msg = BackupSetRunner.getStrings(owner).getMessage("SC_SNAPSHOT_DELETE", driveLetter);
		System.out.println(msg);
	}

	public final void onDownloadEnd(PayloadEvent pe)
	{
		String msg = BackupSetRunner.getTexts(owner).getMessage("SC_VOL_INVALID", pe.toString());
		System.out.println(msg);
	}

	public final void onQueued(PayloadEvent pe)
	{
		String msg = BackupSetRunner.getLabels(owner).getMessage("SC_VOL_INVALID", pe.toString());
		System.out.println(msg);
	}

	/**
	 * The payload is a millisecond count; dividing by 1000 truncates, so "1500" prints 1 and the
	 * default "60000" prints 60.
	 */
	public final void onCancelled(PayloadEvent pe)
	{
		String secString = pe.toString();

		// default retry delay in milliseconds
		if ("".equals(secString) || secString.equals(null))
		{
			secString = "60000";
		}

		// Text that is not an integer throws NumberFormatException out of this handler.
		int elapsedSecs = Integer.parseInt(secString) / 1000;

		String msg = BackupSetRunner.getMessageBundle(owner).getMessage("SC_RETRY_MSG", Integer.toString(elapsedSecs));
		System.out.println(msg);
	}
}
