/*
 * Fires one message of each kind through an EventHandler and records what a log listener receives,
 * checking that each kind reaches its own callback in firing order.
 */
package com.ixdaria.afc.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventHandlerTest
{
	@Test
	void messagesReachTheLogListenersByKind()
	{
		final List<String> seen = new ArrayList<String>();
		EventHandler handler = new EventHandler();
		handler.addListener(new LogEventAdapter() {
			public void onInfoLog(ListenerEvent e) { seen.add("info " + e.getData()); }
			public void onWarning(ListenerEvent e) { seen.add("warn " + e.getData()); }
			public void onError(ListenerEvent e) { seen.add("error " + e.getData()); }
		});
		handler.addListener(new EventAdapter());

		handler.fireInfoEvent("a");
		handler.fireWarnEvent("b");
		handler.fireSystemErrorEvent("c");
		// Nothing is recorded for the debug message, so the expected list stops at the error.
		handler.fireDebugEvent("d");
		assertEquals(List.of("info a", "warn b", "error c"), seen);
	}
}
