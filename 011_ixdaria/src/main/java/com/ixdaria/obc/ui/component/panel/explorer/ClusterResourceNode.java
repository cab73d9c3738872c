/*
 * Builds tree nodes for clustered virtual-machine backup entries and sets each node's icon and
 * label from the entry's extended type. When a node holds a resource container, its directory
 * listing becomes a two-level tree: network names and virtual machines at the top, with the
 * resources they depend on nested under them. Configuration and address resources that such a
 * parent depends on are kept off the top level. Every child is built by createFileNode, which
 * passes showDeleted on so the whole subtree shares one setting.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.BackupFileClusterResource;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.vmhost.BackupPathCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class ClusterResourceNode extends FileObjectNode
{
	/**
	 * ClusterResourceNode
	 *
	 * @param obj
	 * @param session
	 * @param text
	 * @param showDeleted
	 */
	public ClusterResourceNode( BackupFile obj, BackupPathCollector session, String text, boolean showDeleted )
	{
		super( obj, session, text );
		// Assigned before applyExtType and before any child is made, because createFileNode copies
		// this flag into each child it creates.
		this.showDeleted = showDeleted;
		applyExtType( obj );
	} /* End of ClusterResourceNode() */


	/**
	 * ClusterResourceNode
	 *
	 * @param obj
	 * @param session
	 * @param icon
	 * @param text
	 * @param folder
	 * @param enabled
	 * @param expandable
	 * @param visible
	 * @param showDeleted
	 */
	public ClusterResourceNode( BackupFile obj, BackupPathCollector session, Icon icon, String text, boolean folder,
								boolean enabled, boolean expandable, boolean visible, boolean showDeleted )
	{
		super( obj, session, icon, text, folder, enabled, expandable, visible );
		this.showDeleted = showDeleted;
		applyExtType( obj );
	} /* End of ClusterResourceNode() */


	/**
	 * applyExtType()
	 *
	 * @param bfObj
	 */
	private void applyExtType( BackupFile bfObj )
	{
		if( bfObj == null )
			return;

		String extType = bfObj.getExtType();
		if( extType != null )
		{
			Icon tmpIcon = JMSVMTreeRestorer.getIcon( extType,
															session != null ? session.getTypeName() : "",
															bfObj.getFullPath() );

			// If the lookup returns null, the icon already set by the superclass constructor
			// stays.
			icon = tmpIcon != null ? tmpIcon : icon;

			if( "VM_TYPE".equals( extType ) )
			{
				// For a VM_TYPE entry the label becomes the value of getExMailId instead of the
				// text passed to the constructor.
				text = bfObj.getExMailId();
			}
		}
	} /* End of applyExtType() */


	/**
	 * createFileNode()
	 *
	 * @param bfObj
	 * @return a <code>FileObjectNode</code>
	 */
	protected FileObjectNode createFileNode( BackupFile bfObj )
	{
		String path = "";
		if( userObject instanceof BackupFile )
			path = ( (BackupFile)userObject ).getFullPath();

		// The child's label is this node's full path, or empty when this node holds no BackupFile.
		ClusterResourceNode voo = new ClusterResourceNode( bfObj, session, path, showDeleted );

		if( showDeleted )
		{
			String extType = bfObj != null ? bfObj.getExtType() : "";
			// With deleted entries shown, only VM, server and cluster children stay enabled. For
			// example, a child whose extType is "CLUSTER_TYPE" is enabled, while one with a null
			// extType is not. When showDeleted is false, the child keeps the enabled state its
			// constructor gave it.
			voo.enabled = ( "VM_TYPE".equals( extType ) ||
							"SERVER_TYPE".equals( extType ) ||
							"CLUSTER_TYPE".equals( extType ) );
		}

		return voo;
	} /* End of createFileNode() */


	/**
	 * loadClusterResources()
	 *
	 */
	protected void loadClusterResources()
	{
		String parentExtType = userObject instanceof BackupFile ? ( (BackupFile)userObject ).getExtType() : "";
		if( !"VM_RESOURCE_TYPE".equals( parentExtType ) )
			return;

		Collection flc = listDirectory( (BackupFile)userObject );
		if( flc == null || flc.size() <= 0 )
			return;

		Iterator flIt = flc.iterator();
		// Keyed by resource name, so a later resource with the same name replaces an earlier one.
		Hashtable clRtTbl = new Hashtable();
		while( flIt.hasNext() )
		{
			Object obj = flIt.next();
			if( !( obj instanceof BackupFileClusterResource ) )
				continue;

			BackupFileClusterResource clRtObj = (BackupFileClusterResource)obj;
			clRtTbl.put( clRtObj.getName(), new ClusterResourceHolder( clRtObj ) );
		}

		// Mark the resources that network names and virtual machines depend on
		Enumeration clRsHldEn = clRtTbl.elements();
		while( clRsHldEn.hasMoreElements() )
		{
			ClusterResourceHolder holder = (ClusterResourceHolder)clRsHldEn.nextElement();
			BackupFileClusterResource clRtObj = holder.getResource();
			String voType = clRtObj.getExtType();
			if( !"Network Name".equals( voType ) &&
				!"Virtual Machine".equals( voType ) )
			{
				continue;
			}

			ArrayList depList = clRtObj.getDependencies();
			// Both counters advance together, so each dependency name is visited once; a name with
			// no matching resource in the listing is skipped.
			for( int sn = 0, depHidIdx = 0; sn < depList.size(); depHidIdx++, sn++ )
			{
				String dpRsName = (String)depList.get( depHidIdx );
				ClusterResourceHolder dpClRtObj = (ClusterResourceHolder)clRtTbl.get( dpRsName );

				if( dpClRtObj != null )
				{
					dpClRtObj.setDependent( true );
				}
			}
		}

		List clRsList = new ArrayList( clRtTbl.values() );
		Object[] objs = clRsList.toArray();
		// Arrays.sort on an Object array uses natural ordering, so the holders must be Comparable;
		// this ordering sets the display order of the top-level nodes.
		Arrays.sort( objs );

		for( int index = 0; index < objs.length; index++ )
		{
			BackupFileClusterResource clRtObj = ( (ClusterResourceHolder)objs[index] ).getResource();
			String voType = clRtObj.getExtType();
			// A dependent resource of one of these four types appears only under its parent. A
			// dependent of any other type is added both here and again under its parent.
			if( ( (ClusterResourceHolder)clRtTbl.get( clRtObj.getName() ) ).isDependent() &&
				( "Virtual Machine Configuration".equals( voType ) ||
				  "IP Address".equals( voType ) ||
				  "IPv6 Address".equals( voType ) ||
				  "IPv6 Tunnel Address".equals( voType ) ) )
			{
				continue;
			}

			clRtObj.setBfParent( (BackupFile)userObject );
			FileObjectNode voo = createFileNode( clRtObj );
			add( voo );

			if( !"Network Name".equals( voType ) &&
				!"Virtual Machine".equals( voType ) )
			{
				continue;
			}

			ArrayList depList = clRtObj.getDependencies();
			for( int sn = 0, depIdx = 0; sn < depList.size(); depIdx++, sn++ )
			{
				String dpRsName = (String)depList.get( depIdx );
				ClusterResourceHolder holder = (ClusterResourceHolder)clRtTbl.get( dpRsName );
				if( holder != null )
				{
					BackupFileClusterResource dpClRtObj = holder.getResource();
					dpClRtObj.setBfParent( clRtObj );
					FileObjectNode dpvoo = createFileNode( dpClRtObj );
					voo.add( dpvoo );
				}
			}

			// Its dependency children were attached just above, so the node is not offered for
			// expansion.
			voo.expandable = false;
		}
	} /* End of loadClusterResources() */


	/**
	 * loadChildren()
	 *
	 */
	protected void loadChildren()
	{
		String parentExtType = userObject instanceof BackupFile ? ( (BackupFile)userObject ).getExtType() : "";

		if( "VM_RESOURCE_TYPE".equals( parentExtType ) )
		{
			// Network Name and Virtual Machine nodes fall through both branches and load nothing,
			// because their children were attached when the container was loaded.
			loadClusterResources();
		}
		else if( !"Network Name".equals( parentExtType ) &&
				 !"Virtual Machine".equals( parentExtType ) )
		{
			super.loadChildren();
		}
	} /* End of loadChildren() */
} /* End of ClusterResourceNode */
