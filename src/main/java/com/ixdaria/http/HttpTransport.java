package com.ixdaria.http;

/**
 * Settings shared by the HTTP clients. The flags are read from system properties once, when the
 * interface is initialized.
 */
interface HttpTransport {
	
	boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.net.http.debug"));
	
	/**
	 * Turning on debug also turns on verbose.
	 */
	boolean verbose = debug || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.net.http.verbose"));
	
	boolean trace = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.net.http.trace"));
	
	/**
	 * When set, request writes are not watched by a Throttle and a stalled write waits forever.
	 */
	boolean throttleDisabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.net.http.throttle.disabled"));
	
	String userAgent = "Mozilla/4.0 (compatible)";
}
