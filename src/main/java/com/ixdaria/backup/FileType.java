package com.ixdaria.backup;

/**
 * The kind of a virtual machine file: a plain file of the machine, a disk read through VDDK or
 * the delta of such a disk.
 */
public enum FileType
{
	FileVm, FileVmVddkDisk, FileVmVddkDelta
}
