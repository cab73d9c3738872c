package com.sun.net.ssl;

import java.security.cert.X509Certificate;

/**
 * Stand-in for the X.509 trust manager of the old JSSE API (com.sun.net.ssl), which newer JDKs no
 * longer hold: it answers whether a chain is trusted; SSLContext adapts it to
 * javax.net.ssl.X509TrustManager.
 */
public interface X509TrustManager extends TrustManager {

	boolean isClientTrusted(X509Certificate[] chain);

	boolean isServerTrusted(X509Certificate[] chain);

	X509Certificate[] getAcceptedIssuers();
}
