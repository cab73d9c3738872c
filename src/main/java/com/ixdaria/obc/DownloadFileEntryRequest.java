package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcHome;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Downloads the file at URI of the backup entry AT_SIGN; the reply is the file's bytes.
 */
public class DownloadFileEntryRequest extends HomeRequest
{
	public DownloadFileEntryRequest(ObcHome home, String loginName, String password, String atSign, String uri, String option)
	{
		super(home, "DownloadFileEntry", loginName, password);
		addHeader("AT_SIGN", atSign);
		addHeader("URI", uri);
		addHeader("OPTION", option);
	}

	/**
	 * A failure to send comes as UncheckedIOException.
	 */
	public InputStream send()
	{
		try
		{
			return super.send();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
