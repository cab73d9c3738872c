/*
 * Creates client SSL sockets, either directly or tunnelled through a proxy or SOCKS handshake, and
 * SSL server sockets from a JKS key store. The static block optionally installs a provider, then
 * builds one SSL context with a single RelaxedX509TrustManager2, and its socket factory is shared
 * by all instances. Each client method checks the session against expectedHostname with
 * HostnameVerifier2; the overloads that take a hostname set that field and then delegate, so it
 * carries state between calls on one instance. On failure, any sockets already opened are closed
 * and the original exception is rethrown unchecked.
 */
package com.ixdaria.backup;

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

/**
 * SSL socket implementation for Sun JVM 1.3.
 */
public class SslSocketJvm13 extends SSLSocket
{
   private static final TrustManager[] trustManagers;
   private HostnameVerifier2 hostnameVerifier = new HostnameVerifier2();

   /**
    * Stays null if context setup fails, since that exception is only printed; client calls then
    * fail inside their try blocks and rethrow.
    */
   private static SSLSocketFactory socketFactory;
   /**
    * Set only by the overloads taking an expected hostname and kept afterwards, so a later call
    * through a shorter overload verifies against the last value set, or null if none was ever set.
    */
   private String expectedHostname;

    static
    {
        TrustManager tm[] = new TrustManager[1];
        tm[0] = new RelaxedX509TrustManager2();
        trustManagers = tm;

        try
        {
            if (PlatformFlags.useSunSslProvider)
            {
                // The handler package property and provider are installed only when the platform
                // flag asks for them, and before the context is requested.
                System.setProperty("java.protocol.handler.pkgs","com.sun.net.ssl.internal.www.protocol");
                Security.addProvider (new Provider());
            }
            SSLContext sslcontext = SSLContext.getInstance("SSL");
            sslcontext.init(null, trustManagers, new SecureRandom());
            socketFactory = sslcontext.getSocketFactory();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

   /** Creating SSL socket. */
   public final Socket getSSLSocket(String h, int p)
   {
      boolean isVerifyingPassed = true;
      javax.net.ssl.SSLSocket s = null;
      try
      {
         s = (javax.net.ssl.SSLSocket) socketFactory.createSocket(h, p);
         
         // getSession completes the handshake if needed, so the hostname is verified before the
         // caller gets the socket, and a mismatch lands in the catch, which closes it.
         isVerifyingPassed = hostnameVerifier.verify(expectedHostname, s.getSession ());
         if(!isVerifyingPassed) {
            throw new IOException("[SSLSocketJVM13.getSSLSocket] Hostname verifying failed!");
         }
      }
      catch(Exception e)
      {
         closeQuietly(s);
         throw sneakyThrow(e);
      }
      
      return s;
   }

   public final Socket getSSLSocket(String h, int p, String expectedHostname)
   {
      this.expectedHostname = expectedHostname;
      return getSSLSocket(h, p);
   }

   public final Socket getSSLSocketThruProxy(String host, int port, String proxyHost, int proxyPort, String username, String password)
   {
      javax.net.ssl.SSLSocket s = null;
      Socket proxySocket = null;
      try {
           boolean isVerifyingPassed = true;   
           proxySocket = new Socket(proxyHost, proxyPort);
           // The tunnel to host and port is negotiated on the plain socket first; the SSL layer is
           // then built over that connection with autoClose set, so closing the SSL socket also
           // closes the proxy socket.
           IXProtocol.doProxyHandshake(proxySocket, host, port, username, password);
           // Create an SSL Socket wrapped on the existing TCP connection
           s = (javax.net.ssl.SSLSocket) socketFactory.createSocket(proxySocket, host, port, true);
           if (s == null)
           {
              s.close();
              throw new IOException("[SSLSocketJVM13.getSSLSocket] Cannot get SSL Socket. There is issue in your network connection!");
           }
           
           isVerifyingPassed = hostnameVerifier.verify(expectedHostname, s.getSession ());
           if(!isVerifyingPassed) {
              throw new IOException("[SSLSocketJVM13.getSSLSocket] Hostname verifying failed!");
           }
      }
      catch (Exception e)
      {
           // Both are closed because a failure during the proxy handshake leaves the SSL wrapper
           // unset while the proxy socket is already open.
           closeQuietly(s);
           closeQuietly(proxySocket);
           throw sneakyThrow(e);
      }
      return s;
   }

   public final Socket getSSLSocketThruProxy(String host, int port, String proxyHost, int proxyPort, String username, String password, String expectedHostname)
   {
      this.expectedHostname = expectedHostname;
      return getSSLSocketThruProxy(host, port, proxyHost, proxyPort, username, password);
   }

   public final Socket getSSLSocketThruSocks(String host, int port, String socksHost, int socksPort, String username, String password)
   {
      javax.net.ssl.SSLSocket s = null;
      Socket sock5Socket = null;
      try {
         boolean isVerifyingPassed = true;   
         sock5Socket = new Socket(socksHost, socksPort);
         // Follows the proxy path: SOCKS negotiation on the plain socket, then the SSL layer over
         // it, with the same verification and cleanup.
         IXProtocol.doSocksHandshake(sock5Socket, host, port, username, password);
         // Create an SSL Socket wrapped on the existing TCP connection
         s = (javax.net.ssl.SSLSocket) socketFactory.createSocket(sock5Socket, host, port, true);
         
         isVerifyingPassed = hostnameVerifier.verify(expectedHostname, s.getSession ());
         if(!isVerifyingPassed) {
            throw new IOException("[SSLSocketJVM13.getSSLSocket] Hostname verifying failed!");
         }
      }
      catch (Exception e)
      {
         closeQuietly(s);
         closeQuietly(sock5Socket);
         throw sneakyThrow(e);
      }
      return s;
   }

   public final Socket getSSLSocketThruSocks(String host, int port, String socksHost, int socksPort, String username, String password, String expectedHostname)
   {
      this.expectedHostname = expectedHostname;
      return getSSLSocketThruSocks(host, port, socksHost, socksPort, username, password);
   }

   public final ServerSocket getSSLServerSocket(String localIp, int port, int backlog, InputStream certificateStream, String password) {
      try {
          // The same password unlocks both the key store and the keys inside it.
          char[] passphrase = password.toCharArray();
          SSLContext ctx = SSLContext.getInstance("TLS");
          KeyManagerFactory kmf = KeyManagerFactory.getInstance(p);
          KeyStore ks = KeyStore.getInstance("JKS");
          ks.load(certificateStream, passphrase);
          kmf.init(ks, passphrase);
          ctx.init(kmf.getKeyManagers(), null, new SecureRandom());
          SSLServerSocketFactory ssf = ctx.getServerSocketFactory();
          SSLServerSocket serverSocket = null;
          if (localIp == null || "".equals(localIp)) {
            serverSocket = (SSLServerSocket) ssf.createServerSocket(port, backlog); // create a server socket that is bound to all network interfaces
          }
          else {
            serverSocket = (SSLServerSocket) ssf.createServerSocket(port, backlog, InetAddress.getByName(localIp)); // create a server socket that is bound to specified inet address
          }
          // Sets the enabled cipher suites to the ones already enabled, leaving the set as it was;
          // client authentication is not requested.
          serverSocket.setEnabledCipherSuites(serverSocket.getEnabledCipherSuites());
          serverSocket.setNeedClientAuth (false);
          return serverSocket;
      }
      catch (Exception e) {
         throw sneakyThrow(e);
      }
   }

   public final ServerSocket getSSLServerSocket(String localIp, int port, int backlog, InputStream certificateStream, String password, String expectedHostname) {
      // The hostname is only stored here; server socket creation does not read it.
      this.expectedHostname = expectedHostname;
      return getSSLServerSocket(localIp, port, backlog, certificateStream, password);
   }

   /** Closes the given socket, ignoring any error. */
   private static void closeQuietly(Socket socket)
   {
      if (socket != null) {
         try { socket.close(); } catch (IOException ignored) { }
      }
   }

   /** Rethrows the given exception unchanged, without declaring it. */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      throw (T) thrown;
   }
}
