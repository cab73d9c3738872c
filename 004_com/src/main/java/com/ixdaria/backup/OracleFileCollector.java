/*
 * Builds a backup tree of the Oracle files found under the backup destination's session folder.
 * collectFiles creates a ROOT node holding an Oracle Database Server node, scans the folder, and
 * walks it with collectPath. Each subfolder gets its own child node, and each file goes through
 * collectFile into the node of its folder. Item names are Oracle Database Server plus the path
 * relative to rootPath3. When Oracle is not enabled in the session, only data files owned by
 * SYSTEM are kept; these are found through one database role lookup, which is cached in userRoles.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.SftIndexFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class OracleFileCollector extends LocalFileTree
{
	private static ObcRes		resources	= ObcConfig.getRes();

	private FileScanner scanner = new FileScanner();

	private ObcConfig  session;

	/**
	 * Absolute path of the session folder; every item name is cut from paths below it.
	 */
	private String rootPath3;

	/**
	 * Maps data file paths to their owning user, loaded on first need.
	 */
	private Map userRoles;

	public OracleFileCollector( SftIndexFile job, ObcConfig session, BackupSetEvent event )
	{
		this( job, "", session, event );
	}

	public OracleFileCollector( SftIndexFile job, String srcName, ObcConfig session,
			BackupSetEvent event )
	{
		super( job, srcName, event );

		this.session = session;
	}

	public final OracleFileCollector collectFiles( BackupSet backupSet,
			long stamp ) throws IOException
	{
		cancelled = false;
		event.addListener( logListener );
		try
		{
			// The returned tree is a new ROOT node, not this collector.
			OracleFileCollector root = new OracleFileCollector( this.getStore(),
					"ROOT", session, event );
			// add Oracle
			OracleFileCollector oracleCol = new OracleFileCollector(
					this.getStore(), "Oracle Database Server", session, event );
			root.addDir( oracleCol );
			File oracleFile = new File( backupSet.getBackupDestination(), backupSet.getSessionId() );
			this.rootPath3 = oracleFile.getAbsolutePath();
			scanner.scan( oracleFile, stamp, true );
			collectPath( oracleFile, oracleCol, backupSet, stamp );
			return root;
		}
		catch( Exception e )
		{
			throw e;
		}
		finally
		{
			// The log listener is attached only while collecting.
			event.removeListener( logListener );
		}
	}

	private final void collectPath( File path, BackupNode node, BackupSet backupSet,
			long stamp ) throws IOException
	{
		if( cancelled )
		{
			return;
		}

		String name = path.getAbsolutePath();

		// A missing path is warned to both local and server logs and skipped.
		if( !path.exists() )
		{
			String msg = resources.getMessage( "BS_FILE_DOES_NOT_EXIST", name );
			event.fireLogWarnEvent( msg );
			event.fireLogServerWarnEvent( msg );
			return;
		}

		if( path.isFile() )
		{
			collectFile( path, node, backupSet );
		}
		else
		if( path.isDirectory() )
		{
			if( !path.canRead() )
			{
				String msg = resources.getMessage( "BS_ACCESS_DENIED", path.getAbsolutePath() );
				event.fireLogWarnEvent(msg);
				event.fireLogServerWarnEvent( msg );
				return;
			}
			Collection entries = scanner.getEntries( path, stamp );

			PathEntry entry;
			File subFile;
			for( Iterator i = entries.iterator(); i.hasNext(); )
			{ 
				entry = (PathEntry)i.next();
				subFile = entry.getLinkFile();

				if( !subFile.exists() )
				{
					String msg = resources.getMessage( "BS_FILE_DOES_NOT_EXIST", subFile );
					event.fireLogWarnEvent(msg);
					event.fireLogServerWarnEvent(msg);
					continue;
				}
				if( subFile.isFile() )
				{
					// Files are passed back into collectPath, which checks them and sends them to
					// collectFile with the current node.
					collectPath( subFile, node, backupSet, stamp );
				}
				else
				if( subFile.isDirectory() )
				{
					name = subFile.getAbsolutePath();
					// With rootPath3 D:\d\S1 and folder D:\d\S1\db, the name is Oracle Database
					// Server\db; the +1 skips the separator.
					String newName= "Oracle Database Server"+ File.separator
								+ name.substring( rootPath3.length() + 1 );
					OracleFileCollector dir = new OracleFileCollector(
							this.getStore(), newName, session, event );
					node.addDir( dir );
					collectPath( subFile, dir, backupSet, stamp );
				}
			}
		}
	}

	private final void collectFile( File file, BackupNode node, BackupSet backupSet )
			throws IOException
	{
		if( cancelled )
		{
			return;
		}

		
		String name = file.getAbsolutePath();
		String itemName = "Oracle Database Server" + File.separator
				+ name.substring( rootPath3.length() + 1 );
		
		if( !( file.exists() && file.isFile() ) )
		{
			// This warning does not stop the file; the read check below decides.
			event.fireLogWarnEvent( "File expected" );
		}
		
		if( !file.canRead() )
		{
			event.fireLogWarnEvent( resources.getMessage( "BS_ACCESS_DENIED", name ) );
			return;
		}

		// Without Oracle enabled, a file is only added if isSystemDbFile finds it owned by SYSTEM.
		if( session.getSessionInfo().isOracleEnabled() == false )
		{
			//check if it's SYSTEM file
			if ( !isSystemDbFile( backupSet, file.getName()) )
			{
				event.fireLogWarnEvent( resources.getMessage( "BS_ORACLE_NOT_ENABLED", name ) );
				return;
			}
		}
		node.addFile( new FileEntry( file, itemName) );
	}
	
	private final boolean isSystemDbFile( BackupSet backupSet, String dbFileName)
	{
		final String SYSTEM_NAME = "SYSTEM";
		String userName = null;
		String password = null;
		String sid = null;
		String oraHome = null;
		String host = null;
		String port = null;
		// The role lookup runs once; a failure returns false and leaves userRoles null, so the
		// next file tries again.
		if( userRoles == null )
		{
			userName = backupSet.getId();
			password = backupSet.getPassword();
			sid = backupSet.getServiceName();
			host = backupSet.getHostName();
			port = backupSet.getPort();
			oraHome = backupSet.getOracleHome();
			File sessionDir = new File( new File( backupSet.getBackupDestination() ),
					backupSet.getSessionId() );
			String dumpDir = sessionDir.getAbsolutePath();
			try
			{
				DatabaseBackupRunner runner = new DatabaseBackupRunner( session, sid, host, port, userName,
						password, dumpDir );
				try
				{
					userRoles = runner.getUserRoles();
				}
				finally
				{
					runner.release();
				}
			}
			catch( Exception e )
			{
				event.fireLogWarnEvent( e.toString() );
				return false;
			}
		}
		// data file set
		for( Iterator iter = userRoles.entrySet().iterator(); iter.hasNext(); )
		{
			Map.Entry set = (Map.Entry)iter.next();
			String fileName = (String)set.getKey();
			String user = (String)set.getValue();
			// The match uses only the bare file name, so a.dbf matches any stored path ending in
			// a.dbf whose owner is SYSTEM.
			if( ( FileUtil.getFileName( fileName ).equals( dbFileName ) )
					&& ( SYSTEM_NAME.equals( user ) ) )
				return true;
		}
		return false;
	}

}
