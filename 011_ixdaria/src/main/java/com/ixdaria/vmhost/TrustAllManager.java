/*
 * X509 trust manager whose check methods return without inspecting or throwing, so every client
 * and server certificate chain passes.
 */
package com.ixdaria.vmhost;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class TrustAllManager implements X509TrustManager
{
	public void checkClientTrusted(X509Certificate[] xcs, String string)
	{
	}

	public void checkServerTrusted(X509Certificate[] xcs, String string)
	{
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		return null;
	}
}
