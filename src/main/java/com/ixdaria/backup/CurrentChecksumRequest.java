package com.ixdaria.backup;

import java.io.InputStream;

/**
 * Fetches the checksums the server keeps of a file of a backup job (GetChecksum request): the
 * file goes as OTHERS; checksum type "I" asks for those of the last version (CHECKSUM=LAST).
 * The reply is the gzipped checksum stream.
 */
public class CurrentChecksumRequest extends AbstractServerCommand
{
	public CurrentChecksumRequest(String loginName, String password, String backupSet, String backupJob, String file,
		int seq, ObcConfig config, String checksumType)
	{
		super(loginName, password, backupSet, backupJob, seq, file, config);
		if ("I".equals(checksumType))
		{
			setParameter("CHECKSUM", "LAST");
		}
	}

	public String getRequestUrl()
	{
		return config.getPlatform().getFilePath() + "GetChecksum." + AppConstants.REQUEST_EXT + getQueryString();
	}

	public final InputStream getStream()
	{
		return openStream();
	}

	public final InputStream execute()
	{
		return openStream();
	}
}
