/*
 * Sorts directories before files, then by path for WinFile entries or by name for File entries.
 * The second object is cast to the first one's type, so mixed types throw ClassCastException.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.WinFileList.WinFile;

import java.io.File;
import java.util.Comparator;

class DirFirstComparator implements Comparator
{
	public final int compare( Object o1, Object o2 )
	{
		if( o1 != null && o2 != null )
		{
			if( o1 instanceof WinFile )
			{
				WinFile f1 = ( WinFile ) o1;
				WinFile f2 = ( WinFile ) o2;
				if( !f1.isDir() && f2.isDir() ) return 1;
				if( !f2.isDir() && f1.isDir() ) return -1;
				String s1 = f1.getPath();
				String s2 = f2.getPath();
				return s1.compareTo( s2 );
			}
			else if( o1 instanceof File )
			{
				File f1 = ( File ) o1;
				File f2 = ( File ) o2;
				// isFile and isDirectory query the file system, so an entry that does not exist is
				// neither and falls through to the name comparison.
				if( f1.isFile() && f2.isDirectory() ) return 1;
				if( f2.isFile() && f1.isDirectory() ) return -1;

				String s1 = f1.getName();
				String s2 = f2.getName();
				if( s1 == null ) return -1;
				return s1.compareTo( s2 );
			}
		}

		// Nulls and objects of any other type compare as equal.
		return 0;
	}
}
