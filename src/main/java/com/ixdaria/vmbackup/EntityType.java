package com.ixdaria.vmbackup;

/**
 * The kind of an inventory entity. A saved entity keeps its type as the ordinal, so new types
 * go at the end.
 */
public enum EntityType
{
	DataCenter, ResourcePool, VirtualApp, ClusterComputeRes, Folder, HostSystem, VirtualMachine,
	Datastore, Network, DistributedVirtualSwitch, DistributedVirtualPortGroup, StoragePod,
	VCenterServerSettings, VCenterCustomAttributes, VCenterMessageOfTheDay, VCenterLicensing,
	VCenterRoles, VCenterScheduledTasks, VCenterHostProfiles, VmDrive, File;

	/** The type saved as ordinal; an ordinal out of range throws ArrayIndexOutOfBoundsException. */
	public static EntityType fromOrdinal(int ordinal)
	{
		return values()[ordinal];
	}
}
