/*
 * Turns delta events from the owning RequestGenerator into log output. Errors go only to the error
 * log. Every other handler formats a localized message from the event text and sends it to the
 * info and server-info logs. It then sends the same message as a backup status entry whose value
 * is the generator's current file name.
 */
package com.ixdaria.obc;

class DeltaLogListener2 extends EmptyEventListener
{
	/**
	 * Generator whose event handler receives all output; fixed at construction.
	 */
	private final RequestGenerator owner;

	DeltaLogListener2(RequestGenerator generator)
	{
		this.owner = generator;
	}
	
	public final void onError(PayloadEvent miscEvent)
	{
		owner.eventHandler.fireLogErrorEvent(miscEvent.toString());
	}
	
	public final void onDeltaDownloadStart(PayloadEvent miscEvent)
	{
		String startEvent = RequestGenerator.messages.getMessage("DB_DOWNLOAD_DELTA_INFO_START", miscEvent.toString());
		owner.eventHandler.fireLogInfoEvent(startEvent);		
		owner.eventHandler.fireLogServerInfoEvent(startEvent);
		KeyValueEntry statusEntry = new KeyValueEntry();
		statusEntry.key = startEvent;
		statusEntry.value = RequestGenerator.getCurrentFileName(owner);
		// Every status entry this listener sends carries index -1.
		statusEntry.index = -1;
		owner.eventHandler.fireLogBackupEvent(statusEntry);
	}
	
	public final void onDeltaDownloadEnd(PayloadEvent miscEvent)
	{
		String endEvent = RequestGenerator.messages.getMessage("DB_DOWNLOAD_DELTA_INFO_END", miscEvent.toString());
		owner.eventHandler.fireLogInfoEvent(endEvent);					
		owner.eventHandler.fireLogServerInfoEvent(endEvent);
		KeyValueEntry statusEntry = new KeyValueEntry();
		statusEntry.key = endEvent;
		statusEntry.value = RequestGenerator.getCurrentFileName(owner);
		statusEntry.index = -1;
		owner.eventHandler.fireLogBackupEvent(statusEntry);
	}
	
	public final void onDeltaGenerateProgress(PayloadEvent miscEvent)
	{
		String percent = miscEvent.toString();
		// The event text is taken as the percentage and passed inside an argument array to the
		// message lookup, whereas the start and end handlers pass the event text directly.
		String progress = RequestGenerator.messages.getMessage("DB_GENERATE_DELTA_PERCENT", new Object[]{percent});
		owner.eventHandler.fireLogInfoEvent(progress);
		owner.eventHandler.fireLogServerInfoEvent(progress);
		KeyValueEntry statusEntry = new KeyValueEntry();
		statusEntry.key = progress;
		statusEntry.value = RequestGenerator.getCurrentFileName(owner);
		statusEntry.index = -1;
		owner.eventHandler.fireLogBackupEvent(statusEntry);
	}
}
