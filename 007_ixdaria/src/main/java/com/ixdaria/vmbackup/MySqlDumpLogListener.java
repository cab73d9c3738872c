/*
 * Relays output events from a mysqldump run to the owning backup's event. Info text goes to the
 * general, local and server info logs, and error text to the general and local error logs. Finish
 * events are ignored, and nothing is logged when the owner has no event.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.ListenerEvent;

class MySqlDumpLogListener
	extends ProcessEventAdapter
{
    private final MySqlDumpBackup owner;

	MySqlDumpLogListener ( MySqlDumpBackup aOwner )
	{
		owner = aOwner;
	}

    /**
     * Each info event is logged to three channels, using the event's string form as the message
     * text.
     */
    public void onInfo(ListenerEvent evt)
    {
        String message = evt.toString();

        if (owner.event != null)
        {
    	    owner.event.fireLogInfoEvent(message);
    	    owner.event.fireLogLocalInfoEvent(message);
    	    owner.event.fireLogServerInfoEvent(message);
        }
    }

    public void onError(ListenerEvent evt)
    {
        String message = evt.toString();

        if (owner.event != null)
        {
	        owner.event.fireLogErrorEvent(message);
	        owner.event.fireLogLocalErrorEvent(message);
        }
    }

    public void onFinish(ListenerEvent event)
    {
    }
}
