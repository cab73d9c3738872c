package com.ixdaria.backup;

import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;

public class DatastoreVolume implements VmResource
{
	VSphereConnection hypervisor;
	Datacenter datacenter;
	String datastoreName;
	String datastoreUrl;
	long freeSpace;
	long capacity;
	String bracketPrefix;
	String separator;

	DatastoreVolume( VSphereConnection hypervisor, Datacenter dc, Datastore ds )
	{
		this.hypervisor = hypervisor;
		datacenter = dc;

		datastoreName = ds.getInfo().name;
		datastoreUrl = ds.getInfo().url;
		freeSpace = ds.getSummary().freeSpace;
		capacity = ds.getSummary().capacity;
		
		bracketPrefix = "[" + datastoreName + "] ";
		separator = datastoreUrl.indexOf( "\\" ) >= 0 ? "\\" : "/";
		
		if( ! datastoreUrl.endsWith( separator ) )
		{
			datastoreUrl += separator;			
		}
	}

	public String getName()
	{
		return datastoreName;
	}

	public String getPath()
	{
		return datastoreUrl;
	}
	
	public boolean hasBracketedPrefix( String brackedPath )
	{
		return brackedPath.startsWith( bracketPrefix );
	}
		
	/**
	 * Converts a VMware bracketed path to its absolute path under the datastore URL.
	 * e.g. [DeviceStorage] matrix-1/matrix-1.vmx ==>
	 *      &lt;datastore url&gt;matrix-1/matrix-1.vmx
	 */
	public String toUrlPath( String brackedPath )
	{
		String relativePath = brackedPath.substring( bracketPrefix.length() );
		
		return datastoreUrl + relativePath;
	}

	/**
	 * Converts a VMware absolute path to its bracketed path.
	 * e.g. &lt;datastore url&gt;matrix-1/matrix-1.vmx ==>
	 *      [DeviceStorage] matrix-1/matrix-1.vmx
	 */
	public String toBracketedPath( String urlPath )
	{
		int len = datastoreUrl.length();
		
		String relativePath = urlPath.substring( len );
		
		return bracketPrefix + relativePath;
	}
}
