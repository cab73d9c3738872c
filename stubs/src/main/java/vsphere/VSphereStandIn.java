/*
 * Serves a small ESXi-like inventory built from folders. load turns DATA_DIR's datacenter,
 * datastore and VM folders into Mo objects kept in one id map. The SOAP handler, the /folder/ file
 * handler and the SSH command factory all read that map. Snapshot, power-off and search calls
 * change it while holding this object's lock.
 */
package vsphere;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for a VMware ESXi host's web service (the "/sdk" SOAP endpoint the vijava library
 * talks to, and the "/folder/PATH?dcPath=DC&amp;dsName=DS" datastore file access). It answers only
 * the calls the client makes: RetrieveServiceContent, Login, Logout, RetrieveProperties(Ex),
 * FindByInventoryPath, CreateSnapshot_Task, RemoveSnapshot_Task, PowerOffVM_Task, SearchDatastore_Task and the tasks'
 * "info". Each VM is powered on until it is powered off.
 * The inventory is read at start from a folder of VM files: DATA_DIR/DATACENTER/DATASTORE/VM/VM.vmx
 * (with the VM's .vmdk and other files beside it). HTTPS on 127.0.0.1 with a self-signed key
 * made by the JDK's keytool at start. The only dateTime sent is a file's modification time (vijava
 * parses dates with javax.xml.bind.DatatypeConverter, from jaxb-api).
 * <pre>
 * java -cp "$CP" vsphere.VSphereStandIn DATA_DIR PORT USER PASSWORD
 * </pre>
 */
public class VSphereStandIn
{
	static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
		+ " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
		+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>";

	/** One managed object: its type, id, parent and (for VMs, datastores, datacenters) its folder. */
	static class Mo
	{
		String type;
		String id;
		String name;
		Mo parent;
		File dir;
		Mo datacenter;
		Mo datastore;
		List snapshots = new ArrayList();	// of Mo (VirtualMachineSnapshot), for VMs
		String description;
		String result;
		boolean poweredOn = true;	// for VMs

		Mo( String type, String id, String name, Mo parent )
		{
			this.type = type;
			this.id = id;
			this.name = name;
			this.parent = parent;
		}
	}

	final File dataDir;
	final String user;
	final String password;
	final Map objects = new LinkedHashMap();	// id -> Mo
	final List sessions = new ArrayList();
	int nextId = 1;
	HttpsServer server;
	SshServer shell;

	public VSphereStandIn( File dataDir, String user, String password )
	{
		this.dataDir = dataDir;
		this.user = user;
		this.password = password;
		load();
	}

	Mo add( String type, String name, Mo parent )
	{
		Mo mo = new Mo( type, type.toLowerCase() + "-" + ( nextId++ ), name, parent );
		objects.put( mo.id, mo );
		return mo;
	}

	void load()
	{
		Mo root = new Mo( "Folder", "group-d1", "Datacenters", null );
		objects.put( root.id, root );
		File[] dcDirs = listDirs( dataDir );
		for( int i = 0; i < dcDirs.length; i++ )
		{
			Mo dc = add( "Datacenter", dcDirs[i].getName(), root );
			Mo vmFolder = add( "Folder", "vm", dc );
			vmFolder.datacenter = dc;
			File[] dsDirs = listDirs( dcDirs[i] );
			for( int j = 0; j < dsDirs.length; j++ )
			{
				Mo ds = add( "Datastore", dsDirs[j].getName(), dc );
				ds.dir = dsDirs[j];
				ds.datacenter = dc;
				File[] vmDirs = listDirs( dsDirs[j] );
				for( int k = 0; k < vmDirs.length; k++ )
				{
					if( !new File( vmDirs[k], vmDirs[k].getName() + ".vmx" ).isFile() ) continue;
					Mo vm = add( "VirtualMachine", vmDirs[k].getName(), vmFolder );
					vm.dir = vmDirs[k];
					vm.datacenter = dc;
					vm.datastore = ds;
				}
			}
		}
	}

	static File[] listDirs( File dir )
	{
		File[] files = dir.listFiles( File::isDirectory );
		if( files == null ) return new File[0];
		java.util.Arrays.sort( files );
		return files;
	}

	/** Starts serving on 127.0.0.1:port (0 picks a free port); returns the port. */
	public int start( int port ) throws Exception
	{
		File keyStore = File.createTempFile( "vsphere", ".p12" );
		keyStore.delete();
		Process keytool = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair",
			"-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "host",
			"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "30" )
			.redirectErrorStream( true ).redirectOutput( ProcessBuilder.Redirect.DISCARD ).start();
		if( keytool.waitFor() != 0 ) throw new IOException( "keytool failed" );
		KeyStore ks = KeyStore.getInstance( "PKCS12" );
		try( InputStream in = new FileInputStream( keyStore ) )
		{
			ks.load( in, "changeit".toCharArray() );
		}
		keyStore.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		kmf.init( ks, "changeit".toCharArray() );
		SSLContext ssl = SSLContext.getInstance( "TLS" );
		ssl.init( kmf.getKeyManagers(), null, null );

		server = HttpsServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		server.setHttpsConfigurator( new HttpsConfigurator( ssl ) );
		server.createContext( "/sdk", this::soap );
		server.createContext( "/folder/", this::folder );
		server.start();
		return server.getAddress().getPort();
	}

	/**
	 * Starts the host's shell, SSH on 127.0.0.1:port (0 picks a free port) with the same login;
	 * each command runs in /bin/sh with the datastores' host paths (/vmfs/volumes/DATASTORE) put
	 * for their folders. Returns the port.
	 */
	public int startShell( int port ) throws IOException
	{
		shell = SshServer.setUpDefaultServer();
		shell.setHost( "127.0.0.1" );
		shell.setPort( port );
		shell.setKeyPairProvider( new SimpleGeneratorHostKeyProvider() );
		shell.setPasswordAuthenticator( ( u, p, session ) -> user.equals( u ) && password.equals( p ) );
		shell.setCommandFactory( ( channel, command ) ->
		{
			String local = command;
			for( Object o : objects.values() )
			{
				Mo mo = (Mo) o;
				if( mo.type.equals( "Datastore" ) ) local = local.replace( "/vmfs/volumes/" + mo.name, mo.dir.getAbsolutePath() );
			}
			// Commands run in this machine's /bin/sh, not in an ESXi shell. Only
			// /vmfs/volumes/DATASTORE prefixes are rewritten; no other ESXi path or command is
			// imitated.
			return new ProcessShellFactory( local, "/bin/sh", "-c", local ).createShell( channel );
		} );
		shell.start();
		return shell.getPort();
	}

	public void stop()
	{
		if( server != null ) server.stop( 0 );
		if( shell != null ) shell.close( true );
	}

	// ---- datastore file access ----

	void folder( HttpExchange ex ) throws IOException
	{
		try
		{
			String cookie = ex.getRequestHeaders().getFirst( "Cookie" );
			if( !loggedIn( cookie ) )
			{
				reply( ex, 401, new byte[0] );
				return;
			}
			String path = URLDecoder.decode( ex.getRequestURI().getRawPath().substring( "/folder/".length() ), "UTF-8" );
			Map query = query( ex.getRequestURI().getRawQuery() );
			Mo ds = null;
			for( Object o : objects.values() )
			{
				Mo mo = (Mo) o;
				if( mo.type.equals( "Datastore" ) && mo.name.equals( query.get( "dsName" ) )
					&& mo.datacenter.name.equals( query.get( "dcPath" ) ) ) ds = mo;
			}
			File file = ds == null || path.contains( ".." ) ? null : new File( ds.dir, path );
			if( file == null )
			{
				reply( ex, 404, new byte[0] );
				return;
			}
			if( ex.getRequestMethod().equals( "PUT" ) )
			{
				file.getParentFile().mkdirs();
				try( InputStream in = ex.getRequestBody(); OutputStream out = new FileOutputStream( file ) )
				{
					in.transferTo( out );
				}
				reply( ex, 201, new byte[0] );
				return;
			}
			if( !file.isFile() )
			{
				reply( ex, 404, new byte[0] );
				return;
			}
			ex.sendResponseHeaders( 200, file.length() );
			try( InputStream in = new FileInputStream( file ); OutputStream out = ex.getResponseBody() )
			{
				in.transferTo( out );
			}
		}
		finally
		{
			ex.close();
		}
	}

	static Map query( String raw ) throws IOException
	{
		Map map = new LinkedHashMap();
		if( raw == null ) return map;
		for( String pair : raw.split( "&" ) )
		{
			int eq = pair.indexOf( '=' );
			if( eq > 0 ) map.put( URLDecoder.decode( pair.substring( 0, eq ), "UTF-8" ), URLDecoder.decode( pair.substring( eq + 1 ), "UTF-8" ) );
		}
		return map;
	}

	synchronized boolean loggedIn( String cookie )
	{
		if( cookie == null ) return false;
		for( Object s : sessions )
		{
			if( cookie.contains( (String) s ) ) return true;
		}
		return false;
	}

	static void reply( HttpExchange ex, int code, byte[] body ) throws IOException
	{
		ex.sendResponseHeaders( code, body.length == 0 ? -1 : body.length );
		if( body.length > 0 ) ex.getResponseBody().write( body );
	}

	// ---- SOAP ----

	void soap( HttpExchange ex ) throws IOException
	{
		try
		{
			byte[] request = ex.getRequestBody().readAllBytes();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware( true );
			Element body = first( dbf.newDocumentBuilder().parse( new ByteArrayInputStream( request ) ).getDocumentElement(), "Body" );
			Element op = first( body, null );
			String name = op.getLocalName();
			String cookie = ex.getRequestHeaders().getFirst( "Cookie" );
			if( !name.equals( "RetrieveServiceContent" ) && !name.equals( "Login" ) && !loggedIn( cookie ) )
			{
				fault( ex, "NotAuthenticated", "The session is not authenticated." );
				return;
			}
			String result;
			synchronized( this )
			{
				if( name.equals( "Login" ) )
				{
					if( !user.equals( text( first( op, "userName" ) ) ) || !password.equals( text( first( op, "password" ) ) ) )
					{
						fault( ex, "InvalidLogin", "Cannot complete login due to an incorrect user name or password." );
						return;
					}
					String session = UUID.randomUUID().toString();
					sessions.add( session );
					ex.getResponseHeaders().add( "Set-Cookie", "vmware_soap_session=\"" + session + "\"; Path=/; HttpOnly" );
					result = "<returnval><key>" + session + "</key><userName>" + esc( user ) + "</userName><fullName>"
						+ esc( user ) + "</fullName>"
						+ "<locale>en</locale><messageLocale>en</messageLocale></returnval>";
				}
				else if( name.equals( "Logout" ) )
				{
					for( Object s : new ArrayList( sessions ) )
					{
						if( cookie.contains( (String) s ) ) sessions.remove( s );
					}
					result = "";
				}
				else if( name.equals( "RetrieveServiceContent" ) ) result = serviceContent();
				else if( name.equals( "RetrieveProperties" ) ) result = retrieve( op, "returnval" );
				else if( name.equals( "RetrievePropertiesEx" ) ) result = "<returnval>" + retrieve( op, "objects" ) + "</returnval>";
				else if( name.equals( "FindByInventoryPath" ) ) result = findByInventoryPath( text( first( op, "inventoryPath" ) ) );
				else if( name.equals( "CreateSnapshot_Task" ) ) result = createSnapshot( op );
				else if( name.equals( "RemoveSnapshot_Task" ) ) result = removeSnapshot( op );
				else if( name.equals( "PowerOffVM_Task" ) ) result = powerOff( op );
				else if( name.equals( "SearchDatastore_Task" ) ) result = searchDatastore( op );
				else
				{
					fault( ex, "NotImplemented", name + " is not answered by this stand-in." );
					return;
				}
			}
			byte[] out = ( ENVELOPE + "<" + name + "Response xmlns=\"urn:vim25\">" + result + "</" + name
				+ "Response></soapenv:Body></soapenv:Envelope>" ).getBytes( StandardCharsets.UTF_8 );
			ex.getResponseHeaders().add( "Content-Type", "text/xml; charset=utf-8" );
			reply( ex, 200, out );
		}
		catch( Exception e )
		{
			// Any exception, such as one caused by an object id that is not in the map, comes back
			// as a SystemError fault. A real host answers an unknown reference with a
			// ManagedObjectNotFound fault.
			fault( ex, "SystemError", String.valueOf( e ) );
		}
		finally
		{
			ex.close();
		}
	}

	static void fault( HttpExchange ex, String type, String message ) throws IOException
	{
		byte[] out = ( ENVELOPE + "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + esc( message )
			+ "</faultstring><detail><" + type + "Fault xmlns=\"urn:vim25\" xsi:type=\"" + type + "\"></" + type
			+ "Fault></detail></soapenv:Fault></soapenv:Body></soapenv:Envelope>" ).getBytes( StandardCharsets.UTF_8 );
		ex.getResponseHeaders().add( "Content-Type", "text/xml; charset=utf-8" );
		reply( ex, 500, out );
	}

	String serviceContent()
	{
		return "<returnval><rootFolder type=\"Folder\">group-d1</rootFolder>"
			+ "<propertyCollector type=\"PropertyCollector\">propertyCollector</propertyCollector>"
			+ "<about><name>VMware ESXi</name><fullName>VMware ESXi 5.1.0 build-799733</fullName><vendor>VMware, Inc.</vendor>"
			+ "<version>5.1.0</version><build>799733</build><localeVersion>INTL</localeVersion><localeBuild>000</localeBuild>"
			+ "<osType>vmnix-x86</osType><productLineId>embeddedEsx</productLineId><apiType>HostAgent</apiType>"
			+ "<apiVersion>5.1</apiVersion></about>"
			+ "<sessionManager type=\"SessionManager\">ha-sessionmgr</sessionManager>"
			+ "<searchIndex type=\"SearchIndex\">ha-searchindex</searchIndex></returnval>";
	}

	// ---- RetrieveProperties: a spec with a traversal (selectSet) reaches every object below it ----

	String retrieve( Element op, String tag )
	{
		StringBuilder sb = new StringBuilder();
		for( Element spec : children( op, "specSet" ) )
		{
			for( Element objectSpec : children( spec, "objectSet" ) )
			{
				Mo start = (Mo) objects.get( text( first( objectSpec, "obj" ) ) );
				if( start == null ) continue;
				boolean skip = "true".equals( text( first( objectSpec, "skip" ) ) );
				boolean traverse = !children( objectSpec, "selectSet" ).isEmpty();
				List found = new ArrayList();
				if( !skip ) found.add( start );
				if( traverse )
				{
					for( Object o : objects.values() )
					{
						if( o != start && below( (Mo) o, start ) ) found.add( o );
					}
				}
				for( Object o : found )
				{
					Mo mo = (Mo) o;
					for( Element propSpec : children( spec, "propSet" ) )
					{
						String type = text( first( propSpec, "type" ) );
						if( !type.equals( mo.type ) && !( type.equals( "ManagedEntity" ) && isEntity( mo ) ) ) continue;
						sb.append( "<" ).append( tag ).append( ">" ).append( mor( mo ) );
						for( Element path : children( propSpec, "pathSet" ) )
						{
							String value = property( mo, text( path ) );
							if( value != null ) sb.append( "<propSet><name>" ).append( text( path ) ).append( "</name>" ).append( value ).append( "</propSet>" );
						}
						sb.append( "</" ).append( tag ).append( ">" );
					}
				}
			}
		}
		return sb.toString();
	}

	static boolean isEntity( Mo mo )
	{
		return !mo.type.equals( "VirtualMachineSnapshot" ) && !mo.type.equals( "Task" );
	}

	boolean below( Mo mo, Mo ancestor )
	{
		if( !isEntity( mo ) ) return false;
		for( Mo p = mo.parent; p != null; p = p.parent )
		{
			if( p == ancestor ) return true;
		}
		return false;
	}

	static String mor( Mo mo )
	{
		return "<obj type=\"" + mo.type + "\">" + mo.id + "</obj>";
	}

	static String ref( String tag, Mo mo )
	{
		return "<" + tag + " type=\"" + mo.type + "\">" + mo.id + "</" + tag + ">";
	}

	String property( Mo mo, String path )
	{
		if( path.equals( "name" ) ) return "<val xsi:type=\"xsd:string\">" + esc( mo.name ) + "</val>";
		if( path.equals( "parent" ) && mo.parent != null ) return "<val type=\"" + mo.parent.type + "\" xsi:type=\"ManagedObjectReference\">" + mo.parent.id + "</val>";
		if( mo.type.equals( "Datacenter" ) )
		{
			if( path.equals( "datastore" ) || path.equals( "vmFolder" ) )
			{
				StringBuilder sb = new StringBuilder();
				for( Object o : objects.values() )
				{
					Mo child = (Mo) o;
					if( child.parent != mo ) continue;
					if( path.equals( "vmFolder" ) && child.type.equals( "Folder" ) ) return "<val type=\"Folder\" xsi:type=\"ManagedObjectReference\">" + child.id + "</val>";
					if( path.equals( "datastore" ) && child.type.equals( "Datastore" ) ) sb.append( ref( "ManagedObjectReference", child ) );
				}
				return "<val xsi:type=\"ArrayOfManagedObjectReference\">" + sb + "</val>";
			}
		}
		if( mo.type.equals( "Datastore" ) )
		{
			long free = mo.dir.getUsableSpace(), capacity = mo.dir.getTotalSpace();
			String url = mo.dir.getAbsolutePath() + "/";
			if( path.equals( "info" ) ) return "<val xsi:type=\"DatastoreInfo\"><name>" + esc( mo.name ) + "</name><url>" + esc( url )
				+ "</url><freeSpace>" + free + "</freeSpace><maxFileSize>" + capacity + "</maxFileSize></val>";
			if( path.equals( "browser" ) ) return "<val type=\"HostDatastoreBrowser\" xsi:type=\"ManagedObjectReference\">browser-" + mo.id + "</val>";
			if( path.equals( "summary" ) ) return "<val xsi:type=\"DatastoreSummary\">" + ref( "datastore", mo ) + "<name>" + esc( mo.name )
				+ "</name><url>" + esc( url ) + "</url><capacity>" + capacity + "</capacity><freeSpace>" + free
				+ "</freeSpace><accessible>true</accessible><multipleHostAccess>false</multipleHostAccess><type>VMFS</type></val>";
		}
		if( mo.type.equals( "VirtualMachine" ) )
		{
			if( path.equals( "config" ) ) return "<val xsi:type=\"VirtualMachineConfigInfo\">" + config( mo ) + "</val>";
			if( path.equals( "capability" ) ) return "<val xsi:type=\"VirtualMachineCapability\"><snapshotOperationsSupported>true</snapshotOperationsSupported>"
				+ "<multipleSnapshotsSupported>true</multipleSnapshotsSupported><snapshotConfigSupported>true</snapshotConfigSupported></val>";
			// Always reports connected. A real host gives more runtime fields, such as the host
			// and boot time, and can report other connection states.
			if( path.equals( "runtime" ) ) return "<val xsi:type=\"VirtualMachineRuntimeInfo\"><connectionState>connected</connectionState>"
				+ "<powerState>" + ( mo.poweredOn ? "poweredOn" : "poweredOff" ) + "</powerState></val>";
			if( path.equals( "datastore" ) ) return "<val xsi:type=\"ArrayOfManagedObjectReference\">" + ref( "ManagedObjectReference", mo.datastore ) + "</val>";
			if( path.equals( "snapshot" ) )
			{
				if( mo.snapshots.isEmpty() ) return null;
				Mo current = (Mo) mo.snapshots.get( mo.snapshots.size() - 1 );
				return "<val xsi:type=\"VirtualMachineSnapshotInfo\">" + ref( "currentSnapshot", current )
					+ "<rootSnapshotList>" + tree( mo, 0 ) + "</rootSnapshotList></val>";
			}
		}
		if( mo.type.equals( "VirtualMachineSnapshot" ) && path.equals( "config" ) )
		{
			return "<val xsi:type=\"VirtualMachineConfigInfo\">" + config( mo.parent ).replaceFirst( "<name>[^<]*</name>", "<name>" + esc( mo.name ) + "</name>" ) + "</val>";
		}
		if( mo.type.equals( "Task" ) && path.equals( "info" ) )
		{
			// Every task is finished when it is created, with state success and no progress. On a
			// real host a task may first be queued or running, and it can end in error.
			return "<val xsi:type=\"TaskInfo\"><key>" + mo.id + "</key>" + ref( "task", mo ) + "<name>" + mo.name + "</name>"
				+ "<descriptionId>" + mo.name + "</descriptionId>" + ref( "entity", mo.parent ) + "<state>success</state>"
				+ "<cancelled>false</cancelled><cancelable>false</cancelable>"
				+ ( mo.result == null ? "" : mo.result ) + "<eventChainId>1</eventChainId></val>";
		}
		return null;
	}

	/** Snapshot chain from index i: each snapshot is the child of the one before it. */
	String tree( Mo vm, int i )
	{
		Mo s = (Mo) vm.snapshots.get( i );
		// Each snapshot reports poweredOn whatever the VM's power state was. A real host records
		// the state at the time the snapshot was taken.
		return ref( "snapshot", s ) + ref( "vm", vm ) + "<name>" + esc( s.name ) + "</name><description>" + esc( s.description )
			+ "</description><id>" + s.id.substring( s.id.indexOf( '-' ) + 1 ) + "</id>"
			+ "<state>poweredOn</state><quiesced>false</quiesced>"
			+ ( i + 1 < vm.snapshots.size() ? "<childSnapshotList>" + tree( vm, i + 1 ) + "</childSnapshotList>" : "" );
	}

	String config( Mo vm )
	{
		String dsPath = "[" + vm.datastore.name + "] " + vm.name + "/";
		StringBuilder disks = new StringBuilder();
		File[] files = vm.dir.listFiles();
		java.util.Arrays.sort( files );
		int key = 2000;
		for( File f : files )
		{
			if( !f.getName().endsWith( ".vmdk" ) || f.getName().endsWith( "-flat.vmdk" ) ) continue;
			disks.append( "<device xsi:type=\"VirtualDisk\"><key>" + key + "</key><deviceInfo><label>Hard disk " + ( key - 1999 )
				+ "</label><summary>disk</summary></deviceInfo><backing xsi:type=\"VirtualDiskFlatVer2BackingInfo\"><fileName>"
				+ esc( dsPath + f.getName() ) + "</fileName>" + ref( "datastore", vm.datastore ) + "<diskMode>persistent</diskMode></backing>"
				+ "<controllerKey>1000</controllerKey><unitNumber>" + ( key - 2000 ) + "</unitNumber><capacityInKB>" + ( f.length() / 1024 )
				+ "</capacityInKB></device>" );
			key++;
		}
		// The .vmx is never read. Guest, CPU count, memory and hardware version are the same for
		// every VM, and the disks are just the .vmdk descriptor files found in its folder.
		return "<changeVersion>1</changeVersion><name>" + esc( vm.name ) + "</name>"
			+ "<guestFullName>Other Linux (64-bit)</guestFullName><version>vmx-08</version><uuid>" + UUID.nameUUIDFromBytes( vm.name.getBytes() )
			+ "</uuid><template>false</template><guestId>otherLinux64Guest</guestId><alternateGuestName></alternateGuestName>"
			+ "<files><vmPathName>" + esc( dsPath + vm.name + ".vmx" ) + "</vmPathName><snapshotDirectory>" + esc( dsPath )
			+ "</snapshotDirectory><suspendDirectory>" + esc( dsPath ) + "</suspendDirectory><logDirectory>" + esc( dsPath )
			+ "</logDirectory></files><hardware><numCPU>1</numCPU><memoryMB>256</memoryMB>" + disks + "</hardware>";
	}

	String findByInventoryPath( String path )
	{
		for( Object o : objects.values() )
		{
			Mo mo = (Mo) o;
			if( isEntity( mo ) && path != null && path.equals( inventoryPath( mo ) ) ) return "<returnval type=\"" + mo.type + "\">" + mo.id + "</returnval>";
		}
		return "";
	}

	static String inventoryPath( Mo mo )
	{
		if( mo.parent == null ) return "";
		String parent = inventoryPath( mo.parent );
		return parent.isEmpty() ? mo.name : parent + "/" + mo.name;
	}

	Mo task( String name, Mo entity, String result )
	{
		Mo task = add( "Task", name, entity );
		task.result = result;
		return task;
	}

	String createSnapshot( Element op )
	{
		Mo vm = (Mo) objects.get( text( first( op, "_this" ) ) );
		// This only records the snapshot. Unlike a real snapshot, no delta disk or memory file is
		// written to the VM folder, and the memory and quiesce arguments are ignored.
		Mo snapshot = add( "VirtualMachineSnapshot", text( first( op, "name" ) ), vm );
		snapshot.description = text( first( op, "description" ) );
		vm.snapshots.add( snapshot );
		Mo task = task( "VirtualMachine.createSnapshot", vm, "<result type=\"VirtualMachineSnapshot\" xsi:type=\"ManagedObjectReference\">" + snapshot.id + "</result>" );
		return "<returnval type=\"Task\">" + task.id + "</returnval>";
	}

	String removeSnapshot( Element op )
	{
		// The removeChildren argument is ignored, so only this snapshot leaves the chain. A real
		// host also removes the snapshot's children when asked to.
		Mo snapshot = (Mo) objects.remove( text( first( op, "_this" ) ) );
		snapshot.parent.snapshots.remove( snapshot );
		Mo task = task( "VirtualMachine.removeSnapshot", snapshot.parent, null );
		return "<returnval type=\"Task\">" + task.id + "</returnval>";
	}

	String powerOff( Element op )
	{
		Mo vm = (Mo) objects.get( text( first( op, "_this" ) ) );
		// Powering off a VM that is already off succeeds here. A real host answers that call with
		// an InvalidPowerState fault.
		vm.poweredOn = false;
		Mo task = task( "VirtualMachine.powerOff", vm, null );
		return "<returnval type=\"Task\">" + task.id + "</returnval>";
	}

	/** Whether the VM of that name is powered on. */
	public synchronized boolean isPoweredOn( String vmName )
	{
		for( Object o : objects.values() )
		{
			Mo mo = (Mo) o;
			if( mo.type.equals( "VirtualMachine" ) && mo.name.equals( vmName ) ) return mo.poweredOn;
		}
		return false;
	}

	/** Lists the files of the folder "[DATASTORE] PATH" (matchPattern is not applied). */
	String searchDatastore( Element op ) throws IOException
	{
		Mo ds = (Mo) objects.get( text( first( op, "_this" ) ).substring( "browser-".length() ) );
		String folderPath = text( first( op, "datastorePath" ) );
		File dir = new File( ds.dir, folderPath.substring( folderPath.indexOf( ']' ) + 1 ).trim() );
		StringBuilder sb = new StringBuilder( "<result xsi:type=\"HostDatastoreBrowserSearchResults\">" + ref( "datastore", ds )
			+ "<folderPath>" + esc( folderPath ) + "</folderPath>" );
		File[] files = dir.getCanonicalPath().startsWith( ds.dir.getCanonicalPath() ) ? dir.listFiles() : null;
		if( files != null )
		{
			java.util.Arrays.sort( files );
			for( File f : files )
			{
				sb.append( "<file xsi:type=\"" + ( f.isDirectory() ? "FolderFileInfo" : "FileInfo" ) + "\"><path>" + esc( f.getName() )
					+ "</path><fileSize>" + f.length() + "</fileSize><modification>" + java.time.Instant.ofEpochMilli( f.lastModified() )
					+ "</modification></file>" );
			}
		}
		Mo task = task( "HostDatastoreBrowser.search", ds, sb.append( "</result>" ).toString() );
		return "<returnval type=\"Task\">" + task.id + "</returnval>";
	}

	// ---- XML helpers ----

	static List<Element> children( Element parent, String localName )
	{
		List<Element> list = new ArrayList<Element>();
		for( Node n = parent.getFirstChild(); n != null; n = n.getNextSibling() )
		{
			if( n instanceof Element && ( localName == null || localName.equals( n.getLocalName() ) ) ) list.add( (Element) n );
		}
		return list;
	}

	static Element first( Element parent, String localName )
	{
		List<Element> list = parent == null ? new ArrayList<Element>() : children( parent, localName );
		return list.isEmpty() ? null : list.get( 0 );
	}

	static String text( Element e )
	{
		return e == null ? null : e.getTextContent().trim();
	}

	static String esc( String s )
	{
		return s == null ? "" : s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
	}

	public static void main( String[] args ) throws Exception
	{
		VSphereStandIn standIn = new VSphereStandIn( new File( args[0] ), args[2], args[3] );
		System.out.println( "listening on 127.0.0.1:" + standIn.start( Integer.parseInt( args[1] ) ) );
	}
}
