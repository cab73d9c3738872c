package com.ixdaria.backup;

/**
 * The state of a virtual machine as its host reports it (Connected ... Unknown), and the mode of
 * one of its disks (NormalDisc, RawDisc, IndependentDisc).
 */
public enum DiskType
{
	Connected, Disconnected, Orphaned, InAccessible, InValid, Unknown,
	NormalDisc, RawDisc, IndependentDisc
}
