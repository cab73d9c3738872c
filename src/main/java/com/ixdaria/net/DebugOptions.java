package com.ixdaria.net;

/**
 * Debug switches for the server requests.
 */
public class DebugOptions {

	/**
	 * When set, each request is written to debug/blockN before it is sent.
	 */
	public static boolean dumpRequests = false;
}
