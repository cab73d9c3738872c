/*
 * Works with files on a remote host by running shell commands over an SSH session and parsing
 * their text output. putFile opens the session, which the other operations use directly or through
 * execute. Paths are normalized by escaping spaces as backslash-space and turning other
 * backslashes into slashes. Those escapes are then undone inside single quotes before the path
 * reaches the shell. Sizes come from ls -l output and are handed to a SizeListener, which either
 * sums them or collects them per path for ordering.
 */
package com.ixdaria.backup;

import com.jscape.inet.ssh.SshException;

import lombok.SneakyThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class SshFileStorage extends RemoteStorage
{
	RemoteSshClient session;
	
	// Turns backslashes into slashes, except a backslash that escapes a space
	private String toUnixPath( String path )
	{
		int len = path.length();
		StringBuffer sb = new StringBuffer( len );
		
		// The loop stops one short of the end so that charAt(i + 1) stays in range, and the last
		// character is handled after the loop. Example: a\b\ c becomes a/b\ c. An empty path fails
		// on charAt(-1).
		for( int i = 0; i < len - 1; i ++ )
		{
			char c = path.charAt( i );
			if( c == '\\' )
			{
				if( path.charAt( i + 1 ) == ' ' )
				{
					sb.append( c );
				}
				else
				{
					sb.append( '/' );
				}
			}
			else
			{
				sb.append( c );
			}
		}

		char lastChar = path.charAt( len - 1 );
		if( lastChar == '\\' )
		{
			sb.append( '/' );
		}
		else
		{
			sb.append( lastChar );
		}
		
		return sb.toString();
	}
	
	// Quotes a single argument for the remote shell
	private String shellQuote( String arg )
	{
		// Inside single quotes only a quote needs care: each one becomes close-quote, escaped
		// quote, reopen-quote, so it's becomes 'it'\''s'.
		return "'" + arg.replaceAll( "'", "'\\\\''" ) + "'";
	}
	
	// Quotes a path whose spaces are escaped with a backslash
	private String shellQuoteEscaped( String path )
	{
		return shellQuote( path.replaceAll( "\\\\ ", " " ) );
	}
	
	public void putFile( String host, String user, String password ) throws IOException 
	{
		try 
		{
			session = new RemoteSshClient( host, user, password );
		} 
		catch( SshException se ) 
		{
			throw new IOException( se.getMessage() );
		}
	}

	public void disconnect() throws IOException
	{
		
	}
	
	@SneakyThrows
	public List listFiles( String dir )
	{
		// Spaces are escaped first so that toUnixPath keeps the backslash in front of them, and
		// shellQuoteEscaped later turns each escape back into a plain space. Example: a b\c
		// becomes a\ b/c, then 'a b/c'.
		dir = dir.replaceAll( " ", "\\\\ " );
		dir = toUnixPath( dir );
		
		String cmd = "find " + shellQuoteEscaped( dir ) + " -print0";
		String response = execute( cmd );
		
		// find -print0 ends each name with a NUL, so names containing spaces split cleanly; the
		// list also holds the starting directory, which find prints first.
		StringTokenizer st = new StringTokenizer( response, "\0" );
		
		int size = st.countTokens();
		List ls = new ArrayList( size );
		
		for( int i = 0; i < size; i ++ )
		{
			String filename = st.nextToken();
			ls.add( filename );
		}
		
		return ls;
	}

	private void parseLsSize( String dir, SizeListener listener ) throws IOException
	{
		String cmd = "ls -l " + shellQuote( dir );
		
		String response = execute( cmd );
		
		if( response.startsWith( cmd ) )
		{
			response = response.substring( cmd.length() );
		}
		
		// Space is the only delimiter, and a run of spaces yields no empty tokens, so the fifth
		// token is taken as the size.
		StringTokenizer st = new StringTokenizer( response, " " );
		
		// Permisson e.g. -rw-r--r--
		if( ! st.hasMoreTokens() ) return;
		st.nextToken();
		
		// Link Count e.g. 2
		if( ! st.hasMoreTokens() ) return;
		st.nextToken();
		
		// Owner
		if( ! st.hasMoreTokens() ) return;
		st.nextToken();
		
		// Owner Group
		if( ! st.hasMoreTokens() ) return;
		st.nextToken();

		// File size e.g. 906
		if( ! st.hasMoreTokens() ) return;

		String sizeText = st.nextToken();
		long size = 0;
		
		try 
		{
			// If that token is not a number, or fewer than five tokens exist, the listener is
			// never called and the path gets no size.
			size = Long.parseLong( sizeText );
			
			if( listener != null )
			{
				listener.addSize( dir, size );
			}
		} 
		catch( NumberFormatException e ) { }
	}
	
	@SneakyThrows
	public long getFileSize( String dir )
	{
		SizeTotaler totaler = new SizeTotaler();
		
		parseLsSize( dir, totaler );
		
		return totaler.totalSize;
	}

	/**
	 * Removes nothing on the host: it rewrites fileList in place, largest ls size first. A path
	 * whose command throws is recorded with size 0. A path whose output yields no size drops out
	 * of the list, and a repeated path appears only once.
	 */
	public void deleteFiles( List fileList ) 
	{
		SizeCollector collector = new SizeCollector();
		
		for( int i = 0; i < fileList.size(); i ++ ) 
		{
			String dir = (String) fileList.get( i );
			try
			{
				parseLsSize( dir, collector );
			}
			catch( IOException e ) { collector.addSize( dir, 0 ); }
		}
		
		// The LinkedHashMap keeps first-seen order and Collections.sort is stable, so entries with
		// equal sizes keep that order.
		List sizeList = new LinkedList( collector.sizes.entrySet() );
		
		Collections.sort( sizeList, new SizeDescComparator() );
		
		fileList.clear();
		
		for( int i = 0; i < sizeList.size(); i ++ )
		{
			Map.Entry entry = ( Map.Entry ) sizeList.get( i );
			fileList.add( entry.getKey() );
		}
	}

	public void putFileWithProgress( String remoteName, String destPath, String srcFile, CancelCheck cc ) throws IOException
	{
		String absName = toUnixPath( remoteName );
		
		session.download( absName, destPath, srcFile, cc );
	}

	public void getFile( String srcFile, String destDir, CancelCheck cc ) throws IOException 
	{
		String destFolder = toUnixPath( destDir );
		
		if( ! destFolder.endsWith( "/" ) )
		{
			destFolder += "/";
		}
		
		session.upload( srcFile, destFolder, cc );
	}

	public boolean exists( String path ) 
		throws IOException 
	{
		String unixPath = path.replaceAll( " ", "\\\\ " );
		unixPath = toUnixPath( unixPath );
		
		// The trailing slash is dropped so that the parent and the last name split correctly; find
		// then matches that name as a directory under the parent.
		if( unixPath.endsWith( "/" ) )
		{
			unixPath = unixPath.substring( 0, unixPath.length() - 1 );
		}
		
		String dir = PathUtil.getParentPath( unixPath );
		
		if( ! dir.endsWith( "/" ) )
		{
			dir += "/";
		}
		
		String name = PathUtil.getFileName( unixPath );
		
		String cmd = "find " + shellQuoteEscaped( dir ) + " -type d -name " + shellQuoteEscaped( name );
		
		String response = execute( cmd );
		
		if( response == null )
		{
			throw new IOException( "Error during verifying existness of " + path );
		}
		
		// The output is re-escaped the same way as unixPath so the substring check compares like
		// with like; any output containing the path counts as found.
		response = response.replaceAll( " ", "\\\\ " );
		
		return response.indexOf( unixPath ) > -1;
	}

	/**
	 * Creates the folder and its parents with mkdir -p, then confirms the result with exists, so a
	 * folder that already exists passes.
	 */
	public void deleteFile( String path ) 
		throws IOException 
	{
		String unixPath = path.replaceAll( " ", "\\\\ " );
		unixPath = toUnixPath( unixPath );
		
		if( unixPath.endsWith( "/" ) )
		{
			unixPath = unixPath.substring( 0, unixPath.length() - 1 );
		}
		String cmd = "mkdir -p " + shellQuoteEscaped( unixPath );
		
		execute( cmd );
		
		if( ! exists( path ) )
		{
			throw new IOException( "Failed to create folder via ssh (9404): " + path );
		}
	}

	private String execute( String cmd ) throws IOException
	{
		try
		{
			return session.executeCommand( cmd );
		}
		catch( SshException e ) 
		{
			throw new IOException( e.getMessage() );
		}
	}
}
