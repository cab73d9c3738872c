package com.sun.net.ssl;

/**
 * Stand-in for the trust manager type of the old JSSE API (com.sun.net.ssl), which newer JDKs no
 * longer hold. SSLContext hands the trust managers on to javax.net.ssl.
 */
public interface TrustManager {
}
