/*
 * Holds the connection details of one VMware host and the vSphere session opened from them, and
 * gives subclasses the shared steps: login and logout, conversion between the two path forms,
 * lookups of datastores, datacenters, VMs and snapshots by name, and HTTP connections to host
 * files that carry the session cookie. initConnection must run before any method that uses
 * serviceInstance or inventoryNavigator, since both stay null until then. close sets
 * serviceInstance back to null. File access, snapshots, power state and registration are left to
 * subclasses.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A VMware host reached through the vSphere API ("https://HOST:PORT/sdk"), with its files on
 * datastores. Paths are taken in either form: the datastore form "[DATASTORE] FOLDER/FILE" or the
 * host's "/vmfs/volumes/DATASTORE/FOLDER/FILE".
 */
public abstract class AbstractVMHost
{
	/**
	 * Read once when the class loads; the property turns it on when it is "true" in any letter
	 * case.
	 */
	protected static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.vmbackup.VMHost.debug"));

	protected static final String HOST_ROOT = "/vmfs/volumes/";

	protected String host;

	protected String user;

	protected String password;

	protected String port;

	protected int sshPort;

	protected BackupSetEvent event;

	protected BackupSetContext hostType;

	/**
	 * Starts as host:port and becomes FULLNAME@host:port once the login succeeds.
	 */
	protected String displayName;

	/**
	 * Null until initInstance logs in, and null again after close.
	 */
	protected ServiceInstance serviceInstance;

	protected InventoryNavigator inventoryNavigator;

	/** The host's vim-cmd when not the product's default; null for the default. */
	protected String snapshotLogConfig;

	/** Whether snapshots taken through the host's shell quiesce the guest. */
	protected boolean snapshotLogOptions;

	protected HttpFileInputStream.ReadListener streamListener;

	/**
	 * A blank port is 443 and a blank SSH port 22.
	 */
	protected AbstractVMHost(String host, String user, String password, String port, String sshPort, BackupSetEvent event, BackupSetContext hostType)
	{
		this.host = host;
		this.user = user;
		this.password = password;
		// The port is trimmed, so " 902 " is kept as "902"; null or blank becomes "443".
		this.port = port == null || "".equals(port.trim()) ? "443" : port.trim();
		// Parsed here, so a non-numeric SSH port fails in the constructor with
		// NumberFormatException.
		this.sshPort = sshPort == null || "".equals(sshPort.trim()) ? 22 : Integer.parseInt(sshPort.trim());
		this.event = event;
		this.hostType = hostType;
		// Uses the trimmed or default port, not the raw argument.
		this.displayName = host + ":" + this.port;
	}

	/**
	 * Logs in to the host.
	 */
	public void initConnection() throws ConfigException
	{
		initInstance();
	}

	protected void initInstance() throws ConfigException
	{
		try
		{
			// A login error comes as RemoteException and a bad host or port text as
			// MalformedURLException; both are wrapped in ConfigException.
			serviceInstance = new ServiceInstance(new URL("https://" + host + ":" + port + "/sdk"), user, password, true);
		}
		catch (RemoteException e)
		{
			throw new ConfigException("[AbstractVMHost.initInstance] Login failed.", e);
		}
		catch (MalformedURLException e)
		{
			throw new ConfigException("[AbstractVMHost.initInstance] Login URL corrupted. (" + host + ":" + port + ")", e);
		}
		inventoryNavigator = new InventoryNavigator(serviceInstance.getRootFolder());
		// Runs only after the login succeeds, so a failed login leaves displayName as host:port.
		displayName = serviceInstance.getAboutInfo().getFullName() + "@" + displayName;
	}

	public ServiceInstance getServiceInstance()
	{
		return serviceInstance;
	}

	/**
	 * Logs out.
	 */
	public void close() throws IOException
	{
		if (serviceInstance != null)
		{
			// Clearing the field makes a second close do nothing.
			serviceInstance.getServerConnection().logout();
			serviceInstance = null;
		}
	}

	/** "/vmfs/volumes/ds/vm/a.vmx" gives "[ds] vm/a.vmx"; other paths stay as they are. */
	protected String toDatastorePath(String path)
	{
		if (path == null || !path.startsWith(HOST_ROOT))
		{
			return path;
		}
		String rest = path.substring(HOST_ROOT.length());
		int slash = rest.indexOf('/');
		// "/vmfs/volumes/ds1" has no slash after the datastore name, so it gives "[ds1] " with an
		// empty relative part.
		return slash < 0 ? "[" + rest + "] " : "[" + rest.substring(0, slash) + "] " + rest.substring(slash + 1);
	}

