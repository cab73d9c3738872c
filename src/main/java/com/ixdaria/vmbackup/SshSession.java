package com.ixdaria.vmbackup;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jscape.inet.ssh.SshException;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A shell session on the VM host, for what the vSphere API refuses. The connection is opened at the
 * first command, so a host whose API answers everything is never reached over SSH.
 */
public class SshSession
{
	private final String host;

	private final int port;

	private final String user;

	private final String password;

	private Session session;

	public SshSession(String host, int port, String user, String password)
	{
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	private synchronized Session connect() throws JSchException
	{
		if (session == null || !session.isConnected())
		{
			session = new JSch().getSession(user, host, port);
			session.setPassword(password);
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect(30000);
		}
		return session;
	}

	/**
	 * Runs the command in the host's shell and returns what it printed, error output after normal
	 * output.
	 */
	public String execCommand(String command)
	{
		try
		{
			ChannelExec channel = (ChannelExec) connect().openChannel("exec");
			channel.setCommand(command);
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			channel.setErrStream(err);
			InputStream in = channel.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try
			{
				channel.connect();
				in.transferTo(out);
			}
			finally
			{
				channel.disconnect();
			}
			return out.toString("UTF-8") + err.toString("UTF-8");
		}
		catch (JSchException e)
		{
			throw new SshException(e.getMessage());
		}
		catch (IOException e)
		{
			throw new SshException(e.getMessage());
		}
	}

	/**
	 * Writes the remote file through the shell; it is complete once the stream is closed.
	 */
	public OutputStream getOutputStream(String path, long size) throws IOException
	{
		try
		{
			final ChannelExec channel = (ChannelExec) connect().openChannel("exec");
			channel.setCommand("cat > '" + path.replace("'", "'\\''") + "'");
			OutputStream out = channel.getOutputStream();
			channel.connect();
			return new FilterOutputStream(out)
			{
				public void write(byte[] b, int off, int len) throws IOException
				{
					out.write(b, off, len);
				}

				public void close() throws IOException
				{
					super.close();
					while (!channel.isClosed())
					{
						try
						{
							Thread.sleep(50);
						}
						catch (InterruptedException e)
						{
							Thread.currentThread().interrupt();
							break;
						}
					}
					channel.disconnect();
				}
			};
		}
		catch (JSchException e)
		{
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}

	public synchronized void close()
	{
		if (session != null)
		{
			session.disconnect();
			session = null;
		}
	}
}
