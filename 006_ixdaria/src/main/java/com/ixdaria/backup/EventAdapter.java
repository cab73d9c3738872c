/*
 * Forwards info, warning and error events from a RestoreTask's event source to that task's
 * ProgressListener.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.UtilEventObject;
import com.ixdaria.afc.util.UtilEventAdapter;

class EventAdapter extends UtilEventAdapter
{
	private final RestoreTask owner;

	EventAdapter(RestoreTask owner)
	{
		super();
		this.owner = owner;
	}

	public void onInfo(UtilEventObject event)
	{
		owner.listener.infoEvent(event);
	}

	public void onWarn(UtilEventObject event)
	{
		owner.listener.warnEvent(event);
	}

	public void onError(UtilEventObject event)
	{
		owner.listener.errorEvent(event);
	}

	public void onFileError(String className, String errMsg)
	{
		// A file permission error becomes a localized message built from the class name and text,
		// reported as a warning.
		String message = owner.res.getMessage("BS_FILE_PERMISSION_ERROR", className, errMsg);
		owner.listener.warn(message);
	}
}
