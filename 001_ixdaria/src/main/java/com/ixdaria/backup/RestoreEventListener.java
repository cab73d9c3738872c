/*
 * Turns restore progress events into trace output and lines in the owning task's tree loader, and
 * into status changes on the task's shared context; cancel and abort also set quit and stop the
 * controller.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.ProgressEvent;
import com.ixdaria.obc.core.CoreSettings;

class RestoreEventListener extends RestoreListenerAdapter
{
	private final RestoreFilesTask owner;

	RestoreEventListener(RestoreFilesTask task)
	{
		super();
		owner = task;
	}

	public void onInfo(ProgressEvent pe)
	{
		String info = pe.toString();
		if(CoreSettings.traceEnabled) CoreSettings.trace("Info", info);
		owner.treeLoader.info(info);
	}

	public void onWarn(ProgressEvent pe)
	{
		String warn = pe.toString();
		if(CoreSettings.traceEnabled) CoreSettings.trace("Warn", warn);
		owner.treeLoader.warn(warn);

		// A warning replaces only the OK status, so an error, cancel or abort already recorded is
		// kept.
		if(owner.context.status.equals(owner.context.statusOk))
			owner.context.status = owner.context.statusWarning;
	}

	public void onError(ProgressEvent pe)
	{
		Object payload = pe.getData();
		// An exception payload's message is logged instead of the event text.
		String err = (payload instanceof Exception
			? ((Exception)payload).getMessage() : pe.toString());
		if(CoreSettings.traceEnabled) CoreSettings.trace("Error", err);
		owner.treeLoader.error(err);

		owner.context.status = owner.context.statusError;
	}

	public void onCancel(ProgressEvent pe)
	{
		owner.context.quit = true;
		owner.context.status = owner.context.statusCancelled;

		owner.context.controller.stop("");
	}

	public void onAbort(ProgressEvent pe)
	{
		owner.context.quit = true;
		owner.context.status = owner.context.statusAborted;

		owner.context.controller.stop("");
	}
}
