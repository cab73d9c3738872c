/*
 * Receives the log, info, warning and error events fired on a RemoteBdb's event handler and
 * re-fires them as text on that owner's backup set event, translating TemplateEvent messages
 * through translateMessage.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.MessageAdapter;
import com.ixdaria.afc.event.MessageEvent;
import com.ixdaria.afc.event.TemplateEvent;
import com.ixdaria.obc.core.ObcLog;

/**
 * Listener class used for {@link RemoteBdb}
 *
 */
 
class RemoteBdbListener extends MessageAdapter
{
	/**
	 * Forwards events from the index's validators to the backup set event, translating
	 * TemplateEvent through the owner.
	 */
	private final RemoteBdb owner;
	RemoteBdbListener(final RemoteBdb owner)
	{
		super();
		this.owner=owner;
	}

	/**
	 * Sends the text to both the log info and server info channels; onErrorEvent reuses this, so
	 * errors arrive as log info rather than as a separate error event.
	 */
	@Override
	public synchronized void onLogEvent(MessageEvent e)
	{
		Object msg = e.getMessage();
		String strMsg = msg.toString();
		if (msg instanceof TemplateEvent)
			strMsg = owner.translateMessage((TemplateEvent) msg);
		owner.backupEvent.fireLogInfoEvent(strMsg);
		owner.backupEvent.fireLogServerInfoEvent(strMsg);
	}

	@Override
	public synchronized void onInfoEvent(MessageEvent e)
	{
		// Info messages are forwarded only while ObcLog.debug is on; otherwise they are dropped.
		if (ObcLog.debug)
		{
			Object msg = e.getMessage();
			String strMsg = msg.toString();
			if (msg instanceof TemplateEvent)
				strMsg = owner.translateMessage((TemplateEvent) msg);
			owner.backupEvent.fireInfoEvent(strMsg);
		}
	}

	/**
	 * Warnings and log warnings are handled alike, both going to fireLogWarnEvent.
	 */
	@Override
	public synchronized void onWarnEvent(MessageEvent e)
	{
		Object msg = e.getMessage();
		String strMsg = msg.toString();
		if (msg instanceof TemplateEvent)
			strMsg = owner.translateMessage((TemplateEvent) msg);
		owner.backupEvent.fireLogWarnEvent(strMsg);
	}

	@Override
	public synchronized void onLogWarnEvent(MessageEvent e)
	{
		Object msg = e.getMessage();
		String strMsg = msg.toString();
		if (msg instanceof TemplateEvent)
			strMsg = owner.translateMessage((TemplateEvent) msg);
		owner.backupEvent.fireLogWarnEvent(strMsg);
	}

	@Override
	public synchronized void onErrorEvent(MessageEvent e)
	{
		onLogEvent(e);
	}
}
