/*
 * Orders tree nodes for display. A node with no info sorts first, non-disk nodes come before VM
 * disk nodes, and nodes of the same kind sort by path string. Anything other than two trees, or
 * any exception, compares as equal.
 */
package com.ixdaria.backup;

import java.util.Comparator;

class BackupNodeComparator implements Comparator
{
	private final BackupNodeTree tree;

	BackupNodeComparator(BackupNodeTree tree)
	{
		this.tree = tree;
	}

	public int compare(Object a, Object b)
	{
		try
		{
			if ((a instanceof BackupNodeTree) && (b instanceof BackupNodeTree))
			{
				if (BackupNodeTree.nodeOf((BackupNodeTree) a) == null) return (BackupNodeTree.nodeOf((BackupNodeTree) b) == null) ? 0 : -1;
				if (BackupNodeTree.nodeOf((BackupNodeTree) b) == null) return 1;
				boolean f1 = BackupNodeTree.nodeOf((BackupNodeTree) a).isVmDisk();
				boolean f2 = BackupNodeTree.nodeOf((BackupNodeTree) b).isVmDisk();

				// A disk goes after a non-disk, so the result is 1 when only a is a disk.
				if ((f1) && (!f2)) return 1;
				if ((!f1) && (f2)) return -1;

				return BackupNodeTree.nodeOf((BackupNodeTree) a).getPath().compareTo(BackupNodeTree.nodeOf((BackupNodeTree) b).getPath());
			}
		}
		catch (Exception e)
		{
			return 0;
		}
		return 0;
	}
}
