/*
 * Loads Java properties from a key file when the file exists. Serves the login name and password,
 * both defaulting to the empty string. save writes every value back to the same file.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The login of a home, kept in its key file as LOGIN_NAME and PASSWORD.
 */
public class UserInfo
{
	private final File keyFile;
	private final Properties values = new Properties();

	public UserInfo(File keyFile) throws IOException
	{
		this.keyFile = keyFile;
		// A missing file leaves the values empty, so both getters return "" until a password is
		// set.
		if (keyFile.exists())
		{
			InputStream in = new FileInputStream(keyFile);
			try
			{
				values.load(in);
			}
			finally
			{
				// Closed in finally, so a failed load does not leak the stream; the IOException
				// reaches the caller.
				in.close();
			}
		}
	}

	public File getKeyFile()
	{
		return keyFile;
	}

	public String getLoginName()
	{
		return values.getProperty("LOGIN_NAME", "");
	}

	public String getPassword()
	{
		return values.getProperty("PASSWORD", "");
	}

	public void setPassword(String password)
	{
		// Changes only the values in memory; the file changes only when save is called.
		values.setProperty("PASSWORD", password);
	}

	public void save() throws IOException
	{
		File dir = keyFile.getParentFile();
		// Creates the missing parent folders first, so that FileOutputStream can create the file.
		if (dir != null && !dir.exists()) dir.mkdirs();
		OutputStream out = new FileOutputStream(keyFile);
		try
		{
			values.store(out, null);
		}
		finally
		{
			out.close();
		}
	}
}
