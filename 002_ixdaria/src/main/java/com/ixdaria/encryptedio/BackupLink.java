package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.StringUtil;

import java.io.UnsupportedEncodingException;

/**
 * This is an immutable type class.
 *
 */

public class BackupLink {

	// class variables
	protected String sourceId;
	protected String targetId;
	protected String decodedPath;
	protected String suffix;
	
	// constructor
	protected BackupLink(String sourceId, String targetId, String decodedPath, String suffix)
	{
		this.sourceId = sourceId;
		this.targetId = targetId;
		this.decodedPath = decodedPath;
		this.suffix = suffix;
	}
	
	/**
	 * static function to parse sLink.
	 *
	 * @param sLink - link to be parsed.
	 * @return reference to a new Link object.
	 * @throws BfsException if parse error.
	 */
	static public BackupLink parseLink(String sLink) throws BfsIoException
	{
		// validate args.
		if(sLink == null) throw new BfsIoException("[BackupFileSystem.Link.parseLink] sLink is null");
		// Null and empty links are rejected with BfsException.
		if("".equals(sLink)) throw new BfsIoException("[BackupFileSystem.Link.parseLink] sLink is empty");

		try
		{
			// do it
			String sTokens[] = StringUtil.split(sLink, ",");
			// A link has four comma-separated fields: source id, target id, the Base64 of the
			// UTF-8 path, and suffix. Base64 keeps commas in the path from splitting it. A comma
			// in any other field gives a count other than four and a BfsException.
			if(sTokens.length != 4) throw new BfsIoException("[BackupFileSystem.Link.parseLink] sLink doesn't split into 4 columns");
			String sourceId = sTokens[0];
			String targetId = sTokens[1];
			byte abtDecodedPath[] = Base64Codec.decode(sTokens[2]);
			String decodedPath = new String(abtDecodedPath, "UTF8");
			String suffix = sTokens[3];
			return new BackupLink(sourceId, targetId, decodedPath, suffix);
		}
		catch(UnsupportedEncodingException uee)
		{
			throw new BfsIoException("[BackupFileSystem.Link.parseLink] UnsupportedEncodingException should never be raised");
		}
	}
	
	
	public String getSourceId()
	{
		return sourceId;
	}

	public String getTargetId()
	{
		return targetId;
	}

	public String getDecodedPath()
	{
		return decodedPath;
	}

	public String getSuffix()
	{
		return suffix;
	}
	
	
	/**
	 * Convert this object into its link string.
	 * The dual function of this method is parseLink.
	 *
	 */
	public String toLinkString()
	{
		StringBuffer sb = new StringBuffer(4*1024);
		sb.append(sourceId);
		sb.append(",");
		
		sb.append(targetId);
		sb.append(",");
		
		try
		{
			// This must stay the inverse of parseLink's field order and encoding.
			sb.append(Base64Codec.encode(decodedPath.getBytes("UTF8")));
		}
		catch(UnsupportedEncodingException uee)
		{
			throw new RuntimeException("[BackupFileSystem.ReverseLink.getReverseLinks] UnsupportedEncodingException should never be raised");
		}
		sb.append(",");
		
		sb.append(suffix);
		
		return sb.toString();
	}
}
