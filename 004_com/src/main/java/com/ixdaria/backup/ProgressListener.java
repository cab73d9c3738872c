package com.ixdaria.backup;

import java.util.EventListener;

/**
 * Receives start, progress and finish events, plus file updates given as an event name and message
 * text.
 */
public interface ProgressListener extends EventListener 
{
	public abstract void onStart(ValueEvent evt);
	
	public abstract void onProgress(ValueEvent evt);
	
	public abstract void onFinish(ValueEvent evt);

	public abstract void onFileUpdate(String eventname, String evtMessage);
}
