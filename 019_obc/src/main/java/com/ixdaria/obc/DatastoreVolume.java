package com.ixdaria.obc;

import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;

/**
 * Contains information of a datastore of a VMWare hypervisor.
 */
public class DatastoreVolume implements Datastore2
{
	VmwareHypervisor host;

	Datacenter       datacenter;

	String           name;

	String           url;

	long             freeSpace;

	long             capacity;

	String           bracketedName;

	String           separator;

	/**
	 * Constructs {@link DatastoreVolume}.
	 */
	DatastoreVolume(VmwareHypervisor host, Datacenter datacenter, Datastore datastore)
	{
		this.host = host;
		this.datacenter = datacenter;
		this.name = datastore.getInfo().name;
		this.url = datastore.getInfo().url;
		this.freeSpace = datastore.getSummary().freeSpace;
		this.capacity = datastore.getSummary().capacity;

		bracketedName = "[" + this.name + "] ";

		separator = this.url.indexOf("\\") >= 0 ? "\\" : "/";
		if (!this.url.endsWith(separator))
			this.url += separator;
	}

	/**
	 * Returns the name of this datastore.
	 *
	 * @return the name of this datastore
	 */
	@Override
	public String getName() { return name; }

	/**
	 * Returns url of this datastore volume.
	 *
	 * @return the url
	 */
	@Override
	public String getUrl() { return url; }

	/**
	 * Returns if the specified <i>file</i> is a file of this datastore.
	 *
	 * @param file an absolute path of a file
	 *
	 * @return <code>true</code> when the specified <i>file</i> is a file of this datastore,
	 *         otherwise <code>false</code>
	 */
	@Override
	public boolean isOwnPath(String file)
	{
		return file.startsWith(bracketedName);
	}

	/**
	 * Converts the specified absolute datastore <i>path</i> to a path under the url of this datastore.
	 * <p>
	 * Please note that this method does not check if the specified <i>path</i> is correct or not.
	 *
	 * @param path an absolute path
	 */
	@Override
	public String toUrlPath(String path)
	{
		String relativeFile = path.substring(bracketedName.length());
		return url + relativeFile;
	}

	/**
	 * Converts the specified <i>file</i> under the url of this datastore to a datastore path.
	 * <p>
	 * Please note that this method does not check if the specified <i>file</i> is correct or not.
	 *
	 * @param file an absolute path
	 *
	 * @return the converted datastore path
	 */
	@Override
	public String toDatastorePath(String file)
	{
		String relativeFile = file.substring(url.length());
		return bracketedName + relativeFile;
	}
}
