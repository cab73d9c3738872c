/*
 * Wraps a cluster resource so that lists of them sort by resource type group first and then by
 * name. compareTo builds a string key for each side from buildSortKey, which puts a one-digit
 * group prefix in front of the resource name, and compares the two keys as plain strings. The
 * selected flag is separate mutable state and plays no part in ordering.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.BackupFileClusterResource;

public class ClusterResourceSortKey implements Comparable
{
	/**
	 * Keys compare character by character, so the lowest digit sorts first: network names lead and
	 * unrecognised types always come last. Message Queuing and its triggers both use the msmq
	 * digit.
	 */
	private static String networkNamePrefix = "0";
	private static String dhcpPrefix = "1";
	private static String dtcPrefix = "2";
	private static String msmqPrefix = "3";
	private static String printPrefix = "4";
	private static String winsPrefix = "5";
	private static String vmPrefix = "6";
	private static String diskPrefix = "7";
	private static String nfsPrefix = "8";
	private static String otherPrefix = "9";
	
	BackupFileClusterResource resource = null;
	private boolean selected = false;
	
	public ClusterResourceSortKey(BackupFileClusterResource res)
	{
		resource = res;
	}
	
	public int compareTo(Object obj)
	{
		// A null resource or an argument that is not a ClusterResourceSortKey (including null) is
		// compared as "", which sorts before any real key. For example, "0Srv" against a non-key
		// object returns a positive value.
		String key = resource != null ? buildSortKey() : "";
		String searchKey = obj instanceof ClusterResourceSortKey ? ((ClusterResourceSortKey)obj).buildSortKey() : "";
		
		return key.compareTo(searchKey);
	}
	
	public BackupFileClusterResource getResource()
	{
		return resource;
	}
	
	// Prefixes the name with a digit so that resources sort by type group first
	private String buildSortKey()
	{
		if(resource == null)
		{
			return "";
		}
		
		// Types are matched exactly and case-sensitively, so a null or unknown type falls into the
		// last group. Example: a network name "Srv" gives "0Srv" and a physical disk "Alpha" gives
		// "7Alpha"; "0Srv" sorts first even though "Alpha" is earlier by name.
		String extType = resource.getExtType();
		String name = resource.getName();
		if("Network Name".equals(extType))
		{
			// A null name is appended as the text "null" after the prefix.
			return new StringBuffer().append(networkNamePrefix).append(name).toString();
		}
		else if("DHCP Service".equals(extType))
		{
			return new StringBuffer().append(dhcpPrefix).append(name).toString();
		}
		else if("Distributed Transaction Coordinator".equals(extType))
		{
			return new StringBuffer().append(dtcPrefix).append(name).toString();
		}
		else if("Message Queuing".equals(extType) || "MSMQ".equals(extType))
		{
			return new StringBuffer().append(msmqPrefix).append(name).toString();
		}
		else if("Message Queue Triggers".equals(extType) || "MSMQTriggers".equals(extType))
		{
			// Trigger resources share digit 3 with Message Queuing, so the two kinds interleave by
			// name within that group.
			return new StringBuffer().append(msmqPrefix).append(name).toString();
		}
		else if("Print Spooler".equals(extType))
		{
			return new StringBuffer().append(printPrefix).append(name).toString();
		}
		else if("WINS Service".equals(extType))
		{
			return new StringBuffer().append(winsPrefix).append(name).toString();
		}
		else if("Virtual Machine".equals(extType) || "Virtual Machine Configuration".equals(extType))
		{
			return new StringBuffer().append(vmPrefix).append(name).toString();
		}
		else if("Physical Disk".equals(extType))
		{
			return new StringBuffer().append(diskPrefix).append(name).toString();
		}
		else if("NFS Share".equals(extType))
		{
			return new StringBuffer().append(nfsPrefix).append(name).toString();
		}
		else
		{
			return new StringBuffer().append(otherPrefix).append(name).toString();
		}
	}
	
	public boolean isSelected()
	{
		return selected;
	}
	
	/**
	 * Selection is only stored here and has no effect on compareTo.
	 */
	public void setSelected(boolean flag)
	{
		selected = flag;
	}
}
