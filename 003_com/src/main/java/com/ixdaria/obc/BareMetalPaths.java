/*
 * Builds the folder layout for bare-metal image backups under a base path and recognises image
 * files that belong to such a backup. The constructor rejects a backup set whose configured
 * image-tool folder has no sbrun.exe, then makes sure the base path ends with a separator so the
 * path getters can simply join segments. The static helpers test a product name, a file's image
 * extension, and the file's key against either its parent folder name or the set's source list.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.util.ArrayList;

public class BareMetalPaths
{
	protected long maxSize;
	private String basePath;
	private BackupSet source;
	private DirectoryCleaner state = new DirectoryCleaner();
	private int count = 0;
	private static final ObcRes resources = BackupContext.getObcRes();

	/**
	 * Kept as text, so callers get "3" rather than an int.
	 */
	public static final String FORMAT_VERSION = Integer.toString( 3 );

	/**
	 * Fails before any field is set, so a failed call leaves no half-built object behind.
	 */
	public BareMetalPaths( String path, long maxSizeInBytes, BackupSet source ) throws ShadowProtectException3
	{
		if( !hasSbrunExe( source.getShadowProtectPath() ) )
		{
			throw new ShadowProtectException3( resources.getMessage( "BS_SHADOW_PROTECT_NO_PLATFORM" ) );
		}

		basePath = path;
		// Example: "D:\dest" becomes "D:\dest\", so getBareMetalDir yields "D:\dest\baremetal\".
		if( !basePath.endsWith( File.separator ) ) basePath = basePath + File.separator;
		maxSize = maxSizeInBytes;
		this.source = source;
	}

	public final void setMaxSize( long newStoppingSizeInBytes )
	{
		// Intentionally does nothing.
	}

	public final String getBareMetalDir()
	{
		return basePath + "baremetal" + File.separator;
	}

	public final String getBackupDir()
	{
		// Each call reads BackupTimestamp.current() again, giving <base>baremetal\<set
		// id>\<timestamp>\ with a trailing separator.
		return getBareMetalDir() + source.getId() + File.separator + BackupTimestamp.current() + File.separator;
	}

	public final String getExtension()
	{
		return ".spf";
	}

	public final String getBackupPath()
	{
		return getBackupDir() + "";
	}

	public static final boolean isBareMetalProduct( String product )
	{
		return "ShadowProtect Bare Metal".equals( product );
	}

	/**
	 * Returns false when the product does not match, and also when the file is not an image.
	 * Otherwise it returns true only if the parent folder's name equals the file key, ignoring
	 * case.
	 */
	public static final boolean isBareMetalImage( String currentOs, File pathName )
	{
		boolean isBareMetal = isBareMetalProduct( currentOs );
		if( isBareMetal )
		{
			if( isShadowProtectFile( pathName ) )
			{
				String dir = pathName.getParentFile().getName();
				String firstLetter = getFileKey( pathName );
				return dir.toUpperCase().equals( firstLetter.toUpperCase() );
			}
			else return false;
		}
		return isBareMetal;
	}

	/**
	 * Works out a path with the same file name one folder higher and tries to delete the old
	 * parent folder. It does not rename the file; File.delete just returns false when the folder
	 * is not empty.
	 */
	public static final File moveOutOfFolder( File fileToMove )
	{
		String name = fileToMove.getName();
		File folder = fileToMove.getParentFile();
		File newDestination = folder.getParentFile();
		folder.delete();
		return new File( newDestination, name );
	}

	/**
	 * Only names ending in .spf or .spi count as image files.
	 */
	public static final boolean isShadowProtectFile( File file )
	{
		String pathName = file.getName();
		return pathName.startsWith( "" ) && ( pathName.endsWith( ".spf" ) || pathName.endsWith( ".spi" ) );
	}

	/**
	 * Returns null for any file that is not an image, so callers such as matchesSourceVolume must
	 * check for null first.
	 */
	public static final String getFileKey( File file )
	{
		String key = null;
		if( isShadowProtectFile( file ) )
		{
			String pathName = file.getName();
			int offset = pathName.indexOf( "" );
			if( offset == 0 ) key = pathName.substring( offset, offset + 1 );
		}
		return key;
	}

	public static final boolean hasSbrunExe( String platformPath )
	{
		return FileUtil.exists( new File( platformPath, "sbrun.exe" ) );
	}

	/**
	 * True as soon as one source entry, reduced to a bare volume name, equals the file key with
	 * case ignored. An empty source list gives false.
	 */
	public static final boolean matchesSourceVolume( File file, BackupSet source )
	{
		String fileKey = getFileKey( file );
		if( fileKey == null ) return false;
		String key = fileKey.toUpperCase();
		boolean matched = false;
		ArrayList specSources = source.getSourceList();
		for ( int i = 0; i < specSources.size(); i++ )
		{
			String tempSpecSource = ( String ) source.getSourceList().get( i );
			// Example: a source entry "C:\" loses its trailing separator and then its colon,
			// leaving "C" to compare with the upper-cased key.
			if( tempSpecSource.endsWith( File.separator ) )
				tempSpecSource = tempSpecSource.substring( 0, tempSpecSource.length() - 1 );
			if( tempSpecSource.endsWith( ":" ) ) tempSpecSource = tempSpecSource.substring( 0, tempSpecSource.length() - 1 );
			if( tempSpecSource.toUpperCase().equals( key ) )
			{
				matched = true;
				break;
			}
		}
		return matched;
	}
}
