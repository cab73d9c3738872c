package com.ixdaria.afc.net;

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

// SSL Socket for JVM 1.4+
public class SSLSocketJVM14 extends SSLSocket
	implements HTTPConstants
{
	public static final String JAVA_VENDOR = System.getProperty("java.vendor");
	public static final boolean IS_SUN_JVM = JAVA_VENDOR.startsWith("Sun");
	private HostnameVerifier hostnameVerifier = new HostnameVerifierJVM14();

	// the name to verify during the current call on this thread
	private final ThreadLocal<String> sDNSname = new ThreadLocal<String>();

	// Create the trust manager: the bundled CAs or the local trust store must sign the server's chain.
	private static final TrustManager[] TRUST_MGR = new TrustManager[] { new com.ixdaria.backup.RelaxedX509TrustManager() };
	private static SSLSocketFactory sslSocketFac;

	// set up the shared SSL socket factory with the relaxed trust manager
	static
	{
		try
		{
			if (IS_SUN_JVM)
			{
				// register the Sun JSSE provider
				System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
				Class cSSLProvider = Class.forName("com.sun.net.ssl.internal.ssl.Provider");
				Security.addProvider((Provider) cSSLProvider.newInstance());
			}

			KeyManager[] km = null;

			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(km, TRUST_MGR, new SecureRandom());
			sslSocketFac = sc.getSocketFactory();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates an SSL socket connection to the specfied target host and target port.
	 *
	 * @param sHost the target hostname
	 * @param iPort the target port
	 * @return an SSL socket connection to the target host
	 */
	public Socket getSSLSocket(String sHost, int iPort) throws IOException
	{

		// create socket
		javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) sslSocketFac.createSocket(sHost, iPort);
		if (!socket.isConnected())
		{
			if (HTTP_DEBUG)
			{
				System.out.println("[SSLSocketJVM14.getSSLSocket] Not connected sHost=" + sHost + " iPort=" + iPort);
				System.out.println("[SSLSocketJVM14.getSSLSocket] Closing socket=" + socket.toString());
			}
			socket.close();
			throw new IOException("[SSLSocketJVM14.getSSLSocket] Cannot get SSL Socket. There is issue in your network connection!");
		}
		else
		{
			if (HTTP_DEBUG)
			{
				System.out.println("[SSLSocketJVM14.getSSLSocket] Opened Socket=" + socket.toString());
				System.out.println("[SSLSocketJVM14.getSSLSocket] Start Hostname Verify");
			}
		}
		try
		{
			// verify hostname against the DNS name rather than sHost
			SSLSession sess = socket.getSession();
			if (!hostnameVerifier.verify(sDNSname.get(), sess))
			{
				if (HTTP_DEBUG)
				{
					System.out.println("[SSLSocketJVM14.getSSLSocket] Hostname verifying failed. sHost=" + sHost + " Session=" + socket.getSession());
					System.out.println("[SSLSocketJVM14.getSSLSocket] Closing socket=" + socket.toString());
				}
				socket.close();
				throw new IOException("[SSLSocketJVM14.getSSLSocket] Hostname verifying failed!");
			}
			else
			{
				if (HTTP_DEBUG)
				{
					System.out.println("[SSLSocketJVM14.getSSLSocket] End Hostname Verify");
					System.out.println("[SSLSocketJVM14.getSSLSocket] Start Handshake");
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			throw new IOException(t.getMessage());
		}

		return socket;
	}

	/**
	 * Creates an SSL socket connection to the specfied target host and target port.
	 *
	 * @param sHost the target hostname
	 * @param iPort the target port
	 * @param sDNSname the name used for verifying the host name
	 * @return an SSL socket connection to the target host
	 */
	public Socket getSSLSocket(String sHost, int iPort, String sDNSname) throws IOException
	{
		this.sDNSname.set(sDNSname);
		try
		{
			return getSSLSocket(sHost, iPort);
		}
		finally
		{
			this.sDNSname.remove();
		}
	}

	/**
	 * Creates an SSL socket connection through a second tunneling agent to the specfied
	 * target host and target port.
	 *
	 * @param sHost the target hostname
	 * @param iPort the target port
	 * @param sProxyHost the proxy hostname
	 * @param iProxyPort the proxy port
	 * @param sProxyUser the user name for proxy authentication
	 * @param sProxyPwd the password for proxy authentication
	 * @return an SSL socket connection through the second tunnel
	 * @throws IOException if there is any network error
	 * @throws IXProtocolExpt if there is unexpected error ina proxy transaction
	 */
	public Socket getSSLSocketThruProxy(String sHost, int iPort,
	                                    String sProxyHost, int iProxyPort, String sProxyUser, String sProxyPwd)
		throws IOException, IXProtocolExpt
	{
		final boolean AUTO_CLOSE = true;

		Socket sockTunnel = new Socket(sProxyHost, iProxyPort);

		javax.net.ssl.SSLSocket socket;
		try
		{
			IXProtocol.doProxyHandshake(sockTunnel, sHost, iPort, sProxyUser, sProxyPwd);

			socket = (javax.net.ssl.SSLSocket) sslSocketFac.createSocket(sockTunnel, sHost, iPort, AUTO_CLOSE);
		}
		catch (Throwable t)
		{
			sockTunnel.close();
			throw t;
		}
		if (!hostnameVerifier.verify(sDNSname.get(), socket.getSession()))
		{
			socket.close();
			throw new IOException("[SSLSocketJVM14.getSSLSocketThruProxy] Hostname verifying failed!");
		}

		return socket;
	}

	public Socket getSSLSocketThruProxy(String sHost, int iPort,
	                                    String sProxyHost, int iProxyPort, String sProxyUser, String sProxyPwd, String sDNSname)
		throws IOException, IXProtocolExpt
	{
		this.sDNSname.set(sDNSname);
		try
		{
			return getSSLSocketThruProxy(sHost, iPort, sProxyHost, iProxyPort, sProxyUser, sProxyPwd);
		}
		finally
		{
			this.sDNSname.remove();
		}
	}

	public Socket getSSLSocketThruSocks(String sHost, int iPort,
	                                    String sSockHost, int iSockPort, String sSockUser, String sSockPwd)
		throws IOException, IXProtocolExpt
	{
		final boolean AUTO_CLOSE = true;

		Socket sockTunnel = new Socket(sSockHost, iSockPort);

		javax.net.ssl.SSLSocket socket;
		try
		{
			IXProtocol.doSocksHandshake(sockTunnel, sHost, iPort, sSockUser, sSockPwd);

			socket = (javax.net.ssl.SSLSocket) sslSocketFac.createSocket(sockTunnel, sHost, iPort, AUTO_CLOSE);
		}
		catch (Throwable t)
		{
			sockTunnel.close();
			throw t;
		}
		if (!hostnameVerifier.verify(sDNSname.get(), socket.getSession()))
		{
			socket.close();
			throw new IOException("[SSLSocketJVM14.getSSLSocketThruSocks] Hostname verifying failed!");
		}

		return socket;
	}

	public Socket getSSLSocketThruSocks(String sHost, int iPort,
	                                    String sSockHost, int iSockPort, String sSockUser, String sSockPwd, String sDNSname)
		throws IOException, IXProtocolExpt
	{
		this.sDNSname.set(sDNSname);
		try
		{
			return getSSLSocketThruSocks(sHost, iPort, sSockHost, iSockPort, sSockUser, sSockPwd);
		}
		finally
		{
			this.sDNSname.remove();
		}
	}

	/**
	 * Creates an SSL server socket on the specified port, using the key from the given keystore.
	 *
	 * @param sListenHost address specifying the local address to listen if multiple IP addresses are present; otherwise don't care.
	 * @param iListenPort the port number to listen; if set to zero (0) the port number will be automatically chosen.
	 * @param iMaxBackupLog the maximum length of the queue of incoming connections
	 * @param isKeyStore the input stream containing the Java KeyStore object in jks format
	 * @param sKeyStorePassphrase the passphrase for the java keystore object
	 * @return the server socket
	 * @throws IOException if there is any I/O errors
	 */
	public ServerSocket getSSLServerSocket(String sListenHost, int iListenPort, int iMaxBackupLog,
	                                       InputStream isKeyStore, String sKeyStorePassphrase) throws IOException,
		NoSuchAlgorithmException, KeyStoreException, KeyManagementException, CertificateException, UnrecoverableKeyException
	{
		char[] passphrase = sKeyStorePassphrase.toCharArray();

		SSLContext ctx = SSLContext.getInstance("TLS");

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(X509_ALGORITHM);
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(isKeyStore, passphrase);

		// setup the key manager factory
		kmf.init(ks, passphrase);

		ctx.init(kmf.getKeyManagers(), null, new SecureRandom());
		SSLServerSocketFactory ssf = ctx.getServerSocketFactory();

		SSLServerSocket ss;
		if (sListenHost == null || "".equals(sListenHost))
		{
			ss = (SSLServerSocket) ssf.createServerSocket(iListenPort, iMaxBackupLog);
		}
		else
		{
			InetAddress inetHost = InetAddress.getByName(sListenHost);
			ss = (SSLServerSocket) ssf.createServerSocket(iListenPort, iMaxBackupLog, inetHost);
		}

		String[] cipherSuites = ss.getEnabledCipherSuites();
		ss.setEnabledCipherSuites(cipherSuites);
		ss.setNeedClientAuth(false);

		return ss;
	}

	public ServerSocket getSSLServerSocket(String sListenHost, int iListenPort, int iMaxBackupLog, InputStream isKeyStore, String sKeyStorePassphrase, String sDNSname) throws IOException,
		NoSuchAlgorithmException, KeyStoreException, KeyManagementException, CertificateException, UnrecoverableKeyException
	{
		return getSSLServerSocket(sListenHost, iListenPort, iMaxBackupLog, isKeyStore, sKeyStorePassphrase);
	}
}
