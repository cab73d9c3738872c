package com.ixdaria.afc.net;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Checks that the server of a session is the named host: the name must be the host the session
 * went to or the common name of the server's certificate ("*.example.com" covering one level).
 * Without a name to check there is nothing to compare, and the session passes.
 */
public class HostnameVerifierJVM14 implements HostnameVerifier
{
	public boolean verify(String sName, SSLSession session)
	{
		if (sName == null || sName.length() == 0)
			return true;
		if (sName.equalsIgnoreCase(session.getPeerHost()))
			return true;
		try
		{
			Certificate[] chain = session.getPeerCertificates();
			if (chain.length == 0 || !(chain[0] instanceof X509Certificate))
				return false;
			String dn = ((X509Certificate) chain[0]).getSubjectX500Principal().getName();
			String[] parts = dn.split(",");
			for (int i = 0; i < parts.length; i++)
			{
				String part = parts[i].trim();
				if (part.startsWith("CN="))
					return matches(part.substring(3), sName);
			}
			return false;
		}
		catch (SSLPeerUnverifiedException e)
		{
			return false;
		}
	}

	private static boolean matches(String cn, String name)
	{
		if (cn.startsWith("*."))
		{
			int dot = name.indexOf('.');
			return dot > 0 && name.substring(dot).equalsIgnoreCase(cn.substring(1));
		}
		return cn.equalsIgnoreCase(name);
	}
}
