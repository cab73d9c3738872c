package com.ixdaria.obc;

/**
 * A backup server found on the local network: its version and product name, and the host and
 * port it answers HTTP on and the host and port it answers HTTPS on (the "ftp" pair); a pair left
 * empty is a protocol it was not found on.
 */
public class BackupTarget
{
	private final String version;
	private final String name;
	private String httpHost;
	private String httpPath;
	private String ftpHost;
	private String ftpPath;

	public BackupTarget(String version, String name, String httpHost, String httpPath, String ftpHost, String ftpPath)
	{
		this.version = version;
		this.name = name;
		this.httpHost = httpHost;
		this.httpPath = httpPath;
		this.ftpHost = ftpHost;
		this.ftpPath = ftpPath;
	}

	public String getVersion()
	{
		return version;
	}

	/** The server's product name, as in "OBS". */
	public String getName()
	{
		return name;
	}

	public String getHttpHost()
	{
		return httpHost;
	}

	/** The HTTP port. */
	public String getHttpPath()
	{
		return httpPath;
	}

	/** The HTTPS host. */
	public String getFtpHost()
	{
		return ftpHost;
	}

	public void setFtpHost(String ftpHost)
	{
		this.ftpHost = ftpHost;
	}

	/** The HTTPS port. */
	public String getFtpPath()
	{
		return ftpPath;
	}

	public void setFtpPath(String ftpPath)
	{
		this.ftpPath = ftpPath;
	}
}
