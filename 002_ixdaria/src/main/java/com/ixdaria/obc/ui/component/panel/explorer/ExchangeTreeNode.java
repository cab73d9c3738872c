/*
 * Builds a lazily filled tree of backup sources on the server. Each node wraps a File path;
 * expanding it lists child entries from the explorer's backup manager and adds synthetic nodes for
 * filtered paths beneath it. The kind of node (server, endpoint annotation, storage group or
 * database) decides its icon, default selection and leaf flag, and every kind except databases
 * starts selected. Filtered names are narrowed at construction to those related to the node's
 * path, then passed to each child made by addNode or addServerNode, which narrows them again.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.encryptedio.BackupSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.Icon;

public class ExchangeTreeNode extends ExplorerNode2
{
	/**
	 * Paths that must appear under this node even when the backup manager does not list them; null
	 * means there are none.
	 */
	ArrayList filteredNames = null;

	private final JMSExchangeTreeExplorer exUtils;

	public ExchangeTreeNode( JMSExchangeTreeExplorer exUtils )
	{
		this.exUtils = exUtils;
	}

	public ExchangeTreeNode( JMSExchangeTreeExplorer exUtils, Object userObject )
	{
		super( userObject );
		this.exUtils = exUtils;
	}

	public ExchangeTreeNode( JMSExchangeTreeExplorer exUtils, File file, BackupSet operations, boolean checked, boolean isLeaf )
	{
		super( file, operations, checked, isLeaf );
		this.exUtils = exUtils;
	}

	public ExchangeTreeNode( JMSExchangeTreeExplorer exUtils, Object object, BackupSet operations, Icon icon, String displayName, boolean checked,
			boolean isLeaf, boolean leafEnabled, boolean justAdded, ArrayList filteredNames )
	{
		super( object, operations, icon, displayName, checked, isLeaf, leafEnabled, justAdded );
		this.exUtils = exUtils;

		this.filteredNames = filterByPath( filteredNames );

	}

	// keep only the string entries related to this node's path
	protected ArrayList filterByPath( ArrayList inputArrayList )
	{
		// A null list stays null, and a node whose object is not a File keeps the very same list,
		// non-String entries included.
		if ( inputArrayList == null ) return null;

		if ( !( userObject instanceof File ) ) return inputArrayList;

		ArrayList outputArrayList = new ArrayList();

		String inplacePath = ( (File) userObject ).getPath();

		for ( int i = 0; i < inputArrayList.size(); i++ )
		{
			Object nextObj = inputArrayList.get( i );

			if ( nextObj instanceof String )
			{
				String np = (String) nextObj;

				// For File nodes, only String entries that isPathRelated accepts against this
				// node's path are kept, in their original order.
				if ( JTreeExplorer.isPathRelated( inplacePath, np ) )
				{
					outputArrayList.add( np );
				}
			}
		}

		return outputArrayList;
	}

	public boolean expandChildren()
	{
		// Avoid repeated population of children.
		if ( childrenAdded || userObject == null || !( userObject instanceof File ) )
			return false;

		// Clearing first stops populate from adding a second copy of children that were already
		// there.
		removeAllChildren();
		populate();

		// Every child must be an ExchangeTreeNode for this cast, and addNode and addServerNode
		// create only those. Folders are expanded recursively, so one call builds the whole
		// subtree.
		for ( Enumeration e = children(); e.hasMoreElements(); )
		{
			ExchangeTreeNode n = (ExchangeTreeNode) e.nextElement();
			if ( n.isFolder() )
			{
				n.expandChildren();
			}
		}
		// This flag is set only after the subtree is built, so an exception part-way through
		// leaves the node able to expand again.
		childrenAdded = true;
		return true;
	}

	protected void populate()
	{
		// Requires a File user object; expandChildren checks for one before calling this.
		String inplacePath = ( (File) userObject ).getPath();

		// Removes the first occurrence of the mount name literal and then a leading separator,
		// giving the path the backup manager expects. For example, with "/" as separator, the
		// mount name followed by "/Srv1" becomes "Srv1".
		String relativePath = StringUtil.replace( inplacePath, "Microsoft Exchange Server", "", 1 );

		if ( relativePath.startsWith( File.separator ) )
		{
			relativePath = relativePath.substring( 1 );
		}

		ArrayList filenamesAdded = new ArrayList();

		// Synthetic DirectoryAwareFile nodes skip the backup manager, so their children come only
		// from filteredNames.
		if ( !( userObject instanceof DirectoryAwareFile ) )
		{
			Collection nodes = exUtils.backupManager.list( relativePath );

			if ( nodes != null )
			{
				for ( @SuppressWarnings( "unchecked" )
				Iterator i = nodes.iterator(); i.hasNext(); )
				{
					MSExchangeBackupManager.Node nextNode = (MSExchangeBackupManager.Node) i.next();
					addNode( nextNode );
					String newPath = new StringBuffer ().append ( inplacePath ).append ( File.separator ).append ( nextNode.getName() ).toString ();
					// Recorded so that a filtered path naming the same child is not added a second
					// time.
					filenamesAdded.add( newPath );
				}
			}
		}

		if ( filteredNames != null )
		{
			for ( int i = 0; i < filteredNames.size(); i++ )
			{
				Object object = filteredNames.get( i );

				// truncate the filtered path to the child directly under this node

				if ( !( object instanceof String ) ) continue;

				String path_found = (String) object;

				// The search starts past inplacePath and the separator that follows it. With "/"
				// as separator, inplacePath "A/B" (length 3) and the entry "A/B/C/D", the next
				// separator is found at index 5 and the entry becomes "A/B/C". An entry with no
				// further separator is kept whole.
				int idx = path_found.indexOf( File.separator, inplacePath.length() + 1 );

				if ( idx >= 0 )
				{
					path_found = path_found.substring( 0, idx );
				}

				// Several filtered paths may share the same child, so
				// skip a child that was already added.

				if ( filenamesAdded.contains( path_found ) )
				{
					// do not insert this node here, since it is already added
					continue;
				}

				addServerNode( path_found );

				filenamesAdded.add( path_found );

			}
		}

	}

	protected void addServerNode( String path_found )
	{
		// The node kind follows the number of path segments: up to 2 is a server folder, 3 an
		// endpoint annotation, 4 a storage group, and more a database. Only databases start
		// unselected.
		String[] nodes = StringUtil.split( path_found, File.separator );

		boolean selected = false; // selected for all levels above the database level
		boolean isLeaf = false; // false only for the server level
		Icon icon = null;

		if ( nodes.length <= 2 )
		{
			icon = exUtils.ServerIcon;
			selected = true;
			isLeaf = false;
		}

		else if ( nodes.length == 3 )
		{
			icon = exUtils.EndPointAnnotationIcon;
			selected = true;
			isLeaf = true;
		}

		else if ( nodes.length == 4 )
		{
			icon = exUtils.StorageGroupIcon;
			selected = true;
			isLeaf = true;
		}

		else
		{
			icon = exUtils.DatabaseIcon;
			selected = false;
			isLeaf = true;
		}

		// DirectoryAwareFile marks the node as synthetic, which makes populate skip the backup
		// manager for it.
		DirectoryAwareFile file = new DirectoryAwareFile( path_found, selected );

		// The child gets this node's provider, its leaf-enabled flag and the full filteredNames,
		// which the child's constructor narrows to its own path.
		ExchangeTreeNode newNode = new ExchangeTreeNode( exUtils, file, provider, icon, FileOps.getFileName( path_found ), selected, isLeaf, getLeafEnabled(), false, filteredNames );

		add( newNode );
	}

	protected void addNode( MSExchangeBackupManager.Node n )
	{
		// A null node, or any type other than the four known kinds, adds nothing.
		if ( n == null ) return;

		String name = n.getName();
		String type = n.getType();

		boolean selected = false;
		boolean isLeaf = false;

		Icon icon = null;

		if ( "SERVER_TYPE".equals( type ) )
		{
			icon = exUtils.ServerIcon;

			// We will select all servers under Microsoft Exchange Server mount
			selected = true;
			isLeaf = false;
		}
		else if ( "END_POINT_ANNOTATION_TYPE".equals( type ) )
		{
			icon = exUtils.EndPointAnnotationIcon;

			// We will select all Endpoint Annotation
			selected = true;
			isLeaf = true;
		}
		else if ( "STORAGE_GROUP_TYPE".equals( type ) )
		{
			icon = exUtils.StorageGroupIcon;

			// We will select all storage groups
			selected = true;
			isLeaf = true;
		}
		else if ( "DATABASE_TYPE".equals( type ) )
		{
			icon = exUtils.DatabaseIcon;

			// We will NOT select all Databases by default.
			selected = false;
			isLeaf = true;
		}
		else
		{
			return;
		}

		// The child's path is its name appended to this node's File.
		File file = new File( (File) userObject, name );

		ExchangeTreeNode newNode = new ExchangeTreeNode( exUtils, file, provider, icon,
				name, selected, isLeaf, getLeafEnabled(), false, filteredNames );
		add( newNode );

	}

	/**
	 * factory for constructing new nodes for add
	 */
	protected ExplorerNode2 createChild( Object childUserObject, boolean checked )
	{
		// File objects become path nodes carrying the given check flag; any other object gets a
		// node holding only that user object. Filtered names are not passed on from here.
		if ( childUserObject instanceof File )
		{
			return new ExchangeTreeNode( exUtils, (File) childUserObject, provider, checked, getLeafEnabled() );
		}
		else
		{
			return new ExchangeTreeNode( exUtils, childUserObject );
		}

	}

}
