/*
 * Tree node for browsing a Hyper-V restore set, built on ExplorerNode. Each constructor passes its
 * arguments up, records restoreMode and then lets applyRestoreFile pick the icon and label from
 * the entry's extension type. loadChildren sends VM resource entries to loadClusterResources,
 * which builds a two-level subtree of cluster resources. Network Name and Virtual Machine
 * resources get no further loading, and every other type goes to the inherited loader. Each child
 * is made by createRestoreChild, so it shares this node's restore set and restore mode.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.BackupFileClusterResource;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.backup.RestoreSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.Icon;

public class HyperVRestoreTreeNode extends ExplorerNode
{
	public HyperVRestoreTreeNode(FileEntry oUserObject_, RestoreSet oRstSetEntry_, String sPath_, boolean restoreMode_)
	{
		super(oUserObject_, oRstSetEntry_, sPath_);
		restoreMode = restoreMode_;
		applyRestoreFile(oUserObject_);
	}

	public HyperVRestoreTreeNode(FileEntry oUserObject_, RestoreSet oRstSetEntry_, Icon oIcon_, String sNodeText_, boolean bIsLocal_, boolean bIsLeaf_, boolean bIsSelectable_, boolean bIsSetChildsImmediately_, boolean restoreMode_)
	{
		super(oUserObject_, oRstSetEntry_, oIcon_, sNodeText_, bIsLocal_, bIsLeaf_, bIsSelectable_, bIsSetChildsImmediately_);
		restoreMode = restoreMode_;
		applyRestoreFile(oUserObject_);
	}

	/**
	 * The icon comes from JMSVMTreeRestorer with the set's version ("" without a restore set); a
	 * null result keeps the icon set by the superclass constructor. VM entries are labelled with
	 * their display name, or with getExMailId() when that name is the empty string.
	 */
	private void applyRestoreFile(FileEntry oUserObject_)
	{
		if (oUserObject_ == null)
		{
			return;
		}

		String sExtType = oUserObject_.getExtType();
		if (sExtType != null)
		{
			Icon oTmpIcon = JMSVMTreeRestorer.getNodeIcon(sExtType, restoreSet != null ? restoreSet.getVersion() : "", oUserObject_.getFullPath());
			icon = oTmpIcon != null ? oTmpIcon : icon;

			if ("VM_TYPE".equals(sExtType))
			{
				nodeText = "".equals(oUserObject_.getDisplayName()) ? oUserObject_.getExMailId() : oUserObject_.getDisplayName();
			}
		}
	}

	/**
	 * The parent path is "" when this node's user object is not a FileEntry. In restore mode,
	 * VM, server and cluster children get disabled check boxes; a null child keeps its check box
	 * enabled.
	 */
	protected ExplorerNode createRestoreChild(FileEntry oRstFile_)
	{
		String sParentPath = "";
		if (userObject instanceof FileEntry)
			sParentPath = ((FileEntry) userObject).getFullPath();

		ExplorerNode oChildNode = new HyperVRestoreTreeNode(oRstFile_, restoreSet, sParentPath, restoreMode);

		//-- if in restore mode, flag the VM, server and cluster nodes
		if (restoreMode)
		{
			String sExtType = (oRstFile_ != null) ? oRstFile_.getExtType() : "";
			oChildNode.checkBoxDisabled = ("VM_TYPE".equals(sExtType) || "SERVER_TYPE".equals(sExtType) || "CLUSTER_TYPE".equals(sExtType));
		}

		return oChildNode;
	}

	protected void loadClusterResources()
	{
		String sExtType = userObject instanceof FileEntry ? ((FileEntry) userObject).getExtType() : "";

		if (!"VM_RESOURCE_TYPE".equals(sExtType))
		{
			return;
		}

		Collection oCResources = listChildren((FileEntry) userObject);
		if (oCResources != null && oCResources.size() > 0)
		{
			Iterator oIterator = oCResources.iterator();
			// Resources are keyed by name, so a later resource with a repeated name replaces the
			// earlier one; listed children that are not BackupFileClusterResource are dropped.
			Hashtable tbCR = new Hashtable();
			//build the resource table by name
			while (oIterator.hasNext())
			{
				Object oCR = oIterator.next();
				if (oCR instanceof BackupFileClusterResource)
				{
					BackupFileClusterResource cr = (BackupFileClusterResource) oCR;
					tbCR.put(cr.getName(), new ClusterResourceWrapper(cr));
				}
			}

			Enumeration e = tbCR.elements();
			//mark the dependencies of the 'Virtual Machine' and 'Network Name' resources
			while (e.hasMoreElements())
			{
				ClusterResourceWrapper oCRW = (ClusterResourceWrapper) e.nextElement();
				BackupFileClusterResource cr = oCRW.getResource();
				String sVMResName = cr.getExtType();
				// Only Network Name and Virtual Machine resources own dependents; a dependency
				// name with no matching resource in the table is ignored.
				if (!"Network Name".equals(sVMResName) && !"Virtual Machine".equals(sVMResName))
				{
					continue;
				}

				ArrayList depList = cr.getDependencies();
				for (int i = 0; i < depList.size(); i++)
				{
					ClusterResourceWrapper oCRW2 = (ClusterResourceWrapper) tbCR.get((String) depList.get(i));
					if (oCRW2 != null)
					{
						oCRW2.setDependency(true);
					}
				}
			}

			ArrayList crList = new ArrayList(tbCR.values());
			Object[] oArr = crList.toArray();
			// Sorting uses the wrappers' natural order, so top-level children appear in that order
			// rather than the table's hash order.
			Arrays.sort(oArr);

			for (int i = 0; i < oArr.length; i++)
			{
				ClusterResourceWrapper oCRW = (ClusterResourceWrapper) oArr[i];
				BackupFileClusterResource cr = oCRW.getResource();
				String sExtType1 = cr.getExtType();
				ClusterResourceWrapper tmp = (ClusterResourceWrapper) tbCR.get(cr.getName());
				// A dependency of one of the four listed types is skipped here because it is shown
				// only beneath its owner; dependencies of other types appear at top level as well.
				// Example: VM1 depending on its configuration and an IP Address shows both as its
				// children, and neither is a top-level sibling.
				if (tmp.isDependency() && ("Virtual Machine Configuration".equals(sExtType1) || "IP Address".equals(sExtType1) || "IPv6 Address".equals(sExtType1) || "IPv6 Tunnel Address".equals(sExtType1)))
				{
					continue;
				}
				// Top-level resources are parented to this node's entry, while dependents are
				// parented to their owning resource.
				cr.setParentRestoreFile((FileEntry) userObject);
				ExplorerNode oRestoreTreeNode = createRestoreChild(cr);
				add(oRestoreTreeNode);
				if ("Network Name".equals(sExtType1) || "Virtual Machine".equals(sExtType1))
				{
					ArrayList depList = cr.getDependencies();
					for (int i2 = 0; i2 < depList.size(); i2++)
					{
						ClusterResourceWrapper tmp2 = (ClusterResourceWrapper) tbCR.get((String) depList.get(i2));
						if (tmp2 != null)
						{
							BackupFileClusterResource cr2 = tmp2.getResource();
							cr2.setParentRestoreFile(cr);
							ExplorerNode oRestoreTreeNode2 = createRestoreChild(cr2);
							oRestoreTreeNode.add(oRestoreTreeNode2);
						}
					}
					// The owner's children are already filled in, so it must not load again on
					// expand; loadChildren also returns early for these two types.
					oRestoreTreeNode.loadOnExpand = false;
				}
			}
		}
	}

	protected void loadChildren()
	{
		String sExtType = userObject instanceof FileEntry ? ((FileEntry) userObject).getExtType() : "";

		if ("VM_RESOURCE_TYPE".equals(sExtType))
		{
			loadClusterResources();
			return;
		}

		if ("Network Name".equals(sExtType) || "Virtual Machine".equals(sExtType))
		{
			return;
		}

		super.loadChildren();
	}
}
