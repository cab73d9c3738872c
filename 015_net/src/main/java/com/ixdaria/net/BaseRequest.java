/*
 * Builds an authenticated request whose headers carry the login name, password and sequence
 * number, then opens a response stream for it through a connector shared by every instance.
 * openStream takes its target either from the local-mode host on port 80, or from the address
 * resolved through the config or the settings' master address, and returns null when neither gives
 * one. A static lock guards both connectors, the debug block counter and the first recorded host.
 * The shared connector is built on first use and reused until resetConnector clears it. Subclasses
 * supply only the path.
 */
package com.ixdaria.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * The base class for each request sent to the server. This class includes
 * handling each server address.
 */

public abstract class BaseRequest extends RequestHeaders {
	
	/**
	 * Serialises creation of both static connectors, the debug counter and the first assignment of
	 * currentHost, so concurrent openStream calls build each connector once.
	 */
	private static final Object LOCK = new Object();
	
	/**
	 * Incremented under LOCK so each dump gets its own file name, e.g. block0, then block1.
	 */
	private static int blockCounter = 0;
	
    /**
     * Read outside LOCK when handed to the connector, hence volatile; it is written only while
     * still null.
     */
    private static volatile String currentHost = null;
	
    /**
     * The settings object
     */
    protected ConnectionSettings settings = null;
    
    private String scheme = null;

    public String tag = null;

    private String note = null;
    
    /**
     * Constructor
     */
    public BaseRequest (String loginName, String password, int seq, ConnectionSettings settings) {

    	this.settings = settings;
    	
        this.loginName = loginName;
        // Credentials and sequence travel as headers, and seq is sent as a decimal string, e.g. 7
        // becomes "7".
        addHeader("LOGIN_NAME", loginName);
        addHeader("PASSWORD", password);
        addHeader("SEQ", Integer.toString(seq));
    }
    
    /**
     * Constructor
     * @param loginName - name of the user to log in
     * @param password - password for the user to log in
     * @param config - RDR connection config
     */
    public BaseRequest(String loginName, String password, ConnectionConfig config) {
        // Uses sequence 0 and no settings, so address and connector resolution depend on config,
        // which can only be assigned after this(...) returns.
        this(loginName, password, 0, null);
        this.config = config;
    }

    /**
     * Get a service address. 
     * @return service address
     */
    private ServerAddress getAddress() {
    	
    	// config takes precedence even when settings is also set; with both null the result is
    	// null, which makes openStream return null.
    	return config != null ? ConnectionSettings.getServerAddress(config) : (settings != null ? settings.getMasterAddress() : null);

    }


    /**
     * Dependent class has to provide RDR path name.
     * @return RDR path
     */
    public abstract String getPath();

    
    /**
     * Gives the sub-admin host only when a master host exists and differs from it, e.g. master "a"
     * and sub-admin "b" gives "b"; equal hosts, no master or no settings give "", and a master
     * with no sub-admin address gives null.
     */
    private String getSubAdminHostname() {
		ServerAddress masterAddr = settings != null ? settings.getMasterAddress() : null;
		String masterAddrHostname = masterAddr != null ? masterAddr.getHost() : null;
		
		ServerAddress subAdminAddr = settings != null ? settings.getSubAdminAddress() : null;
		String subAdminAddrHostname = subAdminAddr != null ? subAdminAddr.getHost() : null;
    	
		return ((masterAddrHostname != null && !masterAddrHostname.equals(subAdminAddrHostname)) ? subAdminAddrHostname : "") ;
    }


    /**
     * Open an input stream for the named RDR path.
     * @return an opened stream for the given address.
     * @throws IOException
     */
    public InputStream openStream() throws IOException {

        ServerAddress addr =null; 
        HttpConnector conn =null; 
        InputStream in = null;  
        String protocol=null, host =null, port =null;
        // Local mode skips address resolution, debug dumping and the SUB_ADMIN_HOSTNAME header,
        // leaving protocol null.
        if(localMode){
        	 host = defaultHost;
             port = "80";
             
             synchronized(LOCK) {
            	 // Created lazily under LOCK, so concurrent first calls share one local connector.
            	 if(defaultConnector == null) {
            		 defaultConnector = new HttpConnector(null,null,900000);
            	 }
            	 conn = defaultConnector;
             }
             
        }else{
        	addr = getAddress();
            if (null== addr) {
                // A missing address yields null rather than an exception.
                return null;
            }

            protocol = addr.getProtocol();
            host = addr.getHost();
            port = addr.getPort();
            
            // The whole request is written to debug/blockN before sending, and the file is closed
            // in finally even if writeTo fails.
            if(DebugOptions.dumpRequests) {
                int block;
                synchronized(LOCK) {
                    block = blockCounter++;
                }
                File f = new File("debug" + File.separator + "block" + block);
                File p = f.getParentFile();
                if(p != null && !p.exists()) {
                    FileUtil.createDirectory(p, true);
                }

                System.out.println(f.getPath() + " header-size=" + Integer.toString(getHeaderSize()));

                OutputStream out = new FileOutputStream(f);
                try {
                    writeTo(out);
                } finally {
                    out.close();
                }
            }
              
            // createConnector returns at once when a connector exists, so the protocol and proxy
            // settings of the first request decide the connector for later requests until
            // resetConnector.
            synchronized(LOCK) {            // guard creation of the shared connector
        		initConnector(protocol);
        		conn = sharedConnector;
        	}
            
            // Set on every non-local request, possibly to an empty value.
            setHeader("SUB_ADMIN_HOSTNAME", getSubAdminHostname());
            
        }
        in = conn.openStream(host, port, getPath(), this, currentHost); 
        // After the first successful open, the first non-null host in the connector's entries is
        // recorded and printed; if openStream throws, currentHost stays unchanged.
        synchronized(LOCK) {
            if(null== currentHost){
                Iterator iter = conn.getHostEntries().listIterator();
                while(iter.hasNext()){
                	String entryHost = ((HostEntry) iter.next()).getHost();
                	if(null!= entryHost){
                		currentHost = entryHost;
                		System.out.println(Thread.currentThread() + " " + currentHost);
                		break;
                	}
                }
            }
        }
        return in;
    }
    
