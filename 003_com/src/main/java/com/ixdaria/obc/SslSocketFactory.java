/*
 * Builds SSL client and server sockets. Client sockets share one static factory that the static
 * initializer creates from an "SSL" context using trustManagers. They are opened directly, through
 * a proxy or through a SOCKS host. Each then checks the session with hostVerifier against the
 * hostname field, and closes the connection and fails if the check does not pass. Overloads that
 * take a hostname store it in that instance field before delegating, so the value stays in effect
 * for later calls on the same instance. Server sockets get their own TLS context built from a
 * caller-supplied JKS key store. Every failure, checked or not, leaves through sneakyThrow, so no
 * method declares a checked exception.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.net.IXProtocol;
import com.ixdaria.afc.net.SSLSocket;
import com.sun.net.ssl.KeyManagerFactory;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class SslSocketFactory extends SSLSocket
{
//----------------------------------------------------------------------------
    // fields
    private static final TrustManager[] trustManagers = new TrustManager[] { new RelaxedTrustManager() };

    /**
     * Set once by the static initializer. It stays null if that initialization throws, and each
     * client socket method then fails with a NullPointerException rethrown through sneakyThrow.
     */
    private static SSLSocketFactory socketFactory = null;

    private HostVerifier hostVerifier = new HostVerifier();

    /**
     * Hostname given to hostVerifier. It is null until an overload taking a hostname sets it, and
     * it is kept afterwards, so getSSLSocket(addr, port) called after getSSLSocket(addr, port,
     * "a") still verifies against "a".
     */
    private String hostname = null;

