package com.ixdaria.afc.event;

/**
 * One line of a backup log under the name these callers use; see LogEvent.
 */
public class LogFormat extends LogEvent {
}
