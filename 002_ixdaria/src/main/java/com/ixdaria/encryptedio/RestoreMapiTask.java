package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.backup.PostRestoreMailTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Restores mail items through a MAPI backup manager. The target folder path is resolved once, in
 * the constructor, and reused by every later step.
 */
public class RestoreMapiTask extends FileRestoreTask2
{

	private MAPIExMessageBackupManager backupManager;
	private String folderPath;

	public RestoreMapiTask( RestoreContext restorer, BackupEntry backupEntry, File target, String jobName, EventHandler eventHandler )
	{
		super( restorer, backupEntry, target, jobName );
		backupManager = MapiBackupManagerFactory.createManager( eventHandler );
		// Resolved once here. It is "" when a restore root is set but no included file covers this
		// entry's path.
		folderPath = resolveTargetFolder();
	}

	protected void preRestore()
	{
		super.preRestore();
	}

	@Override
	protected void createDir( FileEntry file )
	{
		try
		{
			// Store, server and user nodes create nothing. Every other node type creates
			// folderPath, whatever FileEntry is passed in.
			if ( backupEntry.getNodeType().equals( "PRIVATE_STORE_TYPE" ) || backupEntry.getNodeType().equals( "PUBLIC_STORE_TYPE" ) || backupEntry.getNodeType().equals( "SERVER_TYPE" ) ||
							backupEntry.getNodeType().equals( "USER_TYPE" ) )
			{
				// nothing to create for store, server and user nodes
			}
			else
			{
				String fullPath = folderPath;
				backupManager.mkdirs( fullPath, backupEntry.getNodeType() );
			}
		}
		catch( Throwable th )
		{
			// The cause is wrapped in an IOException and rethrown unchecked, because the override
			// cannot declare it.
			IOException ie = new IOException( "[RestoreMapi.mkdir] Unexpected error" );
			ie.initCause( th );
			throw sneakyThrow( ie );
		}
	}
	private boolean isFileExist()
	{
		try
		{
			// The parent is folderPath cut at its last File.separator, so "A\B\C" gives "A\B" when
			// the separator is "\". A path without that separator makes substring throw
			// StringIndexOutOfBoundsException.
			String parentFullPath = folderPath.substring( 0, folderPath.lastIndexOf( File.separator ) );
			return backupManager.isMessageExist( parentFullPath, backupEntry.getEntryName() );
		}
		catch( MSExMessageExpt ex )
		{
			IOException ex2 = new IOException( "[RestoreMAPI.isFileExist] Unexpected MSExMessageExpt" );
			ex2.initCause( ex );
			throw sneakyThrow( ex2 );
		}
	}

	@Override
	protected boolean dirExists( FileEntry file )
	{
		try
		{
			return backupManager.isFolderExist( folderPath );
		}
		catch( MSExMessageExpt ex )
		{
			IOException ex2 = new IOException( "[RestoreMAPI.isFolderExist] Unexpected MSExMessageExpt" );
			ex2.initCause( ex );
			throw sneakyThrow( ex2 );
		}
	}

	public String getJobNameRaw()
	{
		return getTargetPath();
	}

	protected String getTargetPath()
	{
		return resolveDisplayPath( folderPath );
	}

	private String resolveDisplayPath( String fullPath )
	{
		String displayPath = "";
		// An empty display path on the entry means the path is built from MAPINodes. The
		// single-argument form is used only for "T".
		if ( "".equals( backupEntry.getDisplayPath() ) )
		{
			//show from mapinodes
			if ( "T".equals( fullPath ) )
			{
				displayPath = MAPINodes.getDisplayPath( fullPath );
			}
			else
			{
				displayPath = MAPINodes.getDisplayPath( fullPath, backupEntry.getNodeName() );
			}
		}
		else
		{
			displayPath = backupEntry.getDisplayPath();
		}
		return displayPath;
	}

	/**
	 * restore a file.
	 */
	@Override
	protected void restoreFile()
					throws RestoreException,
					InterruptedException
	{
		// An existing message is reported and skipped, never overwritten.
		if ( isFileExist() )
		{
			//skip the existing file
			String msg = manager.messages.getMessage( "MAIL_SAME_MAIL_MSG", getJobNameRaw() );
			manager.ui.onProgress( msg );
			manager.ui.onMessage( msg, "", -1 );
			//already restored
		}
		else
		{
			restoreDelta();
		}
	}

