package com.jscape.inet.ssh;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.Session;
import com.jscape.inet.ssh.util.SshParameters;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the interactive shell client of the commercial SSH/SCP library the code was written
 * against, over JSch (com.github.mwiede:jsch). {@link #connect()} opens a shell channel (no
 * terminal), what is written to {@link #getOutputStream()} goes to the shell at once, and all the
 * shell prints (output and errors) reaches the listeners as text.
 */
public class Ssh
{
	public static final String ENCRYPTION_ALG_AES128_CBC = "aes128-cbc";

	public static final String ENCRYPTION_ALG_AES192_CBC = "aes192-cbc";

	public static final String ENCRYPTION_ALG_AES256_CBC = "aes256-cbc";

	private final SshParameters params;

	private final SshConfiguration config;

	private final List<SshListener> listeners = new CopyOnWriteArrayList<SshListener>();

	private boolean debug;

	private PrintStream debugStream = System.out;

	private Session session;

	private ChannelShell channel;

	private OutputStream output;

	public Ssh(SshParameters params)
	{
		this(params, new SshConfiguration());
	}

	public Ssh(SshParameters params, SshConfiguration config)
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

	public void addSshListener(SshListener listener)
	{
		listeners.add(listener);
	}

	public void connect()
	{
		InputStream stdout;
		InputStream stderr;
		try
		{
			session = params.openSession(config, debug ? debugStream : null);
			channel = (ChannelShell) session.openChannel("shell");
			channel.setPty(false);
			stdout = channel.getInputStream();
			stderr = channel.getExtInputStream();
			final OutputStream stdin = channel.getOutputStream();
			output = new FilterOutputStream(stdin)
			{
				public void write(byte[] b, int off, int len) throws IOException
				{
					stdin.write(b, off, len);
					stdin.flush();
				}
			};
			channel.connect(params.getConnectionTimeout());
		}
		catch (Exception e)
		{
			disconnect();
			throw new SshException(e.getMessage());
		}
		for (SshListener l : listeners)
		{
			l.connected(new SshConnectedEvent(this));
		}
		startReader(stdout);
		startReader(stderr);
	}

	public OutputStream getOutputStream()
	{
		return output;
	}

	public void disconnect()
	{
		if (session == null)
		{
			return;
		}
		if (channel != null)
		{
			channel.disconnect();
		}
		session.disconnect();
		session = null;
		channel = null;
		for (SshListener l : listeners)
		{
			l.disconnected(new SshDisconnectedEvent(this));
		}
	}

	private void startReader(final InputStream in)
	{
		Thread reader = new Thread("Ssh reader")
		{
			public void run()
			{
				try
				{
					Reader r = new InputStreamReader(in, StandardCharsets.UTF_8);
					char[] buf = new char[4096];
					for (int n; (n = r.read(buf)) > 0;)
					{
						fireData(new String(buf, 0, n));
					}
				}
				catch (IOException e)
				{
					// the channel was closed
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	private synchronized void fireData(String data)
	{
		for (SshListener l : listeners)
		{
			l.dataReceived(new SshDataReceivedEvent(this, data));
		}
	}
}
