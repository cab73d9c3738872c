package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.FileOps;

/**
 * Key of a file entry in a backup set. Its format is:
 * 
 * BACKUP_SET_PATH+DEPTH+FILE_FLAG+FULL_PATH+BACKUP_JOB+TYPE_CODE
 * 
 * DEPTH is the three digit path depth, FILE_FLAG is "0" for a directory and "1" otherwise, and BACKUP_JOB is "-1"
 * for entry types that carry no backup job.
 */
public class BackupFileKey extends FileKey
{
	private String type = "";
	private long backupJobId;
	private String fullPath = "";

	private String backupSetPath;
	private String depth = "";

	/**
	 * Creates an empty key.
	 */
	public BackupFileKey()
	{
		super();
	}

	/**
	 * Copy constructor.
	 */
	public BackupFileKey( BackupFileKey copy )
	{
		super( copy );
		this.type = copy.type;
		this.backupJobId = copy.backupJobId;
		this.fullPath = copy.fullPath;

		this.backupSetPath = copy.backupSetPath;
		this.depth = copy.depth;
	}

	/**
	 * Constructor to build a backup file key from a backup set root and properties of a file entry.
	 * @param path
	 * @param fe
	 */
	public BackupFileKey( String path, FileEntry fe )
	{
		// Depth and backupSetPath are set from the given values after parsing. The parser splits
		// the path at its first "+".
		this( buildKey( path, fe ) );
		this.depth = formatDepth( fe.getFullPath() );
		this.backupSetPath = path;
	}

	/**
	 * Constructor to scan a key string.
	 */
	public BackupFileKey( String data )
	{
		super( data );
		this.parseKey( data );
	}

	/**
	 * Method for reading the next element from an input source; the key read is parsed afterwards.
	 * 
	 * @see FileKey#read
	 */
	@Override
	public int read( byte[] ac, int i, int j )
	{
		int k = super.read( ac, i, j );
		// Re-parsed so the fields match the key string just read.
		this.parseKey( super.getKeyString() );
		return k;
	}

	/*
	* Parses a key of the form BACKUP_SET_PATH+DEPTH+FILE_FLAG+FULL_PATH+BACKUP_JOB+TYPE_CODE.
	*/
	protected void parseKey( String sData )
	{
		try
		{
			// next ends at the third "+". fullPath runs from there to the second-to-last "+", so
			// it may contain "+". For example, "/bs+002+1+/a/b+c+12+3" gives fullPath "/a/b+c",
			// job 12 and type code 3.
			int next = sData.indexOf( "+" );
			next = sData.indexOf( "+", next + 1 );
			next = sData.indexOf( "+", next + 1 );
			int nextLastIndex = sData.lastIndexOf( "+" );
			int prevLastIndex = sData.lastIndexOf( "+", nextLastIndex - 1 );

			this.backupSetPath = sData.substring( 0, sData.indexOf( "+" ) );
			// The last field is the type code and must fit in a byte.
			this.type = FileEntry.getType( Byte.parseByte( sData.substring( nextLastIndex + 1 ) ) );

			this.depth = sData.substring( sData.indexOf( "+" ) + 1, sData.indexOf( "+", sData.indexOf( "+" ) + 1 ) );
			this.fullPath = sData.substring( next + 1, prevLastIndex );

			this.backupJobId = Long.parseLong( sData.substring( sData.lastIndexOf( "+", sData.lastIndexOf( "+" ) - 1 ) + 1, sData.lastIndexOf( "+" ) ) );
		}
		catch( RuntimeException e )
		{
			// Wraps the error with the offending key for diagnosis.
			throw new RuntimeException( "[BackupFileKey.parseKey] sData=" + sData, e );
		}
	}

	@Override
	public Object clone()
	{
		return new BackupFileKey( this );
	}

	/**
	 * Compares this key against another one: entries of type "T" come first, the rest is ordered by full path.
	 */
	public int compareKeys( BackupFileKey bfkey )
	{
		if( "T".equals( this.type ) && !"T".equals( bfkey.type ) )
			return -1;
		if( "T".equals( bfkey.type ) && !"T".equals( this.type ) )
			return 1;

		// The "+" mirrors the separator that follows the path in the key. For example, "a b" sorts
		// before "a" because ' ' is below '+'.
		String s1 = this.fullPath + "+";

		String s2 = bfkey.fullPath + "+";

		return s1.compareTo( s2 );

	}

	// Entry types whose key carries the backup job.
	private static boolean isDataType( byte type )
	{
		// Only these type codes put the backup job into the key. All others use "-1".
		return
		(
			type == 3 ||
			type == 4 ||
			type == 5 ||
			type == 6 ||
			type == 7
		);
	}

	private static String formatDepth( String rs )
	{
		String s;
		int p = -1;
		String msg;
		int depth = 0;

		msg = "";
		if( rs != null )
		{
			char chDelim = FileOps.getSeparator( rs );
			p = rs.indexOf( chDelim );
			while( p >= 0 )
			{
				depth++;
				p = rs.indexOf( chDelim, p + 1 );
			}

			// A root that is a single separator-terminated segment gets depth 0.
			if( depth == 1 && rs.length() > 0 && rs.charAt( rs.length() - 1 ) == chDelim )
				depth = 0;
		}

		// UNC paths start with two separators.
		if( rs.startsWith( "\\\\" ) )
		{
			if( rs.equals( "\\\\" ) )
				depth = 0;
			else
				depth--;
		}

		// Zero-padded to three digits so key strings order by depth up to 999. For example, 7
		// becomes "007" and 42 becomes "042".
		if( depth >= 100 )
		{
			s = "" + depth;
		}
		else if( depth >= 10 )
		{
			s = "0" + depth;
		}
		else
		{
			s = "00" + depth;
		}

		return s;
	}

	// Builds BACKUP_SET_PATH+DEPTH+FILE_FLAG+FULL_PATH+BACKUP_JOB+TYPE_CODE
	private static String buildKey( String path, FileEntry fe )
	{
		StringBuffer key = new StringBuffer( 300 );
		key.append( path );
		key.append( "+" );
		key.append( formatDepth( fe.getFullPath() ) );
		key.append( "+" );
		key.append( fe.isDir() ? "0" : "1" );
		key.append( "+" );
		key.append( fe.getFullPath() );
		key.append( "+" );
		// Non-data types get "-1", which parseKey reads back as job ID -1.
		key.append( isDataType( fe.getTypeCode() ) ? Long.valueOf( fe.getLongBackupJob() ) : "-1" );
		key.append( "+" );
		key.append( fe.getTypeCode() );
		return key.toString();
	}
}
