package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.vmhost.BackupPathCollector;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.vmhost.FileFilter2;
import com.ixdaria.vmhost.FileListing;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/**
 * Tree node whose user object is a BackupFile. Session-backed operations do nothing when there is
 * no session or the user object is not a BackupFile.
 */
public abstract class AbstractFileNode extends ExplorerNode2
{
	protected boolean deleted = false;
	protected String deletedMessage = "";
	protected BackupPathCollector session = null;

	protected boolean showDeleted = true;


	/**
	 * getPath2()
	 *
	 * @return a <code>String</code>
	 */
	protected String getPath2()
	{
		String path = null;
		// Builds a key by joining full path, backup job, in-backup-job and type with no separator.
		// Returns null when the user object is not a BackupFile.
		if( userObject != null && userObject instanceof BackupFile )
		{
			BackupFile bfObj 	= (BackupFile)userObject;
			path				= bfObj.getFullPath() +
									bfObj.getBackupJob() +
									bfObj.getInBackupJob() +
									bfObj.getType();
		}
		return path;
	} /* End of getPath2() */


	/**
	 * AbstractFileNode
	 *
	 */
	public AbstractFileNode()
	{
	}


	/**
	 * AbstractFileNode
	 *
	 * @param obj
	 */
	public AbstractFileNode( BackupFile obj )
	{
		super( obj );

		// A null object counts as not deleted. Otherwise any entry that is not the latest version
		// is marked deleted.
		deleted = obj == null ? false : !obj.getLatest();

		if( deleted )
			deletedMessage = Messages.INSTANCE.getMessage( "DELETED" );
	} /* End of AbstractFileNode() */


	/**
	 * AbstractFileNode
	 *
	 * @param obj
	 * @param session
	 * @param icon
	 * @param text
	 * @param folder
	 * @param enabled
	 * @param expandable
	 */
	public AbstractFileNode( BackupFile obj, BackupPathCollector session, Icon icon, String text, boolean folder,
							 boolean enabled, boolean expandable )
	{
		// Runs the one-argument constructor first, so deleted and deletedMessage are set before
		// the remaining fields are assigned.
		this( obj );

		this.session	= session;
		this.icon		= icon;
		this.text		= text;
		this.folder		= folder;
		this.enabled	= enabled;
		this.expandable	= expandable;
	} /* End of AbstractFileNode() */


	/**
	 * getBackupItem()
	 *
	 * @return a <code>BackupFile</code>
	 */
	protected BackupFile getBackupItem()
	{
		return userObject != null && userObject instanceof BackupFile ?
			   (BackupFile)userObject : null;
	} /* End of getBackupItem() */


	/**
	 * getDeletedMessage()
	 *
	 * @return a <code>String</code>
	 */
	protected String getDeletedMessage()
	{
		// Null and empty both come back as "", so callers never receive null.
		return deletedMessage == null || "".equals( deletedMessage ) ?
			   "" : deletedMessage;
	} /* End of getDeletedMessage() */


	/**
	 * deleteEntry()
	 *
	 * @throws NodeException
	 */
	protected void deleteEntry() throws NodeException
	{
		BackupFile bfObj = getBackupItem();
		// Does nothing without a session or a BackupFile user object.
		if( session == null || bfObj == null )
			return;

		try
		{
			session.deleteEntry( bfObj );
		}
		catch( Exception e )
		{
			if( e instanceof NodeException )
				throw (NodeException)e;
		}
	} /* End of deleteEntry() */


	/**
	 * isRemote()
	 *
	 * @return a <code>boolean</code>
	 */
	protected boolean isRemote()
	{
		BackupFile bfObj = getBackupItem();
		// False when there is no session or no BackupFile to ask about.
		return session == null || bfObj == null ?
			   false : session.isRemote( bfObj );
	} /* End of isRemote() */


	/**
	 * isLibrary()
	 *
	 * @return a <code>boolean</code>
	 */
	protected boolean isLibrary()
	{
		BackupFile bfObj = getBackupItem();
		return session == null || bfObj == null ?
			   false : session.isLibrary( bfObj );
	} /* End of isLibrary() */


	/**
	 * copyEntry()
	 *
	 */
	protected void copyEntry()
	{
		BackupFile bfObj = getBackupItem();
		if( session == null || bfObj == null )
			return;

		try
		{
			session.copyEntry( bfObj );
		}
		catch( Exception e )
		{
		}
	} /* End of copyEntry() */


	/**
	 * restoreEntry()
	 *
	 */
	protected void restoreEntry()
	{
		BackupFile bfObj = getBackupItem();
		if( session == null || bfObj == null )
			return;

		try
		{
			session.restoreEntry( bfObj );
		}
		catch( Exception e )
		{
		}
	} /* End of restoreEntry() */


