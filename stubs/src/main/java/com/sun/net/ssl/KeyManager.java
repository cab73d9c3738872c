package com.sun.net.ssl;

/**
 * Stand-in for the key manager type of the old JSSE API (com.sun.net.ssl), which newer JDKs no
 * longer hold. The key managers KeyManagerFactory gives out carry a javax.net.ssl.KeyManager.
 */
public interface KeyManager {
}
