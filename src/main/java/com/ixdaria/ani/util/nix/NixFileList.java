package com.ixdaria.ani.util.nix;

import java.io.IOException;
import java.util.Vector;

/**
 * The files a directory listing gives, with their UNIX attributes. It starts at 64 entries and
 * grows by 64.
 */
public class NixFileList extends Vector
{
	public NixFileList()
	{
		super( 64, 64 );
	}

	public void addFile( String path, int uid, int guid, int mode, boolean isDir, boolean isLink, long size, long lastModified )
	{
		add( new NixFile( path, uid, guid, mode, isDir, isLink, size, lastModified ) );
	}

	/**
	 * A file with UNIX attributes (see com.ixdaria.afc.util.nix.NixFileList.NixFile) whose
	 * canonical path can be asked without an IOException.
	 */
	public static class NixFile extends com.ixdaria.afc.util.nix.NixFileList.NixFile
	{
		public NixFile( String path, boolean isDir, boolean isLink, long size, long lastModified )
		{
			super( path, isDir, isLink, size, lastModified );
		}

		public NixFile( String path, int uid, int guid, int mode, boolean isDir, boolean isLink, long size, long lastModified )
		{
			super( path, uid, guid, mode, isDir, isLink, size, lastModified );
		}

		/**
		 * The canonical path, or the absolute path where it can't be had.
		 */
		public String getCanonicalPath()
		{
			try
			{
				return super.getCanonicalPath();
			}
			catch( IOException e )
			{
				return getAbsolutePath();
			}
		}
	}
}