	/**
	 * collectNodes()
	 *
	 * @param nodes
	 * @param page
	 * @param records
	 * @return an <code>int</code>
	 */
	public int collectNodes( Collection nodes, int page, int records )
	{
		return collectNodes( nodes, page, records, null );
	} /* End of collectNodes() */


	/**
	 * collectNodes()
	 *
	 * @param nodes
	 * @param page
	 * @param records
	 * @param filter
	 * @return an <code>int</code>
	 */
	public int collectNodes( Collection nodes, int page, int records, FileFilter2 filter )
	{
		// Page and records must be positive or exactly -1. A zero or anything below -1 adds
		// nothing and returns 0.
		if( nodes == null ||
			page == 0 || page < -1 ||
			records == 0 || records < -1 )
		{
			return 0;
		}

		ArrayList flList = new ArrayList();
		int count = 0;
		if( remote )
		{
			// Remote mode fetches the whole listing (page 0, records -1) and pages it locally
			// below.
			count = queryChildren( session, flList, "", 0, -1, filter, "" );

			int index = 0;
			int removed = 0;
			int sn = getChildCount();
			// Start position of the requested page. For example, page 3 with 20 records gives
			// offset 40.
			int offset = page == -1 || records == -1 ? 0 : ( page - 1 ) * records;

			// Children already in the tree fill the page first, up to records entries.
			while( offset + index < sn && ( records == -1 || removed < records ) )
			{
				nodes.add( getChildAt( offset + index ) );
				index++;
				removed++;
			}

			// Skips the existing children when indexing into the fetched list. For example, offset
			// 40 with 25 children starts at entry 15; an offset within the children starts at 0.
			offset = offset > sn ? ( offset - sn ) : 0;
			boolean fs = false;
			index = 0;
			while( index < flList.size() && ( records == -1 || removed < records ) )
			{
				BackupFile bfObj = (BackupFile)flList.get( index );

				// Directories are removed rather than stepped over, so index stays put and offset
				// counts only non-directory entries.
				if( bfObj.isDir() )
				{
					flList.remove( index );
					continue;
				}

				if( index >= offset )
				{
					nodes.add( createChild( bfObj, fs ) );
					removed++;
				}
				index++;
			}
		}
		else
		{
			if( !( userObject instanceof BackupFile ) )
				return 0;

			BackupFile bfParent = (BackupFile)userObject;
			// Here the listing call does the paging itself.
			count = queryChildren( session, flList, bfParent, page, records, filter );

			for( int index = 0; index < flList.size(); index++ )
			{
				BackupFile bfObj = (BackupFile)flList.get( index );
				// Each fetched entry is linked to this node's BackupFile before its child node is
				// built.
				bfObj.setBfParent( bfParent );
				nodes.add( createChild( bfObj, false ) );
			}
		}

		// This is the count reported by the listing, not the number of nodes added to the
		// collection.
		return count;
	} /* End of collectNodes() */


	/**
	 * isDeleted()
	 *
	 * @return a <code>boolean</code>
	 */
	public boolean isDeleted()
	{
		return deleted;
	} /* End of isDeleted() */


	/**
	 * isVisibleNode()
	 *
	 * @return a <code>boolean</code>
	 */
	public boolean isVisibleNode()
	{
		// A hidden node is never visible. Otherwise it is visible only when it is not restricted.
		if( !visible )
			return false;

		return !isRestricted();
	} /* End of isVisibleNode() */


	/**
	 * isRestricted()
	 *
	 * @return a <code>boolean</code>
	 */
	public boolean isRestricted()
	{
		BackupFile bfObj = getBackupItem();
		// Without a session or a BackupFile, nothing is treated as restricted.
		return session == null || bfObj == null ?
			   false : !session.isAccessible( bfObj );
	} /* End of isRestricted() */


	/**
	 * relativePath()
	 *
	 * @param k1
	 * @param k2
	 * @return a <code>String</code>
	 */
	public static String relativePath( String k1, String k2 )
	{
		// Returns k1 relative to k2. For example, "C:\data\a.txt" under "C:\data" gives "a.txt". A
		// null or empty k1, or k1 equal to k2, gives "". A k1 not starting with k2 is returned
		// unchanged. The prefix test is textual, so "C:\database" under "C:\data" gives "base".
		if( k1 == null || "".equals( k1 ) )
			return "";

		if( k1.equals( k2 ) )
			return "";

		String str = "";
		if( k2 != null && !"".equals( k2 ) )
		{
			if( !k1.startsWith( k2 ) )
				return k1;

			str = k1.substring( k2.length() );
		}

		// Strips only one leading separator. A remainder that is just a separator gives "".
		if( str.startsWith( "\\" ) || str.startsWith( "/" ) )
		{
			if( str.length() <= 1 )
				return "";

			str = str.substring( 1 );
		}

		return str;
	} /* End of relativePath() */