	protected void postRestore()
	{
		try
		{
			// Post-restore work runs as its own task on restorer.logger and shares this task's
			// backup manager and folder path.
			PostRestoreMailTask task = new PostRestoreMailTask( manager, this, backupEntry, jobName, target, backupManager, folderPath );
			manager.logger.submit( task, "[PostRestoreMailTask] " + jobName );
		}
		catch( Throwable th )
		{
			IOException e = new IOException( "[RestoreMail.postRestore] Unexpected error. " + th.getMessage() );
			e.initCause( th );
			throw sneakyThrow( e );
		}
	}

	protected void restoreDir()
			throws RestoreException
	{
		if ( !backupEntry.isDirectory() )
		{
			return;
		}
		ArrayList children = backupEntry.getChildren();
		for ( int i = 0; i < children.size(); i++ )
		{
			// The stop flag is checked before each child, and a stop aborts the remaining children
			// with RestoreException.
			if ( manager.stopRequested )
			{
				throw new RestoreException( manager.messages.getMessage( "USER_INTERRUPTED" ) );
			}
			FileEntry child = ( FileEntry ) children.get( i );

			// An unselected child is skipped; the later children are still handled.
			if ( !manager.backupSet.isSelected( child ) )
			{
				continue;
			}
			// The message appears only when the folder is missing, but createDir runs for every
			// selected child.
			if ( !dirExists( child ) )
			{
				String msg = manager.messages.getMessage( "RESTORE_MGR_CREATE_DIR", getJobNameRaw() );
				manager.ui.onProgress( msg );
				manager.ui.onMessage( msg, "", -1 );
			}
			createDir( child );
		}

	}

	private String resolveTargetFolder()
	{
		String folderFullPathAlt = "";
		// With no restore root, the folder is recreated at its original full path.
		if ( "".equals( manager.restoreRoot ) )
		{
			//no restore root specified, just create it
			folderFullPathAlt = backupEntry.getFullPath();
		}
		else
		{
			//need to find the corresponding fileEntry
			FileEntry overwriteTarget = askOverwrite( backupEntry.getFullPath() );
			if ( overwriteTarget == null )
			{
				return "";
			}
			// The new path is restoreRoot plus the backup display nodes from index i on, where i
			// starts at the number of selected nodes. Example: 2 selected nodes, backup nodes
			// a,b,c,d, root R gives "R\c\d". The selected path needs at least two tokens for the
			// check below.
			String[] selectedNodes = StringUtil.tokenize( overwriteTarget.getFullPath(), "\\" );
			String[] backupNodes = StringUtil.tokenize( resolveDisplayPath( backupEntry.getFullPath() ), "\\" );

			int i = selectedNodes.length; //usually its the total selected nodes, when public->public, or private-->private.
			String createPathAlt = manager.restoreRoot;
			
			if ( selectedNodes[ 1 ].equals( "Public Folder Store" ) )
				i = 1; // public->private
			for ( ; i < backupNodes.length; i++ )
			{
				createPathAlt = createPathAlt + "\\" + backupNodes[ i ];
			}

			folderFullPathAlt = createPathAlt;
		}

		return folderFullPathAlt;
	}

	/**
	 * Returns the included entry with the longest path that is a prefix of fullPath, or null if
	 * none. An exact match always qualifies. A shorter prefix qualifies only when the two root
	 * paths differ or either is null. Among equal lengths, the first one wins.
	 */
	public FileEntry askOverwrite( String fullPath )
	{
		String longestMatchedPath = "";
		FileEntry result = null;
		for ( int i = 0; i < manager.backupSet.getIncludedFiles().size(); i++ )
		{

			FileEntry fe = ( FileEntry ) manager.backupSet.getIncludedFiles().get( i );
			String path2 = fe.getFullPath();
			if ( fullPath.startsWith( path2 ) == false )
			{
				continue;
			}
			if ( fullPath.length() < path2.length() )
			{
				continue;
			}
			if ( longestMatchedPath.length() < path2.length() )
			{
				if ( fullPath.equals( path2 ) )
				{
					longestMatchedPath = path2;
					result = fe;
				}
				else if ( FileOps.getRootPath( fullPath ) == null || FileOps.getRootPath( path2 ) == null
								|| !FileOps.getRootPath( fullPath ).equals( FileOps.getRootPath( path2 ) ) )
				{
					longestMatchedPath = path2;
					result = fe;
				}
			}
		}
		return result;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		throw ( T ) thrown;
	}
}
