package com.ixdaria.backup;

/**
 * The kinds of objects of a VMware inventory tree and of the virtual machine files shown under
 * them. A node's type is stored as the constant's name.
 */
public enum ObjectType
{
	RootServer, RootFolder, GeneralFolder, DataCenter, HostFolder, Cluster, Host, RootResourcePool,
	ResourcePool, VApp, VmFolder, GeneralVmFolder, VmHiddenFolder, Vm, VddkVm, VmTemplate,
	VmHardDisk, VddkVmHardDisk, VmFloppyDrive, VddkFile, DatastoreFolder, DatastoreCluster,
	Datastore, NetworkFolder, SwitchNetwork, DistributedSwitch, DistributedPortGroup,
	UplinkPortGroup, SettingsFolder, VCenterServerSettings, VCenterLicensing, VCenterRoles,
	VCenterScheduledTasks, VCenterCustomAttributes, VCenterHostProfiles, VCenterMessageOfTheDay, File
}