	/**
	 * listDirectory()
	 *
	 * @param session
	 * @param fullPath
	 * @param fullBackupJob
	 * @return a <code>Collection</code>
	 */
	public static Collection listDirectory( BackupPathCollector session, String fullPath, String fullBackupJob )
	{
		// Returns null for a null session or path, and when the listing throws.
		if( session == null || fullPath == null )
		{
			return null;
		}

		try
		{
			// A session with an empty backup job lists with the caller's backup job and "ALL".
			// Otherwise it uses the session's own job and "".
			boolean isFsObj = session.getBackupJob().equals( "" );
			String sessionId = session.getBackupSetId();

			return FileListing.listFiles( AppContext.getInstance(),
								   fullPath,
								   sessionId,
								   isFsObj ? fullBackupJob : session.getBackupJob(),
								   "DIR",
								   isFsObj ? "ALL" : "" );
		}
		catch( Throwable t )
		{
			t.printStackTrace();
		}

		return null;
	} /* End of listDirectory() */


	/**
	 * listDirectory()
	 *
	 * @param session
	 * @param bfObj
	 * @return a <code>Collection</code>
	 */
	public static Collection listDirectory( BackupPathCollector session, BackupFile bfObj )
	{
		// Null for a null entry or a non-directory. The listing uses the given session.
		return bfObj == null || !bfObj.isDir() ?
			   null :
			   listDirectory( session, bfObj.getFullPath(), bfObj.getFullBackupJob() );
	} /* End of listDirectory() */


	/**
	 * listDirectory()
	 *
	 * @param bfObj
	 * @return a <code>Collection</code>
	 */
	public Collection listDirectory( BackupFile bfObj )
	{
		// Same as the static form, but lists through this node's session.
		return bfObj == null || !bfObj.isDir() ?
			   null :
			   listDirectory( session, bfObj.getFullPath(), bfObj.getFullBackupJob() );
	} /* End of listDirectory() */


	/**
	 * queryChildren()
	 *
	 * @param session
	 * @param outList
	 * @param fullPath
	 * @param page
	 * @param records
	 * @param filter
	 * @param fullBackupJob
	 * @return an <code>int</code>
	 */
	protected int queryChildren( BackupPathCollector session,
								 List outList,
								 String fullPath,
								 int page,
								 int records,
								 FileFilter2 filter,
								 String fullBackupJob )
	{
		// Returns 0 for null inputs or when the listing throws.
		if( session == null || outList == null || fullPath == null )
			return 0;

		try
		{
			// Backup job selection follows the same rule as listDirectory.
			boolean isFsObj = session.getBackupJob().equals( "" );
			String sessionId = session.getBackupSetId();
			return FileListing.listFilesPaged( AppContext.getInstance(),
								  outList,
								  fullPath,
								  sessionId,
								  isFsObj ? fullBackupJob : session.getBackupJob(),
								  page,
								  records,
								  "ALL",
								  filter,
								  isFsObj ? "ALL" : "" );
		}
		catch( Throwable t )
		{
		}

		return 0;
	} /* End of queryChildren() */


	/**
	 * queryChildren()
	 *
	 * @param session
	 * @param outList
	 * @param bfObj
	 * @param filter
	 * @return an <code>int</code>
	 */
	protected int queryChildren( BackupPathCollector session, List outList, BackupFile bfObj, int page, int records, FileFilter2 filter )
	{
		// Non-directories have no children. File-system objects are listed only when the profile
		// has a browsable backup set for the session's id.
		if( session == null || bfObj == null || !bfObj.isDir() )
			return 0;

		if( bfObj.isFileSystemObject() )
		{
			BackupSet jbSet = AppContext.getInstance().getProfile().getBackupSet( session.getBackupSetId() );
			return jbSet == null || !jbSet.isBrowsable() ?
				   0 : queryChildren( session, outList, bfObj.getFullPath(), page, records, filter, bfObj.getFullBackupJob() );
		}

		return queryChildren( session, outList, bfObj.getFullPath(), page, records, filter, bfObj.getFullBackupJob() );
	} /* End of queryChildren() */


	/**
	 * setShowDeleted()
	 *
	 * @param showDeleted a <code>boolean</code>
	 */
	public void setShowDeleted( boolean showDeleted )
	{
		// Applies recursively to children already loaded. Children that are not AbstractFileNode
		// are skipped.
		this.showDeleted = showDeleted;
		for( int index = 0, sn = getChildCount(); index < sn; index++ )
		{
			TreeNode node = getChildAt( index );

			if( node instanceof AbstractFileNode )
			{
				( (AbstractFileNode)node ).setShowDeleted( showDeleted );
			}
		}
	} /* End of setShowDeleted() */
} /* End of AbstractFileNode */
