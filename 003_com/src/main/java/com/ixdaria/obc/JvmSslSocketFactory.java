/*
 * Builds SSL sockets from one process-wide socket factory, made in a static initializer with the
 * platform's default trust managers, and checks each session's host name with CertHostnameVerifier
 * before returning the socket. Client sockets can be direct, tunnelled through a proxy, or
 * tunnelled through SOCKS. Each of these has an overload that stores a base host in a thread-local
 * for the length of the call, so that verifyHost checks that name instead of the connected one.
 * Failures come out through rethrow, which passes checked exceptions out of methods that don't
 * declare them. Server sockets get a fresh TLS context, keyed from a JKS store, on each call.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.net.IXProtocol;
import com.ixdaria.afc.net.HTTPConstants;
import com.ixdaria.afc.net.SSLSocket;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Creates SSL client and server sockets. Every client socket checks its hostname against the base
 * host given to the overloads that take sBaseHost, else against the host it connects to.
 */
public class JvmSslSocketFactory extends SSLSocket implements HttpDebugFlags
{

	/**
	 * Read once at class load; isSunJvm decides whether the static initializer registers the
	 * com.sun SSL provider and its protocol handler package.
	 */
	public static final String javaVendor = System.getProperty("java.vendor");
	public static final boolean isSunJvm = javaVendor.startsWith("Sun");
	
	/**
	 * Per-instance verifier, used by each client method once the session is established.
	 */
	private HostnameVerifier hostnameVerifier = new CertHostnameVerifier();
	// base host checked during the current call on this thread, set by the overloads that take sBaseHost
	private final ThreadLocal<String> sHost = new ThreadLocal<String>();
	
	/**
	 * Shared by every instance: built once by the static initializer and used for all client
	 * sockets.
	 */
	private static final TrustManager trustManagers[];
	private static SSLSocketFactory sslSocketFactory;
	
	static {
		// Trust managers are fetched first so the context below uses the default trust store; a
		// null result leaves the choice to SSLContext.init, which then looks up default trust
		// managers itself.
		trustManagers = defaultTrustManagers();
		try {
			// Only on vendors starting with Sun is the legacy provider loaded reflectively and its
			// URL handler package set as a system property, which affects the whole JVM.
			if (isSunJvm) {
				System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
				Security.addProvider((Provider) Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance());
			}
			
			// No key managers, so client sockets made here present no certificate of their own.
			KeyManager keyManagers[] = null;
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(keyManagers, trustManagers, new SecureRandom());
			sslSocketFactory = sslContext.getSocketFactory();
		} catch (Exception e) {
			// A failure here is only printed, and sslSocketFactory is left unset for the life of
			// the class.
			e.printStackTrace();
		}
	}
	
	public final Socket getSSLSocket(String sHost, int iPort) {
		try {
			// This overload of createSocket connects straight away, so a socket that reports not
			// connected is closed and turned into an IOException.
			javax.net.ssl.SSLSocket sslSocket = (javax.net.ssl.SSLSocket)sslSocketFactory.createSocket(sHost, iPort);
			if (!sslSocket.isConnected()){
				if (httpDebug) {
					System.out.println("[SSLSocketJVM14.getSSLSocket] Not connected sHost=" + sHost + " iPort=" + iPort);
					System.out.println("[SSLSocketJVM14.getSSLSocket] Closing socket=" + sslSocket.toString());
				}
				sslSocket.close();
				throw new IOException("[SSLSocketJVM14.getSSLSocket] Cannot get SSL Socket. There is issue in your network connection!");
			}
			
			if (httpDebug) {
				System.out.println("[SSLSocketJVM14.getSSLSocket] Opened Socket=" + sslSocket.toString());
				System.out.println("[SSLSocketJVM14.getSSLSocket] Start Hostname Verify");
			}
			
			try {
				// getSession runs the handshake if it hasn't run yet, so handshake failures also
				// end up in the catch below.
				SSLSession session = sslSocket.getSession();
				
				// Hostname verification
				if (!hostnameVerifier.verify(verifyHost(sHost), session)) {
					if (httpDebug) {
						System.out.println("[SSLSocketJVM14.getSSLSocket] Hostname verifying failed. sHost=" + sHost + " Session=" + sslSocket.getSession());
						System.out.println("[SSLSocketJVM14.getSSLSocket] Closing socket=" + sslSocket.toString());
					}
					
					// The socket is closed before throwing, so a rejected host doesn't leave the
					// connection open.
					sslSocket.close();
					throw new IOException("[SSLSocketJVM14.getSSLSocket] Hostname verifying failed!");
				} else {
					if (httpDebug) {
						System.out.println("[SSLSocketJVM14.getSSLSocket] End Hostname Verify");
						System.out.println("[SSLSocketJVM14.getSSLSocket] Start Handshake");
					}
				}
			} catch (Throwable t) {
				// This also catches the IOException thrown just above, so a failed verify is
				// printed and rewrapped as a new IOException with the same message.
				t.printStackTrace();
				throw new IOException(t.getMessage());
			}
			return sslSocket;
		} catch (Throwable t) {
			// Passes the throwable on unchanged, which lets the IOExceptions above escape even
			// though the signature declares none.
			throw rethrow(t);
		}
	}
	
