package com.ixdaria.afc.event;

/**
 * A source whose listeners take details beyond the message.
 */
public interface DetailedEventSource extends EventSource {
	/** Fires the error with the id and name of the backup set it happened in. */
	void fireDetailedErrorEvent(TemplateEvent e, String backupSetId, String backupSetName);
}
