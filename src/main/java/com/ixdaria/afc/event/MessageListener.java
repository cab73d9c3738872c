package com.ixdaria.afc.event;

/**
 * Hears the messages an EventHandler fires, each as a MessageEvent: info messages as onLogEvent,
 * debug messages as onInfoEvent, warnings as onWarnEvent and errors as onErrorEvent.
 */
public interface MessageListener extends EventListener
{
	public void onLogEvent(MessageEvent e);

	public void onInfoEvent(MessageEvent e);

	public void onWarnEvent(MessageEvent e);

	public void onLogWarnEvent(MessageEvent e);

	public void onErrorEvent(MessageEvent e);
}
