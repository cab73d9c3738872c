package com.ixdaria.afc.net;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a certificate that is within its validity dates without asking for a known issuer, so
 * that servers with their own (self-signed) certificates can be reached. Which server it is is
 * checked by the host name verifier.
 */
public class RelaxedX509TrustManagerJVM14 implements X509TrustManager
{
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		checkValid(chain);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		checkValid(chain);
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		return new X509Certificate[0];
	}

	private static void checkValid(X509Certificate[] chain) throws CertificateException
	{
		if (chain == null || chain.length == 0)
			throw new CertificateException("[RelaxedX509TrustManagerJVM14] No certificate");
		chain[0].checkValidity();
	}
}
