package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

/**
 * Stand-in for the key manager factory of the old JSSE API (com.sun.net.ssl), which newer JDKs no
 * longer hold: it hands on to javax.net.ssl.KeyManagerFactory.
 */
public class KeyManagerFactory {

	private final javax.net.ssl.KeyManagerFactory factory;

	private KeyManagerFactory(javax.net.ssl.KeyManagerFactory factory) {
		this.factory = factory;
	}

	public static KeyManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
		return new KeyManagerFactory(javax.net.ssl.KeyManagerFactory.getInstance(algorithm));
	}

	public void init(KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		factory.init(ks, password);
	}

	public KeyManager[] getKeyManagers() {
		javax.net.ssl.KeyManager[] managers = factory.getKeyManagers();
		KeyManager[] result = new KeyManager[managers.length];
		for (int i = 0; i < managers.length; i++) {
			result[i] = new Wrapped(managers[i]);
		}
		return result;
	}

	/** A key manager of javax.net.ssl under the old type; SSLContext takes it out again. */
	static class Wrapped implements KeyManager {

		final javax.net.ssl.KeyManager manager;

		Wrapped(javax.net.ssl.KeyManager manager) {
			this.manager = manager;
		}
	}
}