	public final Socket getSSLSocket(String sHost, int iPort, String sBaseHost) {
		// The base host lives only for this call. The finally removes it, so a later call on the
		// same thread verifies against its own connect host again, and other threads never see it.
		this.sHost.set(sBaseHost);
		try {
			return this.getSSLSocket(sHost, iPort);
		} finally {
			this.sHost.remove();
		}
	}
	
	public final Socket getSSLSocketThruProxy(String sHost, int iPort, String sProxyHost, int iProxyPort, String sProxyUserName, String sProxyToken) {
		Socket tunnel = null;
		try {
			boolean needConnectRequest = true;
			// Plain TCP connection to the proxy; the handshake helper is given the target host,
			// port and credentials over it before SSL is layered on top.
			tunnel = new Socket(sProxyHost, iProxyPort);
			
			//if proxy authentication required, let username, password is passed in
			IXProtocol.doProxyHandshake(tunnel, sHost, iPort, sProxyUserName, sProxyToken);
			
			// Layers SSL over the existing tunnel; with autoClose true, closing the SSL socket
			// also closes the tunnel.
			javax.net.ssl.SSLSocket sslSocket = (javax.net.ssl.SSLSocket)sslSocketFactory.createSocket(tunnel, sHost, iPort, true);
			// Hostname verification
			if (!hostnameVerifier.verify(verifyHost(sHost), sslSocket.getSession())) {
				sslSocket.close();
				throw new IOException("[SSLSocketJVM14.getSSLSocketThruProxy] Hostname verifying failed!");
			}
			return sslSocket;
		} catch (Throwable t) {
			// On any failure the tunnel is closed here, since the caller never receives a socket
			// to close. An error from that close is ignored, so the first failure is the one
			// rethrown.
			if (tunnel != null) {
				try { tunnel.close(); } catch (IOException e) { }
			}
			throw rethrow(t);
		}
		}

	    public final Socket getSSLSocketThruProxy(String sHost, int iPort, String sProxyHost, int iProxyPort, String sProxyUserName, String sProxyToken, String sBaseHost) {
	    	// Same scoped base host as the direct overload, removed again in the finally.
	    	this.sHost.set(sBaseHost);
	    	try {
	    		return this.getSSLSocketThruProxy(sHost, iPort, sProxyHost, iProxyPort, sProxyUserName, sProxyToken);
	    	} finally {
	    		this.sHost.remove();
	    	}
		}

	    public final Socket getSSLSocketThruSocks(String sHost, int iPort, String sProxyHost, int iProxyPort, String sProxyUserName, String sProxyToken) {
	    	Socket tunnel = null;
	    	try {
	    		boolean needConnectRequest = true;
	    		// Same flow as the proxy path, but the tunnel is negotiated with the SOCKS
	    		// handshake helper.
	    		tunnel = new Socket(sProxyHost, iProxyPort);
	    		IXProtocol.doSocksHandshake(tunnel, sHost, iPort, sProxyUserName, sProxyToken);
	    		javax.net.ssl.SSLSocket sslSocket = (javax.net.ssl.SSLSocket)sslSocketFactory.createSocket(tunnel, sHost, iPort, true);
	    		// Hostname verification
	    		if (!hostnameVerifier.verify(verifyHost(sHost), sslSocket.getSession())) {
	    			sslSocket.close();
	    			throw new IOException("[SSLSocketJVM14.getSSLSocketThruSocks] Hostname verifying failed!");
	    		}
	    		return sslSocket;
	    	} catch (Throwable t) {
	    		if (tunnel != null) {
	    			try { tunnel.close(); } catch (IOException e) { }
	    		}
	    		throw rethrow(t);
	    	}
	}

