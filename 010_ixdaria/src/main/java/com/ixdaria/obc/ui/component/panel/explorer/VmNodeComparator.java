/*
 * Orders VmFileList entries by display name ignoring case, so "alpha" sorts before "Beta".
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.obc.VmFileList;
import com.ixdaria.obc.GuestVmException;

import java.util.Comparator;

/**
 * Sorts VM entries by display name, ignoring case
 */
class VmNodeComparator implements Comparator
{
	private final VmTreeNode vmNode;

	VmNodeComparator(VmTreeNode vmNode)
	{
		this.vmNode = vmNode;
	}

	public int compare(Object obj1, Object obj2)
	{
		try
		{
			// Pairs that are not both VmFileList, or whose name lookup throws GuestVmException,
			// compare as equal (0).
			if( (obj1 instanceof VmFileList) && (obj2 instanceof VmFileList) )
				return ((VmFileList)obj1).getDisplayName().compareToIgnoreCase(((VmFileList)obj2).getDisplayName());
		}
		catch(GuestVmException gve) {}

		return 0;
	}
}
