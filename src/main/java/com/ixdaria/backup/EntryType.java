package com.ixdaria.backup;

/**
 * The kind of an entry of a virtual machine backup source.
 */
public enum EntryType
{
	Folder, VmDrive, VirtualMachineVddk
}