//----------------------------------------------------------------------------
    // static initializer
    static
    {
        try
        {
            // register the legacy Sun SSL provider and protocol handlers
            if (SystemEnvironment.IS_SUN_JVM)
            {
                System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
                Security.addProvider(new Provider());
            }

            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustManagers, new SecureRandom());
            socketFactory = sc.getSocketFactory();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

//----------------------------------------------------------------------------
    // overridden methods
    public final Socket getSSLSocket(String addr, int port)
    {
        try
        {
            // Connects straight to addr:port. The TLS handshake completes no later than getSession
            // below, whose session hostVerifier inspects.
            javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) (socketFactory.createSocket(addr, port));

            if (!hostVerifier.verify(hostname, socket.getSession()))
            {
                // The socket is closed before the IOException, so an unverified connection is
                // never returned.
                socket.close();
                throw new IOException("[SSLSocketJVM13.getSSLSocket] Hostname verifying failed!");
            }

            return socket;
        }
        catch (Throwable t)
        {
            // Any Throwable, including the IOException above, leaves unwrapped. The throw keyword
            // only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(t);
        }
    }

    public final Socket getSSLSocket(String addr, int port, String hostname)
    {
        this.hostname = hostname;

        return getSSLSocket(addr, port);
    }

    public final Socket getSSLSocketThruProxy(String addr, int port, String proxyHost, int proxyPort, String proxyUser, String proxyPassword)
    {
        Socket socket = null;
        try
        {
            // Opens a plain TCP connection to the proxy. IXProtocol.doProxyHandshake then receives
            // the target addr and port plus the proxy credentials over it before TLS is layered on
            // top.
            socket = new java.net.Socket(proxyHost, proxyPort);
            IXProtocol.doProxyHandshake(socket, addr, port, proxyUser, proxyPassword);

            // The final true makes closing sslSocket also close the proxy connection beneath it.
            javax.net.ssl.SSLSocket sslSocket = (javax.net.ssl.SSLSocket) (socketFactory.createSocket(socket, addr, port, true));

            if (sslSocket == null)
            {
                sslSocket.close();
                throw new IOException("[SSLSocketJVM13.getSSLSocket] Cannot get SSL Socket. There is issue in your network connection!");
            }

            if (!hostVerifier.verify(hostname, sslSocket.getSession()))
            {
                throw new IOException("[SSLSocketJVM13.getSSLSocket] Hostname verifying failed!");
            }

            return sslSocket;
        }
        catch (Throwable t)
        {
            // Closes the raw proxy connection on any failure, including a failed hostname check,
            // so it does not stay open when no socket is returned.
            closeQuietly(socket);
            throw sneakyThrow(t);
        }
    }

    public final Socket getSSLSocketThruProxy(String addr, int port, String proxyHost, int proxyPort, String proxyUser, String proxyPassword, String hostname)
    {
        // Stored in the shared field before delegating, so this hostname also applies to later
        // calls that omit it.
        this.hostname = hostname;

        return getSSLSocketThruProxy(addr, port, proxyHost, proxyPort, proxyUser, proxyPassword);
    }

    public final Socket getSSLSocketThruSocks(String addr, int port, String socksHost, int socksPort, String socksUser, String socksPassword)
    {
        Socket socket = null;
        try
        {
            socket = new java.net.Socket(socksHost, socksPort);
            // Same pattern as the proxy path: the SOCKS handshake runs over the plain connection
            // to socksHost before TLS wraps it.
            IXProtocol.doSocksHandshake(socket, addr, port, socksUser, socksPassword);

            javax.net.ssl.SSLSocket sslSocket = (javax.net.ssl.SSLSocket) (socketFactory.createSocket(socket, addr, port, true));

            if (!hostVerifier.verify(hostname, sslSocket.getSession()))
            {
                throw new IOException("[SSLSocketJVM13.getSSLSocket] Hostname verifying failed!");
            }

            return sslSocket;
        }
        catch (Throwable t)
        {
            closeQuietly(socket);
            throw sneakyThrow(t);
        }
    }

    public final Socket getSSLSocketThruSocks(String addr, int port, String socksHost, int socksPort, String socksUser, String socksPassword, String hostname)
    {
        this.hostname = hostname;

        return getSSLSocketThruSocks(addr, port, socksHost, socksPort, socksUser, socksPassword);
    }

    public final ServerSocket getSSLServerSocket(String addr, int port, int backlog, InputStream kspInput, String kspPswdStr)
    {
        try
        {
            // A null kspPswdStr fails here with a NullPointerException. The same characters both
            // load the key store and unlock its keys in kmf.init.
            char[] kspPswd = kspPswdStr.toCharArray();
            SSLContext ctx = SSLContext.getInstance("TLS");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerAlgorithm);
            KeyStore kspStore = KeyStore.getInstance("JKS");

            kspStore.load(kspInput, kspPswd);
            kmf.init(kspStore, kspPswd);
            // Only key managers come from kspInput. Passing null trust managers leaves trust to
            // the context's defaults.
            ctx.init(kmf.getKeyManagers(), null, new java.security.SecureRandom());

            SSLServerSocketFactory sslSocketFactory = ctx.getServerSocketFactory();
            SSLServerSocket serverSocket;

            if ((addr == null) || "".equals(addr))
            {
                serverSocket = (javax.net.ssl.SSLServerSocket) (sslSocketFactory.createServerSocket(port, backlog));
            }
            else
            {
                serverSocket = (javax.net.ssl.SSLServerSocket) (sslSocketFactory.createServerSocket(port, backlog, InetAddress.getByName(addr)));
            }

            // Enables exactly the factory's default suites, replacing whatever the socket started
            // with.
            serverSocket.setEnabledCipherSuites(sslSocketFactory.getDefaultCipherSuites());

            // Clients are not required to present certificates.
            serverSocket.setNeedClientAuth(false);

            return serverSocket;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public final ServerSocket getSSLServerSocket(String addr, int port, int backlog, InputStream kspInput, String kspPswdStr, String hostname)
    {
        // getSSLServerSocket does not read the stored hostname; it only affects later client calls
        // on this instance.
        this.hostname = hostname;

        return getSSLServerSocket(addr, port, backlog, kspInput, kspPswdStr);
    }

//----------------------------------------------------------------------------
    // helper methods

    // rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased at runtime, so the original throwable propagates
        // unchanged while callers need no throws clause.
        throw (T) thrown;
    }

    // closes a socket, ignoring any error
    private static void closeQuietly(Socket socket)
    {
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
        }
    }

} // end of SslSocketFactory
