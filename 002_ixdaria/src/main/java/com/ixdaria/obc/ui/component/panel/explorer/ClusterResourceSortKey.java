/*
 * Wraps a cluster resource in a key whose ordering groups resources by type before name.
 * getSortKey puts a one-digit prefix, chosen from the resource's extended type, in front of the
 * resource name. Plain string comparison in compareTo then orders network names first, then DHCP,
 * transaction coordinator, message queuing, print, WINS, virtual machine, disk and NFS, and
 * finally all other types. A separate marked flag is carried for callers that flag dependent
 * resources.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.BackupFileClusterResource;

/**
 * This class is defined in order to provide a different sorting than alphabetical order for cluster resources 
 *
*/
public class ClusterResourceSortKey implements Comparable
{
	/**
	 * May be null; such a key sorts as the empty string.
	 */
	BackupFileClusterResource resource = null;
	
	private boolean marked = false;
	
	/**
	 * Each prefix is a single character from 0 to 9, so a lower digit sorts its whole group ahead
	 * of a higher one whatever name follows it.
	 */
	private static String networkPrefix = "0";
	private static String dhcpPrefix = "1";
	private static String dtcPrefix = "2";
	private static String msmqPrefix = "3"; 
	private static String printPrefix = "4";
	private static String winsPrefix = "5";
	private static String vmConfigPrefix = "6";
	private static String diskPrefix = "7";
	private static String nfsPrefix = "8";
	private static String otherPrefix = "9";
	public ClusterResourceSortKey(BackupFileClusterResource r)
	{
		resource = r;
	}
	
	public int compareTo(Object o)
	{
		// An argument that is not a key compares as the empty string, so any key with a resource
		// sorts after it.
		String k1 = resource != null ? getSortKey() : "";
		String k2 = (o instanceof ClusterResourceSortKey) ? ((ClusterResourceSortKey)o).getSortKey() : "";
		return k1.compareTo(k2);
	}
	
	public BackupFileClusterResource getResource()
	{
		return resource;	
	}
	
	private String getSortKey()
	{
		if (resource == null) return "";
		
		String type = resource.getExtType();
		String name = resource.getName();
		
		// Example: a Network Name resource named SQLNET gets the key 0SQLNET, which sorts before a
		// Physical Disk named Data with the key 7Data.
		if ("Network Name".equals(type)) {
			return new StringBuffer().append(networkPrefix).append(name).toString();
		} else if ("DHCP Service".equals(type)) {
			return new StringBuffer().append(dhcpPrefix).append(name).toString();
		} else if ("Distributed Transaction Coordinator".equals(type)) {
			return new StringBuffer().append(dtcPrefix).append(name).toString();
		} else if ("Message Queuing".equals(type) ||
				   "MSMQ".equals(type)   ||
				   "Message Queue Triggers".equals(type) ||
				   "MSMQTriggers".equals(type)) {
			return new StringBuffer().append(msmqPrefix).append(name).toString();
		} else if ("Print Spooler".equals(type)) {
			return new StringBuffer().append(printPrefix).append(name).toString();
		} else if ("WINS Service".equals(type)) {
			return new StringBuffer().append(winsPrefix).append(name).toString();
		} else if ("Virtual Machine".equals(type) || "Virtual Machine Configuration".equals(type)) {
			return new StringBuffer().append(vmConfigPrefix).append(name).toString();
		} else if ("Physical Disk".equals(type)) {
			return new StringBuffer().append(diskPrefix).append(name).toString();
		} else if ("NFS Share".equals(type)) {
			return new StringBuffer().append(nfsPrefix).append(name).toString();
		}
		// Unknown and null types land in the last group; a null name appends the text null, as
		// StringBuffer does.
		return new StringBuffer().append(otherPrefix).append(name).toString();
	}

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}
}