	    public final Socket getSSLSocketThruSocks(String sHost, int iPort, String sProxyHost, int iProxyPort, String sProxyUserName, String sProxyToken, String sBaseHost) {
	    	this.sHost.set(sBaseHost);
	    	try {
	    		return this.getSSLSocketThruSocks(sHost, iPort, sProxyHost, iProxyPort, sProxyUserName, sProxyToken);
	    	} finally {
	    		this.sHost.remove();
	    	}
	}
	
	    public final ServerSocket getSSLServerSocket(String sBindAddress, int iPort, int iBacklog, InputStream keyStream, String sPwd) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
	    	// The one password both unlocks the keystore and recovers its private keys.
	    	char[] sPwdChar = sPwd.toCharArray();
	    	
	    	// A new TLS context on every call, separate from the shared client factory and keyed
	    	// only from the given stream.
	    	SSLContext sslContext = SSLContext.getInstance("TLS");
	    	
	    	KeyManagerFactory kmf = KeyManagerFactory.getInstance(HTTPConstants.X509_ALGORITHM);
	    	KeyStore keyStore = KeyStore.getInstance("JKS");
	    	keyStore.load(keyStream, sPwdChar);
	    	kmf.init(keyStore, sPwdChar);
	    	// Null trust managers mean the defaults; they would only matter for client
	    	// certificates, which are not required below.
	    	sslContext.init(kmf.getKeyManagers(), null, new SecureRandom());
	    	SSLServerSocketFactory sslServerSocketfactory = sslContext.getServerSocketFactory();
	    	SSLServerSocket sslServerSocket;
	    	// A null or empty bind address listens on all local addresses; otherwise the name is
	    	// resolved and the socket is bound to that one address.
	    	if (sBindAddress == null || "".equals(sBindAddress)) {
	    		sslServerSocket = (SSLServerSocket) sslServerSocketfactory.createServerSocket(iPort, iBacklog);
	    	} else {
	    		sslServerSocket = (SSLServerSocket) sslServerSocketfactory.createServerSocket(iPort, iBacklog, InetAddress.getByName(sBindAddress));
	    	}
	    	sslServerSocket.setEnabledCipherSuites(sslServerSocket.getEnabledCipherSuites());
	    	// Clients are not asked for certificates.
	    	sslServerSocket.setNeedClientAuth(false);
	    	return sslServerSocket;
	    }
	    
	    public final ServerSocket getSSLServerSocket(String sBindAddress, int iPort, int iBacklog, InputStream keyStream, String sPwd, String sBaseHost)
	            throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
	            UnrecoverableKeyException, CertificateException {
	        return this.getSSLServerSocket(sBindAddress, iPort, iBacklog, keyStream, sPwd);
	    }
	
	    // the base host set for this call, else the connected host
	    private String verifyHost(String sConnectHost) {
	        // Example: through the three-argument getSSLSocket with base host B while connecting
	        // to A, this returns B; through the two-argument overload nothing is set, so it
	        // returns A.
	        String sBaseHost = sHost.get();
	        return sBaseHost != null ? sBaseHost : sConnectHost;
	    }

	    // Trust managers backed by the platform's default trust store
	    private static TrustManager[] defaultTrustManagers() {
	        // Initialising with a null KeyStore makes the factory use the platform's default trust
	        // store; on failure the trace is printed and null is returned.
	        try {
	            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	            tmf.init((KeyStore) null);
	            return tmf.getTrustManagers();
	        } catch (NoSuchAlgorithmException e) {
	            e.printStackTrace();
	            return null;
	        } catch (KeyStoreException e) {
	            e.printStackTrace();
	            return null;
	        }
	    }
	
	    // Rethrows any throwable without declaring it
	    @SuppressWarnings("unchecked")
	    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	        // T is inferred at the call site and the erased cast does nothing at runtime, so the
	        // original throwable, checked or not, propagates as is; the RuntimeException return
	        // type only lets callers write throw rethrow(t).
	        throw (T) thrown;
	    }
	
}
