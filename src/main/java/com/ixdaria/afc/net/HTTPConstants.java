package com.ixdaria.afc.net;

/**
 * Settings shared by the network classes.
 */
public interface HTTPConstants
{
	/** Traces the connections when the system property com.ixdaria.afc.net.debug is true. */
	public static final boolean HTTP_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.net.debug"));

	/** The key manager algorithm of the server sockets. */
	public static final String X509_ALGORITHM = "SunX509";
}
