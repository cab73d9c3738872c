package com.ixdaria.afc.event;

/**
 * The state of the stream a file is being written from, reported when it changes.
 */
public class StatusEvent {
	public int status;
}
