/*
 * Runs on its own thread to connect to the server described by the ScanRecorder's connection
 * settings. It picks an SSL or plain socket, and reaches the server through an HTTP proxy, a SOCKS
 * proxy or directly. The socket and its wrapped streams are stored back into the ScanRecorder, it
 * is marked connected, and the session is started on this same thread. Because run cannot throw
 * checked exceptions, four kinds of failure are instead appended as text to the StringBuffer given
 * at construction.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.net.IXProtocol;
import com.ixdaria.afc.net.SSLSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

class SocketConnector extends Thread {
  private final ScanRecorder connector;
  private final StringBuffer errorLog;

  SocketConnector(ScanRecorder connector, StringBuffer errorLog) {
    this.connector = connector;
    this.errorLog = errorLog;
  }

  public final void run() {
    // All connection and proxy settings are read before any socket is opened.
    String serverAddr = ScanRecorder.getConnectionSettings(connector).getServerHost();
    int port = ScanRecorder.getConnectionSettings(connector).getServerPort();
    String proxyAddr = ScanRecorder.getConnectionSettings(connector).getProxyHost();
    int proxyPort = ScanRecorder.getConnectionSettings(connector).getProxyPort();
    String proxyProtocol = ScanRecorder.getConnectionSettings(connector).getProxyType();
    String proxyLoginName = ScanRecorder.getConnectionSettings(connector).getProxyUser();
    String proxyPassword = ScanRecorder.getConnectionSettings(connector).getProxyPassword();

    try {
      if (ScanRecorder.getConnectionSettings(connector).isSslEnabled()) {
        SSLSocket sslSocket = SSLSocket.getInstance();
        // Only "HTTP" and "SOCK" select a proxy; any other type, including null, connects
        // directly, since the constant is on the left of equals.
        if ("HTTP".equals(proxyProtocol)) {
          ScanRecorder.setSocket(connector, sslSocket.getSSLSocketThruProxy(serverAddr, port, proxyAddr, proxyPort,
                  proxyLoginName, proxyPassword));
        } else if ("SOCK".equals(proxyProtocol)) {
          ScanRecorder.setSocket(connector, sslSocket.getSSLSocketThruSocks(serverAddr, port, proxyAddr, proxyPort,
                  proxyLoginName, proxyPassword));
        } else {
          ScanRecorder.setSocket(connector, sslSocket.getSSLSocket(serverAddr, port));
        }
      } else {
        if ("HTTP".equals(proxyProtocol)) {
          ScanRecorder.setSocket(connector, IXProtocol.getSocketThruProxy(serverAddr, port, proxyAddr, proxyPort,
                  proxyLoginName, proxyPassword));
        } else if ("SOCK".equals(proxyProtocol)) {
          ScanRecorder.setSocket(connector, IXProtocol.getSocketThruSocks(serverAddr, port, proxyAddr, proxyPort,
                  proxyLoginName, proxyPassword));
        } else {
          ScanRecorder.setSocket(connector, new Socket(serverAddr, port));
        }
      }

      // setSoTimeout takes milliseconds, and 0 means reads wait without limit.
      ScanRecorder.getSocket(connector).setSoTimeout((int) ScanRecorder.getConnectionSettings(connector).getTimeout());
      // Disabling Nagle's algorithm sends small protocol messages at once instead of holding them
      // back.
      ScanRecorder.getSocket(connector).setTcpNoDelay(true);

      ScanRecorder.setOutputStream(connector, ScanRecorder.getSocket(connector).getOutputStream());
      // Writes pass through ProtocolOutputStream, then a 32768-byte buffer, then the socket, so
      // the buffer must be flushed before data reaches the server.
      ScanRecorder.setOutputStream(connector, new BufferedOutputStream(ScanRecorder.getOutputStream(connector), 32768));
      ScanRecorder.setOutputStream(connector, new ProtocolOutputStream(ScanRecorder.getOutputStream(connector),
              ScanRecorder.getStreamOptions(connector)));
      ScanRecorder.setInputStream(connector, ScanRecorder.getSocket(connector).getInputStream());
      ScanRecorder.setInputStream(connector, new BufferedInputStream(ScanRecorder.getInputStream(connector), 32768));
      // Marked connected only once both streams are in place and before the session starts.
      ScanRecorder.setConnected(connector, true);

      connector.startSession(ScanRecorder.getConnectionSettings(connector), ScanRecorder.getStreamOptions(connector),
              ScanRecorder.getSessionInfo(connector));
    } 
    catch (ClassNotFoundException e) { errorLog.append("[ClassNotFoundException] Reason=").append(e.getMessage()); }
    catch (InstantiationException e) { errorLog.append("[InstantiationException] Reason=").append(e.getMessage()); }
    catch (IllegalAccessException e) { errorLog.append("[IllegalAccessException] Reason=").append(e.getMessage()); }
    catch (IOException e) { errorLog.append("[IOException] Reason=").append(e.getMessage()); }    
  }
}
