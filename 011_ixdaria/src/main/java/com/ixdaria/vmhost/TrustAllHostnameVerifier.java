/*
 * Hostname verifier whose verify returns true for every host name and session.
 */
package com.ixdaria.vmhost;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class TrustAllHostnameVerifier implements HostnameVerifier
{
	public boolean verify(String string, SSLSession ssls)
	{
		return true;
	}
}
