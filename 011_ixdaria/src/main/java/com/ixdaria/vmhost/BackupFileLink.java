/*
 * Converts a link between four comma-separated fields and back: source job, target job, the path
 * as Base64 of its UTF-8 bytes, and an extra value. parseLink rebuilds an instance from such a
 * string, and toLinkString writes it in the same column order. The Base64 alphabet has no comma,
 * so commas inside the path cannot add columns. The other three fields are written as they are, so
 * they must be free of commas for parseLink to accept the result.
 */
package com.ixdaria.vmhost;

import com.ixdaria.afc.util.StringUtil;
import lombok.SneakyThrows;

import java.io.UnsupportedEncodingException;
import com.ixdaria.encryptedio.Base64Codec;

public class BackupFileLink
{
	protected String sourceJob;
	protected String targetJob;
	protected String path;
	protected String extra;

	protected BackupFileLink(String sSourceJob, String sTargetJob, String sPath, String sExtra)
	{
		this.sourceJob = sSourceJob;
		this.targetJob = sTargetJob;
		this.path = sPath;
		this.extra = sExtra;
	}

	/**
	 * Lombok's SneakyThrows lets the BfsException thrown below leave the method without a throws
	 * clause.
	 */
	@SneakyThrows
	public static BackupFileLink parseLink(String sLink)
	{
		// A null or empty link is rejected before splitting, each with its own message.
		if(sLink == null)
			throw new BfsException("[BackupFileSystem.Link.parseLink] sLink is null");
		if("".equals(sLink))
			throw new BfsException("[BackupFileSystem.Link.parseLink] sLink is empty");
		try
		{
			String[] sa = StringUtil.split(sLink, ",");
			// Exactly four columns are required; any other count is rejected.
			if(sa.length != 4)
				throw new BfsException("[BackupFileSystem.Link.parseLink] sLink doesn't split into 4 columns");

			String sSourceJob = sa[0];
			String sTargetJob = sa[1];
			// Only the third column is decoded; Base64 then UTF-8 reverses the encoding done in
			// toLinkString.
			byte[] baTmp = Base64Codec.decode(sa[2]);
			String sPath = new String(baTmp, "UTF8");
			String sExtra = sa[3];

			return new BackupFileLink(sSourceJob, sTargetJob, sPath, sExtra);
		}
		catch(UnsupportedEncodingException e) // impossible
		{
			throw new BfsException("[BackupFileSystem.Link.parseLink] UnsupportedEncodingException should never be raised");
		}
	}

	public String getSourceJob() { return sourceJob; }

	public String getTargetJob() { return targetJob; }

	public String getPath() { return path; }

	public String getExtra() { return extra; }

	public String toLinkString()
	{
		// 4096 is only the starting capacity; the buffer grows for longer links.
		StringBuffer sb = new StringBuffer(4096);
		sb.append(sourceJob);
		sb.append(",");
		sb.append(targetJob);
		sb.append(",");
		try
		{
			// Encoding the path keeps any commas in it from splitting into extra columns when
			// parsed.
			sb.append(Base64Codec.encode(path.getBytes("UTF8")));
		}
		catch(UnsupportedEncodingException e) // impossible
		{
			throw new RuntimeException("[BackupFileSystem.ReverseLink.getReverseLinks] UnsupportedEncodingException should never be raised");
		}
		sb.append(",");
		sb.append(extra);
		return sb.toString();
	}

}
