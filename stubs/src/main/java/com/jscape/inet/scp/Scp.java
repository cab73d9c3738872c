package com.jscape.inet.scp;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jscape.inet.scp.events.ScpConnectedEvent;
import com.jscape.inet.scp.events.ScpDisconnectedEvent;
import com.jscape.inet.scp.events.ScpEventListener;
import com.jscape.inet.scp.events.ScpFileDownloadedEvent;
import com.jscape.inet.scp.events.ScpFileUploadedEvent;
import com.jscape.inet.scp.events.ScpTransferProgressEvent;
import com.jscape.inet.ssh.SshConfiguration;
import com.jscape.inet.ssh.util.SshParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SCP client of the commercial SSH/SCP library the code was written against,
 * speaking the SCP protocol with the remote "scp -t" / "scp -f" over JSch
 * (com.github.mwiede:jsch). Remote directories and names are given as the remote shell reads
 * them (spaces escaped with a backslash); a directory gets a "/" before the name when it lacks one.
 */
public class Scp
{
	private final SshParameters params;

	private final SshConfiguration config;

	private final List<ScpEventListener> listeners = new CopyOnWriteArrayList<ScpEventListener>();

	private boolean debug;

	private PrintStream debugStream = System.out;

	private volatile Session session;

	private volatile ChannelExec channel;

	private volatile boolean interrupted;

	// JSch hands out a new pipe on each getInputStream(): the one taken before connect gets all
	private InputStream channelIn;

	public Scp(SshParameters params)
	{
		this(params, new SshConfiguration());
	}

	public Scp(SshParameters params, SshConfiguration config)
	{
		this.params = params;
		this.config = config;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void setDebugStream(PrintStream debugStream)
	{
		this.debugStream = debugStream;
	}

	public void addListener(ScpEventListener listener)
	{
		listeners.add(listener);
	}

	public void connect() throws IOException
	{
		interrupted = false;
		try
		{
			session = params.openSession(config, debug ? debugStream : null);
		}
		catch (JSchException e)
		{
			throw new IOException(e.getMessage(), e);
		}
		for (ScpEventListener l : listeners)
		{
			l.connected(new ScpConnectedEvent(this));
		}
	}

	public boolean isConnected()
	{
		Session s = session;
		return s != null && s.isConnected();
	}

	/** Stops the running transfer by closing the connection; the transfer ends with an IOException. */
	public void interrupt()
	{
		interrupted = true;
		ChannelExec c = channel;
		if (c != null)
		{
			c.disconnect();
		}
		Session s = session;
		if (s != null)
		{
			s.disconnect();
		}
	}

	public void disconnect()
	{
		Session s = session;
		if (s == null)
		{
			return;
		}
		interrupt();
		session = null;
		for (ScpEventListener l : listeners)
		{
			l.disconnected(new ScpDisconnectedEvent(this));
		}
	}

	public void upload(File file, String dir) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			send(in, file.length(), toDir(dir), file.getName());
		}
		finally
		{
			in.close();
		}
	}

	public void upload(File file, String dir, String name) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			send(in, file.length(), toDir(dir) + name, name.replace("\\ ", " "));
		}
		finally
		{
			in.close();
		}
	}

	public void upload(InputStream in, long size, String dir, String name) throws IOException
	{
		send(in, size, toDir(dir) + name, name.replace("\\ ", " "));
	}

	/** Copies the remote file into out (flushed, left open). */
	public void download(OutputStream out, String dir, String name) throws IOException
	{
		ChannelExec channel = open("scp -f " + toDir(dir) + name);
		try
		{
			InputStream in = channelIn;
			OutputStream ack = channel.getOutputStream();
			sendAck(ack);
			int type = in.read();
			if (type != 'C')
			{
				throw new IOException("SCP download of " + dir + name + " failed: " + readReply(type, in));
			}
			String header = readLine(in);
			String[] fields = header.split(" ", 3);
			long size = Long.parseLong(fields[1]);
			sendAck(ack);
			byte[] buf = new byte[32768];
			while (size > 0)
			{
				int n = in.read(buf, 0, (int) Math.min(buf.length, size));
				if (n < 0)
				{
					throw new IOException("SCP download of " + dir + name + " ended early");
				}
				out.write(buf, 0, n);
				size -= n;
				fireProgress();
				if (interrupted)
				{
					throw new IOException("SCP transfer interrupted");
				}
			}
			out.flush();
			checkAck(in);
			sendAck(ack);
		}
		finally
		{
			channel.disconnect();
		}
		for (ScpEventListener l : listeners)
		{
			l.download(new ScpFileDownloadedEvent(this));
		}
	}

	private void send(InputStream data, long size, String target, String name) throws IOException
	{
		ChannelExec channel = open("scp -t " + target);
		try
		{
			InputStream in = channelIn;
			OutputStream out = channel.getOutputStream();
			checkAck(in);
			out.write(("C0644 " + size + " " + name + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			checkAck(in);
			byte[] buf = new byte[32768];
			long left = size;
			while (left > 0)
			{
				int n = data.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0)
				{
					throw new IOException("Upload source ended " + left + " bytes short of " + size);
				}
				out.write(buf, 0, n);
				left -= n;
				fireProgress();
				if (interrupted)
				{
					throw new IOException("SCP transfer interrupted");
				}
			}
			out.write(0);
			out.flush();
			checkAck(in);
		}
		finally
		{
			channel.disconnect();
		}
		for (ScpEventListener l : listeners)
		{
			l.upload(new ScpFileUploadedEvent(this));
		}
	}

	private ChannelExec open(String command) throws IOException
	{
		Session s = session;
		if (s == null || !s.isConnected())
		{
			throw new IOException("SCP not connected");
		}
		try
		{
			ChannelExec c = (ChannelExec) s.openChannel("exec");
			c.setCommand(command);
			channelIn = c.getInputStream();
			channel = c;
			c.connect(params.getConnectionTimeout());
			return c;
		}
		catch (JSchException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	private void fireProgress()
	{
		for (ScpEventListener l : listeners)
		{
			l.progress(new ScpTransferProgressEvent(this));
		}
	}

	private static String toDir(String dir)
	{
		return dir.endsWith("/") ? dir : dir + "/";
	}

	private static void sendAck(OutputStream out) throws IOException
	{
		out.write(0);
		out.flush();
	}

	private static void checkAck(InputStream in) throws IOException
	{
		int b = in.read();
		if (b != 0)
		{
			throw new IOException("SCP failed: " + readReply(b, in));
		}
	}

	// 1 (warning) and 2 (error) come with a message line; -1 is a closed connection
	private static String readReply(int b, InputStream in) throws IOException
	{
		if (b == 1 || b == 2)
		{
			return readLine(in);
		}
		return b < 0 ? "connection closed" : "unexpected reply " + b;
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n';)
		{
			if (b < 0)
			{
				throw new IOException("SCP connection closed");
			}
			line.write(b);
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}
}
