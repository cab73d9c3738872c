package com.ixdaria.vmbackup;

/**
 * The state of a virtual machine as its host reports it (None ... Unknown), and the mode of one
 * of its disks (NormalDisc, RawDisc, IndependentDisc).
 */
public enum DiskType
{
	None, PowerOn, PowerOff, Suspended, Connected, Disconnected, Orphaned, InAccessible, InValid, Unknown,
	NormalDisc, RawDisc, IndependentDisc
}
