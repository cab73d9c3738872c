package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.ServerRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One entry of the queue the dispatcher sends from: the server request of its type, if it has
 * one, and the messages that go with it. The messages reach the backup's log when the entry is
 * complete; an entry of messages only has no request and needs no server call.
 */
public class BlockRequest
{
	private final BackupSetEvent event;

	private ServerRequest request = null;

	private final List messages = new ArrayList();

	/**
	 * An entry of the given type ("MESSAGE_TYPE" for messages only) for the backup of the event.
	 */
	public BlockRequest(String type, BackupSetEvent event)
	{
		this.event = event;
	}

	public ServerRequest getRequest()
	{
		return request;
	}

	public void addMessage(MessageWrapper message)
	{
		messages.add(message);
	}

	/**
	 * The server has answered the request; nothing waits on the answer of an entry.
	 */
	public void acknowledge()
	{
	}

	/**
	 * Passes the entry's messages to the backup's log.
	 */
	public void complete()
	{
		for (Iterator i = messages.iterator(); i.hasNext();)
		{
			for (Iterator j = ((MessageWrapper) i.next()).getItems().iterator(); j.hasNext();)
			{
				Object item = j.next();
				if (item instanceof MessageInfo)
				{
					MessageInfo info = (MessageInfo) item;
					if (info.isWarning())
					{
						event.fireLogWarnEvent(info.getMessage());
					}
					else
					{
						event.fireLogInfoEvent(info.getMessage());
					}
				}
			}
		}
		messages.clear();
	}

	/**
	 * The file of the entry that has the given path; entries carry no files, so there is none.
	 */
	public BackupFile findFile(String path)
	{
		return null;
	}
}
