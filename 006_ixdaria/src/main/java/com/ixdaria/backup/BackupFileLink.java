package com.ixdaria.backup;

import com.ixdaria.afc.util.StringUtil;

import java.io.UnsupportedEncodingException;
import com.ixdaria.encryptedio.Base64Codec;

/**
 * One link string is four comma-joined columns: name, dirPath, encoded path and tail. Only the
 * third is ByteCodec-encoded over UTF-8. A comma in any other column breaks parseLink's
 * four-column check.
 */
public class BackupFileLink
{
	/**
	 * The BackupFile name
	 */
	protected String name;

	/**
	 * The BackupFile directory path
	 */
	protected String dirPath;

	/**
 	 * The BackupFile full encoded path
	 */
	protected String encodedPath;

	/**
	 * The tail item at the end of the reverse link
	 */
	protected String tail;

	/**
	 * Construct a link from its four columns.
	 */
	protected BackupFileLink(String name, String dirPath, String encodedPath, String tail)
	{
		this.name = name;
		this.dirPath = dirPath;
		this.encodedPath = encodedPath;
		this.tail = tail;
	}

	public static BackupFileLink parseLink(String sLink) 
	{	
		// A null or empty link is rejected before splitting.
		if( sLink == null )
			throw new BackupSetIndexException("[BackupFileSystem.Link.parseLink] sLink is null");
		else if( "".equals(sLink) )
			throw new BackupSetIndexException("[BackupFileSystem.Link.parseLink] sLink is empty");
		
		try
		{
			String[] tokens = StringUtil.split(sLink, ",");
			if( tokens.length != 4 )
				throw new BackupSetIndexException("[BackupFileSystem.Link.parseLink] sLink doesn't split into 4 columns");
			
			String sName = (tokens[0]);
			String dirPath = (tokens[1]);
			byte[] encodedPathOut = Base64Codec.decode( tokens[2] );
			// The field keeps the decoded path. toLinkString encodes it again, so parse and build
			// round-trip.
			String sPath = new String(encodedPathOut, "UTF8");
			String sTail = (tokens[3]);

			return new BackupFileLink(sName, dirPath, sPath, sTail);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new BackupSetIndexException("[BackupFileSystem.Link.parseLink] UnsupportedEncodingException should never be raised");
		}
	}

	
	/**
	 * Get the file or directory name of the ReverseLink.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Get the directory path of the ReverseLink.
	 */
	public String getDirPath()
	{
		return dirPath;
	}

	/**
	 * Get the full encoded path of the ReverseLink.
	 */
	public String getEncodedPath()
	{
		return encodedPath;
	}

	/**
	 * Get the tail of the path of the ReverseLink.
	 */
	public String getTail()
	{
		return tail;
	}

	/**
	 * Build the comma separated string of this reverse link.
	 */
	public String toLinkString()
	{
		// 4096 is only the starting capacity. Longer links still fit.
		StringBuffer sb = new StringBuffer(4096);
	
		// add name
		sb.append(name);
		sb.append(",");

		// add dirPath
		sb.append(dirPath);
		sb.append(",");

		// add full encoded path
		try
		{
			sb.append(Base64Codec.encode(encodedPath.getBytes("UTF8"))); 
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException("[BackupFileSystem.ReverseLink.getReverseLinks] UnsupportedEncodingException should never be raised");
		}
		sb.append(",");

		// add tail
		sb.append(tail);

		return sb.toString();
	}

}
