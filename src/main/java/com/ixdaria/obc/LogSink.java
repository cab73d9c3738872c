package com.ixdaria.obc;

/**
 * Takes the lines a process writes (see ProcessErrorReader2 and ProcessOutputReader2).
 */
public interface LogSink
{
	void log(String message);
}