    private void initConnector(String protocol) {
		// A null cfg leads to a direct connector chosen by protocol alone.
		ConnectionConfig cfg= config!=null? config : (settings != null ? settings.getConnectionConfig() : null);
		createConnector(protocol, cfg);
    }
    
    private void createConnector(String protocol, ConnectionConfig cfg) {
    	
    	if(sharedConnector != null) {
    		return;
    	}
    	
    	// Proxy order is authenticated SOCKS, then anonymous SOCKS, then an HTTPS or HTTP proxy,
    	// then direct; any protocol other than exactly "https" takes the HTTP branch.
    	if (cfg!=null){	
    		//https
	    	if ("https".equals(protocol)) {
		    	if (cfg.getSocksProxyHost() != null) {
		    		sharedConnector = new SocksHttpsConnector(cfg.getSocksProxyHost(), cfg.getSocksProxyPort(), cfg.getProxyUsername(), cfg.getProxyPassword(),900000,null,null);
		    	} else if (cfg.getAnonymousSocksProxyHost()!=null) {
		    		sharedConnector = new AnonymousSocksHttpsConnector(cfg.getAnonymousSocksProxyHost(), cfg.getAnonymousSocksProxyPort(),900000,null,null);
		    	} else if (cfg.getHttpsProxyHost() != null) {
	                sharedConnector = new HttpsProxyConnector(cfg.getHttpsProxyHost(), cfg.getHttpsProxyPort(), cfg.getProxyUsername(), cfg.getProxyPassword(),900000,null,null); 
	            } else {
			     	sharedConnector = new HttpsConnector(null,null,900000);
			    }
		    } else {
		    	//http
		    	if (cfg.getSocksProxyHost() != null) {
					 sharedConnector = new SocksHttpConnector(cfg.getSocksProxyHost(), cfg.getSocksProxyPort(), cfg.getProxyUsername(), cfg.getProxyPassword(),900000,null,null);
		    	} else if (cfg.getAnonymousSocksProxyHost()!=null) {
		    		sharedConnector = new AnonymousSocksHttpConnector(cfg.getAnonymousSocksProxyHost(), cfg.getAnonymousSocksProxyPort(),900000,null,null);
		    	} else if (cfg.getHttpProxyHost() != null) {
		    		 sharedConnector = new HttpProxyConnector(cfg.getHttpProxyHost(), cfg.getHttpProxyPort(), cfg.getProxyUsername(), cfg.getProxyPassword(),900000,null,null);
		        } else {
			     	sharedConnector = new HttpConnector(null,null,900000);
			    }
		    }
    	}else{
    		if ("https".equals(protocol)) {
    			sharedConnector = new HttpsConnector(null,null,900000);
    		}else{
    			sharedConnector = new HttpConnector(null,null,900000);
    		}
    	}
    	
    }
    
    
    
    /**
     * The next non-local openStream rebuilds the connector from the current config;
     * defaultConnector and currentHost are left as they are.
     */
    public static void resetConnector(){
    	
    	synchronized(LOCK) { 
    		sharedConnector = null;
    	}
    }
    
    private static HttpConnector sharedConnector = null;
    
    /*********************** For localOnly **********************/
    /**
     * When set, requests go to the default host through the default connector.
     */
    public boolean localMode = false;
    
    /**
     * A connector used for local mode only
     */
 	private static HttpConnector defaultConnector = null;
	
    /**
     * Host used in local mode
     */
    public static String defaultHost = "ads.vendor.example";

    /**
     * Name of the user to log in
     */
    protected String loginName = "";

    /**
     * RDR connection config
     */
    protected ConnectionConfig config = null;
}
