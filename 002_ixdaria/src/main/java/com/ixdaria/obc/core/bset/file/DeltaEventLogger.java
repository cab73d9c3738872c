/*
 * Turns delta listener callbacks into log messages. Each callback builds a message text, passes it
 * through the owner's decorateMessage, and fires it on the owner's backupEvent channels: local,
 * general and server. onProgress also updates the owner's deltaEvent percentage. It adds the
 * estimated growth of the delta to the statistics, storing the last estimate in the owner so that
 * each call adds only the change since the previous call. Every callback is synchronized on this
 * logger, so its updates to the owner's state run one at a time.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.event.MessageEvent;
import com.ixdaria.encryptedio.DeltaListenerAdapter;

/**
 * The delta listener for the eventing of the delta events.
 *
 */
class DeltaEventLogger extends DeltaListenerAdapter
{
	/**
	 * Supplies the resources, message decoration, event channels and statistics, and holds the
	 * last file and delta sizes that onProgress reads and writes.
	 */
	private final RequestGenerator owner;

	DeltaEventLogger(RequestGenerator owner)
	{
		this.owner = owner;
	}

	/**
	 * Uses the event's own text with no resource lookup. The same MessageEvent goes to the local
	 * and general error channels, and the plain text goes to the server channel.
	 */
	public synchronized void onError(ListenerEvent e)
	{
		String str = e.toString();
		String logmsg = owner.decorateMessage(str);
		MessageEvent le = new MessageEvent("gdt", logmsg);
		owner.backupEvent.fireLogLocalErrorEvent(le);
		owner.backupEvent.fireLogErrorEvent(le);
		owner.backupEvent.fireLogServerErrorEvent(logmsg);
	}

	public synchronized void onStart(ListenerEvent e)
	{
		// The event text fills the parameter of the start template.
		String str =
				owner.resources.getMessage("DB_DOWNLOAD_DELTA_INFO_START", e.toString());
		String logmsg = owner.decorateMessage(str);
		MessageEvent infoevt = new MessageEvent("gdt", logmsg);
		owner.backupEvent.fireLogInfoEvent(infoevt);
		owner.backupEvent.fireLogLocalInfoEvent(infoevt);
		owner.backupEvent.fireLogServerInfoEvent(logmsg);
	}

	public synchronized void onFinish(ListenerEvent e)
	{
		String str = e.toString();
		// The event text is appended in parentheses after the end message rather than passed into
		// the template.
		String msg = owner.resources.getMessage("DB_DOWNLOAD_DELTA_INFO_END");
		msg += " (" + str + ")";
		String logmsg = owner.decorateMessage(msg);
		MessageEvent infoevt = new MessageEvent("gdt", logmsg);
		owner.backupEvent.fireLogInfoEvent(infoevt);
		owner.backupEvent.fireLogLocalInfoEvent(infoevt);
		owner.backupEvent.fireLogServerInfoEvent(logmsg);
	}

	/**
	 * Receives delta generate progress.
	 */
	public synchronized void onProgress(ListenerEvent e)
	{
		// The data must be an Object array holding the percentage as an Integer at index 0 and the
		// source file at index 1. Any other shape fails with a cast or index exception.
		Object obj = e.getData();

		// Show the original file name with the progress.
		Object[] avRet = (Object[]) obj;
		String sourceFileName = avRet[1].toString();

		String str = owner.resources.getMessage("DB_GENERATE_DELTA_PERCENT", avRet[0])
				+ " (" + sourceFileName + ")";
		String logmsg = owner.decorateMessage(str);
		MessageEvent infoevt = new MessageEvent("gdt", logmsg);
		owner.backupEvent.fireLogInfoEvent(infoevt);
		owner.backupEvent.fireLogServerInfoEvent(logmsg);

		int percentage = ((Integer) avRet[0]).intValue();

		owner.deltaEvent.percentage = percentage;
		owner.backupEvent.fireLogDeltaEvent(owner.deltaEvent);

		// The progress event only provides the percentage, so the current delta size is
		// calculated from the percentage and the original file size.
		long currSize = RequestGenerator.getLastFileSize(owner) * percentage / 100;
		// Example: last file size 2000 and percentage 40 give currSize 800. With a last delta size
		// of 500, 300 is added. Multiplying before dividing keeps integer precision.
		long diffSize = currSize - RequestGenerator.getLastDeltaSize(owner);
		owner.statistics.addDeltaSize(diffSize);

		// Stored so that the next progress call adds only its own increment.
		RequestGenerator.setLastDeltaSize(owner, currSize);

		// The local channel receives the plain string, after the statistics update.
		owner.backupEvent.fireLogLocalInfoEvent(logmsg);
	}
} // DeltaEventLogger
