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
     * Process info goes to the main, local and server info logs.
     */
    public void onInfo(ListenerEvent evt)
    {
        String o = evt.toString();

        if (owner.event != null)
        {
    	    owner.event.fireLogInfoEvent(o);
    	    owner.event.fireLogLocalInfoEvent(o);
    	    owner.event.fireLogServerInfoEvent(o);
        }
    }

    /**
     * Process errors go to the main and local error logs only, not to the server log.
     */
    public void onError(ListenerEvent evt)
    {
        String o = evt.toString();

        if (owner.event != null)
        {
	        owner.event.fireLogErrorEvent(o);
	        owner.event.fireLogLocalErrorEvent(o);
        }
    }

    public void onFinish(ListenerEvent event)
    {
    }
}
