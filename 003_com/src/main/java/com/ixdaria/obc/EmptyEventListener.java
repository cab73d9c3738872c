package com.ixdaria.obc;

/** 
 * Empty event listener class implementation which do nothing.
 */ 
public abstract class EmptyEventListener implements DeltaListener
{
    /**
     * No-op defaults; subclasses override only the callbacks they need.
     */
    public void onError(LogEvent event) { }
    public void onDeltaDownloadStart(LogEvent event) { }
    public void onDeltaDownloadEnd(LogEvent event) { }
    public void onDeltaGenerateProgress(LogEvent event) { }
    public void onDeltaInfo(LogEvent event) { } 
}
