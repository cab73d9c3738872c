/*
 * Hands out one shared factory object, made on first use and kept from then on; each abstract
 * method comes in a pair, the second variant taking an extra sDNSname, and the proxy and SOCKS
 * pairs take the proxy's user and password, which may be the caller's to leave empty.
 */
package com.ixdaria.afc.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;

/**
 * Makes SSL sockets to a host, directly or through a proxy, and SSL server sockets. getInstance
 * gives the implementation for this JVM.
 */
public abstract class SSLSocket
{
	/**
	 * Null until the first getInstance call, which fills it; every later call returns this same
	 * object.
	 */
	private static SSLSocket instance;

	/**
	 * Synchronized so that two threads making the first call at once don't each build an
	 * SSLSocketJVM14 and return different objects.
	 */
	public static synchronized SSLSocket getInstance()
	{
		if (instance == null)
			instance = new SSLSocketJVM14();
		return instance;
	}

	public abstract Socket getSSLSocket(String sHost, int iPort) throws IOException;

	/** As getSSLSocket(String, int), checking that the server is sDNSname. */
	public abstract Socket getSSLSocket(String sHost, int iPort, String sDNSname) throws IOException;

	/**
	 * Besides IOException these declare IXProtocolExpt, so a caller can tell a refusing proxy
	 * apart from a network failure.
	 */
	public abstract Socket getSSLSocketThruProxy(String sHost, int iPort, String sProxyHost, int iProxyPort,
		String sProxyUser, String sProxyPwd) throws IOException, IXProtocolExpt;

	public abstract Socket getSSLSocketThruProxy(String sHost, int iPort, String sProxyHost, int iProxyPort,
		String sProxyUser, String sProxyPwd, String sDNSname) throws IOException, IXProtocolExpt;

	public abstract Socket getSSLSocketThruSocks(String sHost, int iPort, String sSockHost, int iSockPort,
		String sSockUser, String sSockPwd) throws IOException, IXProtocolExpt;

	public abstract Socket getSSLSocketThruSocks(String sHost, int iPort, String sSockHost, int iSockPort,
		String sSockUser, String sSockPwd, String sDNSname) throws IOException, IXProtocolExpt;

	public abstract ServerSocket getSSLServerSocket(String sListenHost, int iListenPort, int iMaxBackupLog,
		InputStream isKeyStore, String sKeyStorePassphrase) throws IOException, GeneralSecurityException;

	public abstract ServerSocket getSSLServerSocket(String sListenHost, int iListenPort, int iMaxBackupLog,
		InputStream isKeyStore, String sKeyStorePassphrase, String sDNSname) throws IOException, GeneralSecurityException;
}
