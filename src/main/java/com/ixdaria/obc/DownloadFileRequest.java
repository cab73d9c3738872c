package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcHome;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Downloads one backup file (FILE); the reply is the file's bytes.
 */
public class DownloadFileRequest extends HomeRequest
{
	public DownloadFileRequest(ObcHome home, String loginName, String password, String bin, String option)
	{
		super(home, "DownloadFile", loginName, password);
		addHeader("FILE", bin);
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
