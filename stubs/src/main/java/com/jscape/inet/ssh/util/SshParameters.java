package com.jscape.inet.ssh.util;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;
import com.jscape.inet.ssh.SshConfiguration;

import java.io.PrintStream;

/**
 * Stand-in for the connection parameters of the commercial SSH/SCP library the code was written
 * against: host, port (22 unless given), user, password and connection timeout. The sessions are
 * opened with JSch (com.github.mwiede:jsch), by password, accepting the host's key.
 */
public class SshParameters
{
	private String host;

	private int port;

	private String username;

	private String password;

	private int connectionTimeout;

	public SshParameters(String host, String username, String password)
	{
		this(host, 22, username, password);
	}

	public SshParameters(String host, int port, String username, String password)
	{
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	public void setConnectionTimeout(int timeout)
	{
		connectionTimeout = timeout;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	/** Opens a connected, authenticated session; debug, when not null, gets JSch's log lines. */
	public Session openSession(SshConfiguration config, final PrintStream debug) throws JSchException
	{
		JSch jsch = new JSch();
		if (debug != null)
		{
			jsch.setInstanceLogger(new Logger()
			{
				public boolean isEnabled(int level)
				{
					return true;
				}

				public void log(int level, String message)
				{
					debug.println("[ssh] " + message);
				}
			});
		}
		Session session = jsch.getSession(username, host, port);
		session.setPassword(password);
		session.setConfig("StrictHostKeyChecking", "no");
		session.setDaemonThread(true);
		config.getTransportConfiguration().getAlgorithmFactory().configure(session);
		session.connect(connectionTimeout);
		return session;
	}
}
