/*
 * Gives the five payload callbacks empty bodies, so a subclass overrides only the events it cares
 * about and the rest are ignored.
 */
package com.ixdaria.obc;

/** 
 * Empty event listener class implementation which do nothing.
 */ 
public abstract class EmptyEventListener implements DeltaListener
{
    public void onError(PayloadEvent event) { }
    public void onDeltaDownloadStart(PayloadEvent event) { }
    public void onDeltaDownloadEnd(PayloadEvent event) { }
    public void onDeltaGenerateProgress(PayloadEvent event) { }
    public void onDeltaInfo(PayloadEvent event) { } 
}
