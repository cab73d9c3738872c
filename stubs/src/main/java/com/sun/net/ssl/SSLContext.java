package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the SSL context of the old JSSE API (com.sun.net.ssl), which newer JDKs no longer
 * hold: it wraps javax.net.ssl.SSLContext, and adapts the old X509TrustManager (isServerTrusted,
 * isClientTrusted) to javax.net.ssl.X509TrustManager.
 */
public class SSLContext {

	private final javax.net.ssl.SSLContext context;

	private SSLContext(javax.net.ssl.SSLContext context) {
		this.context = context;
	}

	public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
		return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
	}

	/**
	 * Only key managers made by this package's KeyManagerFactory and trust managers that implement
	 * X509TrustManager get through; any other kind fails here with a ClassCastException, unlike
	 * the old JSSE class, which took X509 key managers from any source.
	 */
	public void init(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
		javax.net.ssl.KeyManager[] keyManagers = null;
		if (km != null) {
			keyManagers = new javax.net.ssl.KeyManager[km.length];
			for (int i = 0; i < km.length; i++) {
				keyManagers[i] = ((KeyManagerFactory.Wrapped) km[i]).manager;
			}
		}
		javax.net.ssl.TrustManager[] trustManagers = null;
		if (tm != null) {
			trustManagers = new javax.net.ssl.TrustManager[tm.length];
			for (int i = 0; i < tm.length; i++) {
				trustManagers[i] = new TrustAdapter((X509TrustManager) tm[i]);
			}
		}
		context.init(keyManagers, trustManagers, random);
	}

	public SSLSocketFactory getSocketFactory() {
		return context.getSocketFactory();
	}

	public SSLServerSocketFactory getServerSocketFactory() {
		return context.getServerSocketFactory();
	}

	/** Asks the old trust manager and turns a "no" into the exception javax.net.ssl expects. */
	private static class TrustAdapter implements javax.net.ssl.X509TrustManager {

		private final X509TrustManager manager;

		TrustAdapter(X509TrustManager manager) {
			this.manager = manager;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (!manager.isClientTrusted(chain)) {
				throw new CertificateException("client certificate chain not trusted");
			}
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (!manager.isServerTrusted(chain)) {
				throw new CertificateException("server certificate chain not trusted");
			}
		}

		public X509Certificate[] getAcceptedIssuers() {
			X509Certificate[] issuers = manager.getAcceptedIssuers();
			return issuers == null ? new X509Certificate[0] : issuers;
		}
	}
}