	/** "[ds] vm/a.vmx" gives "/vmfs/volumes/ds/vm/a.vmx"; other paths stay as they are. */
	protected String toHostPath(String path)
	{
		if (path == null || !path.startsWith("[") || path.indexOf(']') < 0)
		{
			return path;
		}
		String datastore = path.substring(1, path.indexOf(']'));
		// trim drops the space after the bracket: "[ds] vm/a.vmx" gives datastore "ds" and
		// "vm/a.vmx"; "[ds]" alone gives "/vmfs/volumes/ds" with no trailing slash.
		String relative = path.substring(path.indexOf(']') + 1).trim();
		return HOST_ROOT + datastore + ("".equals(relative) ? "" : "/" + relative);
	}

	/**
	 * The datastore a datastore path lies on, or null when the host has none of that name.
	 */
	protected Datastore getDatastore(String datastorePath)
	{
		if (datastorePath == null || !datastorePath.startsWith("[") || datastorePath.indexOf(']') < 0)
		{
			return null;
		}
		try
		{
			// Searches by the text between the brackets; a RemoteException is returned as null,
			// the same as a missing datastore.
			return (Datastore) inventoryNavigator.searchManagedEntity("Datastore", datastorePath.substring(1, datastorePath.indexOf(']')));
		}
		catch (RemoteException e)
		{
			return null;
		}
	}

	/**
	 * The datacenter above the entity, or null.
	 */
	protected Datacenter getDatacenter(ManagedEntity entity)
	{
		// Starts at the parent, so an entity that is itself a Datacenter is not returned; a null
		// entity gives null.
		for (ManagedEntity parent = entity == null ? null : entity.getParent(); parent != null; parent = parent.getParent())
		{
			if (parent instanceof Datacenter)
			{
				return (Datacenter) parent;
			}
		}
		return null;
	}

	/**
	 * The host's VM of the item's name, or null when there is none.
	 */
	protected VirtualMachine getVirtualMachine(VMHostItem item) throws ConfigException
	{
		try
		{
			// Unlike getDatastore, a lookup error is thrown as ConfigException instead of being
			// returned as null.
			return (VirtualMachine) inventoryNavigator.searchManagedEntity("VirtualMachine", item.getName());
		}
		catch (RemoteException e)
		{
			throw new ConfigException("[AbstractVMHost.getVirtualMachine] Unable to find GuestVM (" + item.getName() + "). Error=" + e.getMessage(), e);
		}
	}

	protected boolean containsSnapshot(VirtualMachineSnapshotTree[] snapshots, String name)
	{
		if (snapshots == null)
		{
			return false;
		}
		for (int i = 0; i < snapshots.length; i++)
		{
			// Depth-first through each snapshot's children, so a name at any level of the tree is
			// found and the first match ends the search.
			if (name.equals(snapshots[i].getName()) || containsSnapshot(snapshots[i].getChildSnapshotList(), name))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the host's file URL in the logged-in session. The host's certificate is accepted as the
	 * login accepts it.
	 */
	protected HttpURLConnection openConnection(String url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Only HTTPS connections get the replaced socket factory and hostname check; a plain http
		// URL gets just the cookie.
		if (connection instanceof HttpsURLConnection)
		{
			try
			{
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new X509TrustManager()
				{
					public X509Certificate[] getAcceptedIssuers()
					{
						return new X509Certificate[0];
					}

					public void checkClientTrusted(X509Certificate[] chain, String authType)
					{
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType)
					{
					}
				} }, null);
				((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
				((HttpsURLConnection) connection).setHostnameVerifier((name, session) -> true);
			}
			catch (Exception e)
			{
				// Any failure to set up TLS is reported as IOException with the original cause
				// kept.
				throw new IOException("[AbstractVMHost.openConnection] " + e.getMessage(), e);
			}
		}
		// The vSphere session cookie ties the file request to the logged-in session;
		// serviceInstance must be set, so initConnection has to run first.
		connection.setRequestProperty("Cookie", serviceInstance.getServerConnection().getVimService().getWsc().getCookie());
		return connection;
	}

	public abstract long getLastModified(String path);

	public abstract InputStream openInputStream(String path) throws IOException;

	public abstract void downloadFile(String path, String localPath) throws IOException;

	public abstract boolean exists(String path) throws ConfigException;

	public abstract boolean mkdirs(String path) throws ConfigException;

	public abstract long getSize(String path);

	public abstract void deleteFile(String path) throws ConfigException;

	public abstract void preallocate(String path, long size);

	public abstract OutputStream getOutputStream(String path, long size) throws IOException;

	public abstract void takeSnapshot(VMHostItem item, String name, String description, boolean memory, boolean quiesce) throws ConfigException;

	public abstract void removeSnapshot(VMHostItem item, String name) throws ConfigException;

	public abstract void powerOffGuest(VMHostItem item) throws ConfigException;

	public abstract void powerOnGuest(VMHostItem item) throws ConfigException;

	public abstract void registerVm(String vmxPath) throws ConfigException;

	public abstract void unregisterVm(VMHostItem item) throws ConfigException;

	public abstract boolean isRetryable(Exception e);
}
