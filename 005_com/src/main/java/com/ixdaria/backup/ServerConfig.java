package com.ixdaria.backup;

import java.security.Security;

/**
 * <b>ServerConfig</b> contains the network server initialization settings.
 *
 */
public abstract class ServerConfig {

	private String hostName = "";
	private String domain = "";  	
  private boolean sslEnabled;
  private boolean compressionEnabled;
	private int threadCount;
	private int bufferSize;
	private boolean secureMode;
  private byte protocolVersion;
  private SslConfig sslConfig;
	private String bindAddress;
	private int port;
	private int maxConnections;
	private String serverAlias;
	private int timeout;
	private String keystorePath;
	private String keystoreAlias;
	private String trustStorePath;
	private String keystoreFile;
	private String keystorePassword;
	private long sessionTimeout;

  static {
    // Sets JVM-wide security properties once, at class load. Successful DNS lookups are cached for
    // 3600 seconds (1 hour), and failed lookups are not cached at all. This affects all code in
    // the JVM.
    Security.setProperty("sun.net.inetaddr.ttl", "3600"); // 1 hr of cache ttl
    Security.setProperty("networkaddress.cache.ttl", "3600"); // 1 hr of cache ttl
    Security.setProperty("networkaddress.cache.negative.ttl", "0"); // no negative ttl caching    
    Security.setProperty("sun.net.inetaddr.negative.ttl", "0");  // no negative ttl caching
  }

	/**
	 * Constructor of <code>ServerConfig</code> class with default settings.
	 *
	 */
	public ServerConfig() {
		// Defaults in parameter order: SSL and compression on, 4 threads, a 0x80000 = 524288-byte
		// buffer, secure mode, protocol version 0, default SslConfig, all interfaces on port 9444,
		// 200 connections, empty alias, timeout 0, empty keystore path, alias and trust store,
		// keystore file "keystore", the default password, and a 3600000 ms (1 hour) session
		// timeout. hostName and domain are never set here and stay "".
		this (
			true, 
			true, 
			4,
			0x80000,  //512k
			true, 
      (byte)0,
			new SslConfig(),
			"0.0.0.0", // all interface
			9444,
			200,
			"",
			0,
			"",
			"",
			"",
			"keystore",
			"changeit",
			3600000L // 1 hours
		);
	}

	/**
	 * Constructor of <code>ServerConfig</code> class with specific settings.
	 *
	 * @param sslEnabled <code>boolean</code> SSL using flag.
	 * @param compressionEnabled <code>boolean</code> stream compress using flag.
	 * @param threadCount <code>int</code> thread count to process the request.
	 * @param bufferSize <code>int</code> buffer size.
	 * @param secureMode <code>boolean</code> secure mode flag.
	 * @param protocolVersion <code>byte</code> protocol version to communicate with client.
	 * @param sslConfig <code>SslConfig</code> defines few SSL config parameters.
	 * @param bindAddress <code>String</code> defines the address to be bind for incoming request.
	 * @param port <code>int</code> defines the port number to be used.
	 * @param maxConnections <code>int</code> defines the maximum number of connect.
	 * @param serverAlias <code>String</code> server alias for the server.
	 * @param timeout <code>int</code> timeout.
	 * @param keystorePath <code>String</code> keystore store path.
	 * @param keystoreAlias <code>String</code> keystore alias path.
	 * @param trustStorePath <code>String</code> trust store path.
	 * @param keystoreFile <code>String</code>  keystore file name.
	 * @param keystorePassword <code>String</code> keystore password.
	 * @param sessionTimeout <code>long</code> session timeout in milliseconds.
	 */
	public ServerConfig(
	  boolean sslEnabled, 
	  boolean compressionEnabled, 
	  int threadCount, 
	  int bufferSize, 
	  boolean secureMode,
    byte protocolVersion,
	  SslConfig sslConfig,
	  String bindAddress, 
	  int port, 
	  int maxConnections,
	  String serverAlias,
	  int timeout,
	  String keystorePath,
	  String keystoreAlias,
	  String trustStorePath,
	  String keystoreFile,
	  String keystorePassword,
	  long sessionTimeout) {

		// All state goes through applySettings, so subclasses can reapply a full set of settings
		// after construction. Arguments are positional and must keep this order.
		applySettings(
			sslEnabled, 
			compressionEnabled, 
			threadCount, 
			bufferSize, 
			secureMode, 
      protocolVersion,
			sslConfig, 
			bindAddress, 
			port,
			maxConnections,
			serverAlias,
			timeout,
			keystorePath,
			keystoreAlias,
			trustStorePath,
			keystoreFile,
			keystorePassword,
			sessionTimeout
			);
	}
  
  /**
   * Apply settings.
   */
	protected final void applySettings(
 		boolean sslEnabled, 
 		boolean compressionEnabled, 
		int threadCount, 
		int bufferSize, 
		boolean secureMode,
    byte protocolVersion,
		SslConfig sslConfig,
		String bindAddress, 
		int port, 
		int maxConnections,
		String serverAlias,
		int timeout,
	  String keystorePath,
	  String keystoreAlias,
	  String trustStorePath,
	  String keystoreFile,
	  String keystorePassword,
	  long sessionTimeout) {
				
 		// Values are stored as given, with no range or null checks.
 		this.sslEnabled = sslEnabled;
 		this.compressionEnabled = compressionEnabled;
		this.threadCount = threadCount;
		this.bufferSize = bufferSize;
		this.secureMode = secureMode;
    this.protocolVersion = protocolVersion;
		this.sslConfig = sslConfig;
		this.bindAddress = bindAddress;
		this.port = port;
		this.maxConnections = maxConnections;
		this.serverAlias = serverAlias;
		this.timeout = timeout;
		this.keystorePath = keystorePath;
		this.keystoreAlias = keystoreAlias;
		this.trustStorePath = trustStorePath;
		this.keystoreFile = keystoreFile;
		this.keystorePassword = keystorePassword;
		this.sessionTimeout = sessionTimeout;
	}

	/**
	 * Method <code>getBindAddress</code> gets the bind address.
	 *
	 * @return <code>String</code> contains bind address.
	 */
	public final String getBindAddress() {
		return bindAddress;
	}	
	
	/**
	 * Method <code>getPort</code> gets the listenining port.
	 *
	 * @return <code>int</code> contains listenining port.
	 */
	public final int getPort() {
		return port;
	}	
	
	/**
	 * Method <code>getMaxConnections</code> gets maximum number of connections
	 * the server can accept.
	 *
	 * @return <code>int</code> contains maixum number of connections.
	 */
	public final int getMaxConnections() {
		return maxConnections;
	}
	
	/**
	 * Method <code>getKeystoreFile</code> gets keystore file name.
	 *
	 * @return <code>String</code> contains keystore file name.
	 */
	public final String getKeystoreFile() {
		return keystoreFile;
	}

	/**
	 * Method <code>getKeystorePassword</code> gets keystore password.
	 *
	 * @return <code>String</code> contains keystore password.
	 */
	public final String getKeystorePassword() {
		return keystorePassword;
	}

}
