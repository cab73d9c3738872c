package com.sun.net.ssl.internal.ssl;

/**
 * Stand-in for the JSSE provider class of old JDKs (com.sun.net.ssl.internal.ssl.Provider), which
 * newer JDKs no longer hold. Its work is done by the JDK's own SunJSSE provider, which is always
 * installed; this one bears the same name, so Security.addProvider leaves the list as it is.
 */
public final class Provider extends java.security.Provider {

	public Provider() {
		super("SunJSSE", "17", "Stand-in for the old JSSE provider; the JDK's SunJSSE does the work");
	}
}
