/*
 * Works with files on a Windows host through its administrative drive shares. A share is mapped
 * with net use and then read or written through UNC paths, where a path such as C:/dir becomes
 * \\host\C$\dir. The connected flag and driveMapping are state guarded by lock. putFile mounts the
 * C share, and exists, deleteFile and both copy methods first mount their own path's drive when
 * nothing is connected. Copies run the copy command through CommandRunner, and disconnect deletes
 * the last mapping.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.vmware.VMwareBackupManager;
import com.ixdaria.encryptedio.CommandResult;
import com.ixdaria.encryptedio.CommandRunner;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WindowsShareStorage extends RemoteStorage
{
	String host;
	String user;
	String password;
	
	boolean connected;

	String driveMapping;

	private String toWindowsPath( String path )
	{
		// Only the colon and forward slashes change: C:/vm/a.vmdk becomes C$\vm\a.vmdk, which
		// callers then prefix with \\host\.
		return path.replace( ':', '$' ).replace( '/', '\\' );
	}

	public void putFile( String host, String user, String password )
		throws IOException 
	{
		this.host = host;
		this.user = user;
		this.password = password;
		
		// State is reset before mounting so that a failed connect leaves connected false.
		driveMapping = null;
		connected = false;
		
		try
		{
			synchronized( lock )
			{
				mountShare( 'C' );
			}
		}
		catch( IOException ie )
		{
			throw ie;
		}
		catch( Throwable t )
		{
			// Any non-IO failure is rethrown as an IOException that carries its stack trace; in
			// debug mode the trace is only printed and the method returns normally.
			if( VMwareBackupManager.debug )
			{
				t.printStackTrace();
			}
			else
			{
				StringWriter sw = new StringWriter();
				t.printStackTrace( new PrintWriter( sw ) );
				throw new IOException( t.getClass().getName() + ":" + t.getMessage() + "\n" + sw.toString() );
			}
		}
	}


	public List listFiles( String dir )
	{
		String windowsDir = toWindowsPath( dir );
		// dir must end with a separator because each name is appended to it directly; a missing or
		// unreadable folder yields an empty list.
		File dirFile = new File( "\\\\" + host + "\\" + windowsDir );
		String[] filesOrFolders = dirFile.list();
		if( filesOrFolders == null )
			return new ArrayList();

		List ls = new ArrayList( filesOrFolders.length );

		for( int i = 0; i < filesOrFolders.length; i ++ )
		{
			String filename = filesOrFolders[ i ];
			String fullname = dir + filename;
			ls.add( fullname );
		}

		return ls;
	}

	/**
	 * Reorders fileList in place, largest first, by each file's length on the share. A missing
	 * file counts as 0 because File.length returns 0, and the stable sort keeps equal sizes in
	 * their original order.
	 */
	public void deleteFiles( List fileList )
	{
		List sfList = new ArrayList( fileList.size() );

		for( int i = 0; i < fileList.size(); i ++ )
		{
			String filename = (String) fileList.get( i );

			String windowsName = toWindowsPath( filename );
			File file = new File( "\\\\" + host + "\\" + windowsName );
			long fileSize = file.length();
			SizedFile sf = new SizedFile( filename, fileSize );
			sfList.add( sf );
		}

		Collections.sort( sfList );

		fileList.clear();
		for( int i = 0; i < sfList.size(); i ++ )
		{
			SizedFile sf = (SizedFile) sfList.get( i );
			fileList.add( sf.name );
		}
	}

	public long getFileSize( String filename )
	{
		String windowsName = toWindowsPath( filename );
		File file = new File( "\\\\" + host + "\\" + windowsName );
		
		// A directory's size is the sum of its direct children's lengths, not a recursive total;
		// anything else, or a folder that can't be listed, gives 0.
		if(file.isFile())
			return file.length();
		else if(file.isDirectory())
		{
			File[] children = file.listFiles();
			if( children != null )
			{
				long size = 0L;
				for(int i = 0; i < children.length; i ++)
				{
					File child = children[i];
					size += child.length();
				}
			
				return size;
			}
			else
				return 0L;
		}
		else 
			return 0L;
	}

	private final Object lock = new Object();

	public void disconnect()
		throws IOException 
	{
		// Deletes the mapping built by the last mountShare; connected is cleared once the command
		// runs, whatever its exit code.
		String removeCmd = driveMapping + " /delete";

		try
		{
			CommandRunner.run( removeCmd,
                                             null,
                                             new File( "." ) );
			synchronized( lock )
			{
				connected = false;
			}
		}
		catch( InterruptedException ie )
		{
			// Restores the interrupt flag before converting to IOException so that callers can
			// still see the interruption.
			Thread.currentThread().interrupt();
			throw new IOException( ie.getMessage() );
		}
	}

	public void putFileWithProgress( String sourceDir, String fileName, String destPath, CancelCheck cc )
		throws IOException
	{
		char driveLetter = sourceDir.charAt( 0 );
		synchronized( lock )
		{
			// Mounts only when nothing is connected, so once any share is mapped, a path on
			// another drive letter reuses that mapping.
			if( ! connected )
			{
				mountShare( driveLetter );
			}
		}

		String sourceFolder = toWindowsPath( sourceDir );

		// sourceDir must end with a separator because fileName is appended directly; the UNC
		// source and the local destPath are each quoted so paths with spaces work.
		String copyCmd = "copy " + "\"\\\\" + host + "\\" + sourceFolder + fileName + "\"" + "  " + "\"" + destPath + "\"";

		try
		{
			CommandResult r =
				CommandRunner.run( copyCmd,
                                                 null,
                                                 new File( "." ) );
			if( r.getExitCode() != 0 )
			{
				throw new IOException( "Cannot remotely copy file from hypervisor via" + " Windows share (code 9203) because " + " exit code: " + r.getExitCode() + ", error message: " + r.getErrorMessage() );
			}
		}
		catch( InterruptedException ie )
		{
			throw new IOException( "Cannot remotely copy file from hypervisor via" + " Windows share (code 9203) because " + ie.getMessage() );
		}
	}

	private void mountShare( char driveLetter )
		throws IOException
	{
		// Kept in driveMapping so that disconnect can delete the same share later.
		driveMapping = "net use " + "\\\\" + host + "\\" + driveLetter + "$";

		String connectCmd = driveMapping + " /user:" + user + " " + password;

		try
		{
			CommandResult r =
				CommandRunner.run( connectCmd,
                                                 null,
                                                 new File( "." ) );
			if( r.getExitCode() != 0 )
			{
				// Retry with the user name qualified by the host
				connectCmd = driveMapping + " /user:" + host + "\\" + user + " " + password;
				try
				{
					r =
						CommandRunner.run( connectCmd,
									   null,
									   new File( "." ) );
					if( r.getExitCode() != 0 )
					{
						throw new IOException( " exit code: " + r.getExitCode() + ", error message: " + r.getErrorMessage() );
					}
				}
				catch( InterruptedException ie )
				{
					throw new IOException( ie.getMessage() );
				}


			}

			connected = true;
		}
		catch( InterruptedException ie ) 
		{
			// An interrupted first attempt also falls back to the host-qualified user name.
			try
			{
				connectCmd = driveMapping + " /user:" + host + "\\" + user + " " + password;
				CommandResult r =
					CommandRunner.run( connectCmd,
		                                                 null,
		                                                 new File( "." ) );
				if( r.getExitCode() != 0 )
				{
					throw new IOException( " exit code: " + r.getExitCode() + ", error message: " + r.getErrorMessage() );
				}
				else
				{
					connected = true;
				}
			}
			catch( InterruptedException ie2 )
			{
				throw new IOException( ie2.getMessage() );
			}
		}
	}

	public void getFile(String srcPath, String destPath,  CancelCheck cc )
		throws IOException
	{
		// The drive letter comes from the remote destPath, while srcPath is the local file copied
		// to \\host\ plus the converted destPath.
		char driveLetter = destPath.charAt( 0 );
		synchronized( lock )
		{
			if( ! connected )
			{
				mountShare( driveLetter );
			}
		}

		String destFolder = toWindowsPath( destPath );

		String copyCmd = "copy   " + "\"" + srcPath + "\"" + " \"\\\\" +  host + "\\" + destFolder + "\"";

		try
		{
			CommandResult r =
				CommandRunner.run( copyCmd,
                                                 null,
                                                 new File( "." ) );
			if( r.getExitCode() != 0 )
			{
				throw new IOException( "Cannot remotely copy file from hypervisor via" + " Windows share (code 9203) because " + " exit code: " + r.getExitCode() + ", error message: " + r.getErrorMessage() );
			}
		}
		catch( InterruptedException ie )
		{
			throw new IOException( "Cannot remotely copy file from hypervisor via" + " Windows share (code 9203) because " + ie.getMessage() );
		}

	}

	public boolean exists( String filePath )
		throws IOException
	{
		char driveLetter = filePath.charAt( 0 );
		synchronized( lock )
		{
			if( ! connected )
			{
				mountShare( driveLetter );
			}
		}

		String windowsName = toWindowsPath( filePath );
		File file = new File( "\\\\" + host + "\\" + windowsName );
		// Only an existing directory counts, so a plain file at the path returns false.
		return file.exists() && file.isDirectory();
	}

	public void deleteFile( String filePath )
		throws IOException
	{
		char driveLetter = filePath.charAt( 0 );
		synchronized( lock )
		{
			if( ! connected )
			{
				mountShare( driveLetter );
			}
		}

		String windowsName = toWindowsPath( filePath );
		File file = new File( "\\\\" + host + "\\" + windowsName );

		// mkdirs returns false when the folder already exists, so an existing folder also raises
		// this error.
		boolean succ = file.mkdirs();
		if( ! succ )
		{
			throw new IOException( "Failed to create folder via Windows share (9401): " + filePath );
		}
	}
}
