/*
 * Event subclass whose debug flag is set once, when the class loads, from a system property.
 */
package com.ixdaria.obc;

public class GeneralEventDebug extends BaseEvent
{
	private static final String debugProperty = System.getProperty("com.ixdaria.afc.event.GeneralEvent.debug");

	/**
	 * A missing property gives null, which equalsIgnoreCase treats as not equal, so debug stays
	 * off.
	 */
	private static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);
}
