/*
 * Gives every LogListener callback an empty body, so a listener can extend this class and override
 * only the events it handles. Each callback receives a LogEvent whose getData returns the payload,
 * which an override casts to the type it expects.
 */
package com.ixdaria.obc;

/**
 * A LogListener that ignores every event; subclasses override the callbacks they need.
 */
public class LogAdapter implements LogListener
{
	/**
	 * An override must keep the exact LogEvent parameter; a different parameter type only adds an
	 * overload, and this empty body still runs.
	 */
	public void onTaskStart(LogEvent ev)
	{
	}

	public void onTaskEnd(LogEvent ev)
	{
	}

	/**
	 * The doLog callbacks are as empty as the on callbacks, so a subclass that logs must override
	 * each level it wants.
	 */
	public void doLogInfo(LogEvent ev)
	{
	}

	public void doLogWarn(LogEvent ev)
	{
	}

	public void doLogError(LogEvent ev)
	{
	}

	public void onBackupStart(LogEvent ev)
	{
	}

	public void onBackupEnd(LogEvent ev)
	{
	}

	public void onRestoreStart(LogEvent ev)
	{
	}

	public void onSkipped(LogEvent ev)
	{
	}

	public void onFailed(LogEvent ev)
	{
	}

	public void onAborted(LogEvent ev)
	{
	}

	public void onError(LogEvent ev)
	{
	}

	public void onFileScan(LogEvent ev)
	{
	}

	public void onFileUpdate(LogEvent ev)
	{
	}

	public void onFileRemove(LogEvent ev)
	{
	}

	public void onDirectory(LogEvent ev)
	{
	}

	public void onMessage(LogEvent ev)
	{
	}

	public void onInfo(LogEvent ev)
	{
	}

	public void onDetail(LogEvent ev)
	{
	}

	public void onDebug(LogEvent ev)
	{
	}

	public void onCompleted(LogEvent ev)
	{
	}

	public void onPaused(LogEvent ev)
	{
	}

	public void onResumed(LogEvent ev)
	{
	}

	public void onCancelled(LogEvent ev)
	{
	}

	public void onSessionStart(LogEvent ev)
	{
	}

	public void onSessionEnd(LogEvent ev)
	{
	}

	public void onSessionError(LogEvent ev)
	{
	}

	public void onProgressUpdate(LogEvent ev)
	{
	}

	public void onConnect(LogEvent ev)
	{
	}

	public void onDisconnect(LogEvent ev)
	{
	}

	public void onRetry(LogEvent ev)
	{
	}

	public void onStatusChange(LogEvent ev)
	{
	}

	public void onUpload(LogEvent ev)
	{
	}

	public void onDownload(LogEvent ev)
	{
	}

	public void onTaskUpdate(LogEvent ev)
	{
	}

	public void onChange(LogEvent ev)
	{
	}

	public void onStateChange(LogEvent ev)
	{
	}

	public void onSelect(LogEvent ev)
	{
	}

	public void onLoad(LogEvent ev)
	{
	}

	public void onUnload(LogEvent ev)
	{
	}

	public void onVerify(LogEvent ev)
	{
	}

	public void onFileStart(LogEvent ev)
	{
	}

	public void onLock(LogEvent ev)
	{
	}

	public void onUnlock(LogEvent ev)
	{
	}

	public void onValidate(LogEvent ev)
	{
	}

	public void onReset(LogEvent ev)
	{
	}

	public void onStop(LogEvent ev)
	{
	}

	public void onSuspend(LogEvent ev)
	{
	}

	public void onWait(LogEvent ev)
	{
	}

	public void onNotify(LogEvent ev)
	{
	}

	public void onUpdated(LogEvent ev)
	{
	}

	public void onClose(LogEvent ev)
	{
	}

	public void doDialogMessage(LogEvent ev)
	{
	}

	/**
	 * This empty body calls no other callback, so overriding onEvent alone does not route the
	 * specific events to it.
	 */
	public void onEvent(LogEvent ev)
	{
	}
}
