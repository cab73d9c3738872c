/*
 * Opens SSL client sockets directly, through a proxy handshake or through a SOCKS handshake, and
 * checks the server's host name with a CertHostnameVerifier after each connection. It also opens
 * SSL server sockets from a JKS key store. All client sockets come from one static
 * SSLSocketFactory built in the static block. The overloads taking hostName store it in a
 * thread-local so the verifier checks that name instead of the connected host, and clear it
 * afterwards. Failures reach callers as the original throwable through sneakyThrow, even checked
 * ones the methods do not declare.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.net.IXProtocol;
import com.ixdaria.afc.net.SSLSocket;
import com.ixdaria.obc.CertHostnameVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SecureSocketFactory extends SSLSocket implements DebugConfig {
	public static final String javaVendor = System
			.getProperty("java.vendor");

	public static final boolean isSunJvm = // check JVM is Sun JVM or not
	javaVendor.startsWith("Sun");
	private HostnameVerifier hostnameVerifier;
	// host name checked by the hostname verifier during the current call on this thread,
	// set by the overloads that take a host name; otherwise the connected host is checked
	private static final ThreadLocal<String> verifyHostName = new ThreadLocal<String>();
	/**
	 * Shared by the single SSL context built in the static block.
	 */
	private static final TrustManager trustManagers[] = new TrustManager[] {
			new RelaxedX509TrustManager()
	};
	/**
	 * Stays null if the static block fails, and every client method then fails with
	 * NullPointerException.
	 */
	private static SSLSocketFactory socketFactory;
	private static final String keyManagerAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
	static // init SSLSocketFactory for creating SSL socket in future
	{
		try {
			KeyManager keyManagers[] = null;
			// Only when java.vendor starts with "Sun" does this set the URL handler package
			// property and register that provider, loaded by reflection.
			if (isSunJvm) {
				System.setProperty("java.protocol.handler.pkgs","com.sun.net.ssl.internal.www.protocol");
				java.lang.Class iSunProviderClass = Class.forName("com.sun.net.ssl.internal.ssl.Provider");
				Provider iSunProvider = (Provider)iSunProviderClass.newInstance();
				Security.addProvider(iSunProvider);
			}			
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(keyManagers, trustManagers, new SecureRandom());
			socketFactory = sslContext.getSocketFactory();
		} catch (Exception e) {
			// A failure is only printed; class loading goes on with socketFactory unset.
			e.printStackTrace();
		}
	}

	public SecureSocketFactory() {
		this.hostnameVerifier = new CertHostnameVerifier();
	}

	public final Socket getSSLSocket(String sHost, int iPort) {
		try {
			// This createSocket overload connects at once, so an unconnected socket here means the
			// connection did not come up; it is closed and an IOException is raised.
			javax.net.ssl.SSLSocket iSocket = (javax.net.ssl.SSLSocket) socketFactory.createSocket(sHost, iPort);
			if (iSocket.isConnected()) {
				if (DebugConfig.debugEnabled)
					System.out.println("[SSLSocketJVM14.getSSLSocket] Opened Socket=" + iSocket.toString());
			} else {
				if (DebugConfig.debugEnabled)
					System.out.println("[SSLSocketJVM14.getSSLSocket] Not connected sHost=" + sHost + " iPort=" + iPort);
				if (DebugConfig.debugEnabled)
					System.out.println("[SSLSocketJVM14.getSSLSocket] Closing socket=" + iSocket.toString());
				iSocket.close();
				throw new IOException(
						"[SSLSocketJVM14.getSSLSocket] Cannot get SSL Socket. There is issue in your network connection!");
			}
			if (DebugConfig.debugEnabled)
				System.out.println("[SSLSocketJVM14.getSSLSocket] Start Hostname Verify");
			try {
				// Getting the session runs the handshake if it has not run yet, so handshake
				// failures surface here, before the host name check.
				SSLSession iSession = iSocket.getSession();
				if (hostnameVerifier.verify(verifyHost(sHost), iSession)) {
					if (DebugConfig.debugEnabled) {
						System.out.println("[SSLSocketJVM14.getSSLSocket] End Hostname Verify");
						System.out.println("[SSLSocketJVM14.getSSLSocket] Start Handshake");
					}
				} else {
					if (DebugConfig.debugEnabled)
					System.out.println("[SSLSocketJVM14.getSSLSocket] Hostname verifying failed. sHost=" + sHost + " Session=" + iSocket.getSession());
					if (DebugConfig.debugEnabled)
					System.out.println("[SSLSocketJVM14.getSSLSocket] Closing socket=" + iSocket.toString());
					iSocket.close();
					throw new IOException("[SSLSocketJVM14.getSSLSocket] Hostname verifying failed!");
				}
				return (Socket) iSocket;
			} catch (Throwable t) {
				t.printStackTrace();
				throw new IOException(t.getMessage());
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public final Socket getSSLSocket(String sHost, int iPort, String hostName) {
		verifyHostName.set(hostName);
		try {
			return this.getSSLSocket(sHost, iPort);
		} finally {
			// Removing the name stops a later call on the same thread, such as in a pool, from
			// verifying against a stale name.
			verifyHostName.remove();
		}
	}

	public final Socket getSSLSocketThruProxy(String sHost, int iPort, String sProxy, int iProxyPort, String sProxyUserName, String sProxyPassword) {
		Socket iSocket = null;
		try {
			int iTotalRead = 1;
			iSocket = new Socket(sProxy, iProxyPort);
			IXProtocol.doProxyHandshake(iSocket, sHost, iPort, sProxyUserName, sProxyPassword);
			// The SSL layer wraps the tunnelled socket with autoClose true, so closing the SSL
			// socket also closes the proxy connection.
			Socket iSslSocket = socketFactory.createSocket(iSocket, sHost, iPort, true);
			if (!hostnameVerifier.verify(verifyHost(sHost), ((javax.net.ssl.SSLSocket) iSslSocket).getSession())) {
				iSslSocket.close();
				throw new IOException("[SSLSocketJVM14.getSSLSocketThruProxy] Hostname verifying failed!");
			}
			return iSslSocket;
		} catch (Throwable t) {
			// On any failure the plain proxy socket is closed before rethrowing.
			if (iSocket != null) {
				try { iSocket.close(); } catch (IOException e) { }
			}
			throw sneakyThrow(t);
		}
	}

	public final Socket getSSLSocketThruProxy(String sHost, int iPort, String sProxy, int iProxyPort, String sProxyUserName, String sProxyPassword, String hostName) {
		verifyHostName.set(hostName);
		try {
			return this.getSSLSocketThruProxy(sHost, iPort, sProxy, iProxyPort, sProxyUserName, sProxyPassword);
		} finally {
			verifyHostName.remove();
		}
	}
	
	/**
	 * Same steps as the proxy variant, but with the SOCKS handshake.
	 */
	public final Socket getSSLSocketThruSocks(String sHost, int iPort, String sProxy, int iProxyPort, String sProxyUserName, String sProxyPassword) {
		Socket iSocket = null;
		try {
			int iTotalRead = 1;
			iSocket = new Socket(sProxy, iProxyPort);
			IXProtocol.doSocksHandshake(iSocket, sHost, iPort, sProxyUserName, sProxyPassword);
			Socket iSslSocket = socketFactory.createSocket(iSocket, sHost, iPort, true);
			if (!hostnameVerifier.verify(verifyHost(sHost), ((javax.net.ssl.SSLSocket) iSslSocket).getSession())) {
				iSslSocket.close();
				throw new IOException("[SSLSocketJVM14.getSSLSocketThruSocks] Hostname verifying failed!");
			}
			return iSslSocket;
		} catch (Throwable t) {
			if (iSocket != null) {
				try { iSocket.close(); } catch (IOException e) { }
			}
			throw sneakyThrow(t);
		}
	}

	public final Socket getSSLSocketThruSocks(String sHost, int iPort, String sProxy, int iProxyPort, String sProxyUserName, String sProxyPassword, String hostName) {
		verifyHostName.set(hostName);
		try {
			return this.getSSLSocketThruSocks(sHost, iPort, sProxy, iProxyPort, sProxyUserName, sProxyPassword);
		} finally {
			verifyHostName.remove();
		}
	}

	public final ServerSocket getSSLServerSocket(String sHost, int port,
			int backlog, InputStream keyStoreStream, String keyStorePassword)
			throws java.io.IOException,
			java.security.KeyManagementException,
			java.security.KeyStoreException,
			java.security.NoSuchAlgorithmException,
			java.security.UnrecoverableKeyException,
			java.security.cert.CertificateException {
		// A null keyStorePassword throws NullPointerException; the same password unlocks both the
		// store and its keys.
		char[] passArray = keyStorePassword.toCharArray();
		SSLContext ctx = SSLContext.getInstance("TLS");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerAlgorithm);
		KeyStore ks = KeyStore.getInstance("JKS");

		ks.load(keyStoreStream, passArray);
		kmf.init(ks, passArray);
		ctx.init(kmf.getKeyManagers(), null, new SecureRandom());

		SSLServerSocketFactory ssf = ctx.getServerSocketFactory();
		SSLServerSocket serverSocket = null;

		// A null or empty host binds the server socket to every local address; otherwise it binds
		// to the resolved address.
		if (sHost != null && !"".equals(sHost)) {
			serverSocket = (SSLServerSocket) ssf.createServerSocket(port,
					backlog, InetAddress.getByName(sHost));
		} else {
			serverSocket = (SSLServerSocket) ssf.createServerSocket(port,
					backlog);
		}

		serverSocket.setEnabledCipherSuites(serverSocket
				.getEnabledCipherSuites());

		// Clients are not required to present certificates.
		serverSocket.setNeedClientAuth(false);
		return serverSocket;
	}

	public final ServerSocket getSSLServerSocket(String sHost, int port,
			int backlog, InputStream keyStoreStream, String keyStorePassword, String hostName)
			throws java.io.IOException,
			java.security.KeyManagementException,
			java.security.KeyStoreException,
			java.security.NoSuchAlgorithmException,
			java.security.UnrecoverableKeyException,
			java.security.cert.CertificateException {
		// hostName is not used; this behaves like the overload without it.
		return this.getSSLServerSocket(sHost, port, backlog, keyStoreStream, keyStorePassword);
	}

	// the host name set for this call, else the connected host
	private static String verifyHost(String sHost) {
		String sVerifyHost = verifyHostName.get();
		// For example, sHost "h1" with hostName "h2" set on this thread is verified as "h2".
		return sVerifyHost != null ? sVerifyHost : sHost;
	}

	// rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The declared RuntimeException return only lets callers write "throw sneakyThrow(t)" so
		// the compiler sees the path end; the method itself never returns.
		throw (T) t;
	}

}
