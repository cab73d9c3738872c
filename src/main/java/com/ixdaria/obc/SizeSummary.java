package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.ixdaria.backup.CancelCheck;

/**
 * Access to a Linux-based hypervisor over ssh: commands run through SshExecutor, files come and go
 * by scp. uploadFile opens the access with the host's login, connect ends it, executeCommand
 * tests it; the sizes of a listing are read from "ls -l".
 */
public class SizeSummary extends RemoteAccess
{
	protected String host;

	protected int port;

	protected String user;

	protected String password;

	protected SshExecutor executor = null;

	/**
	 * Runs a harmless command with the login; null when it ran, else why it did not.
	 */
	public String executeCommand(final String host, final int port, final String user, final String password)
	{
		try
		{
			new SshExecutor(host, port, user, password).execute("echo");
			return null;
		}
		catch (Throwable t)
		{
			return "Cannot run a command on " + host + ":" + port + " via ssh: " + t.getMessage();
		}
	}

	public void uploadFile(final String host, final int port, final String user, final String password) throws IOException
	{
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		executor = new SshExecutor(host, port, user, password);
		String rc = executeCommand(host, port, user, password);
		if (rc != null)
		{
			executor = null;
			throw new IOException(rc);
		}
	}

	/**
	 * Ends the access; each command opened and closed its own connection, so only the login is
	 * dropped.
	 */
	public void connect() throws IOException
	{
		executor = null;
	}

	protected SshExecutor getExecutor() throws IOException
	{
		if (executor == null)
		{
			throw new IOException("No ssh access to the hypervisor");
		}
		return executor;
	}

	protected String run(String command) throws IOException
	{
		try
		{
			return getExecutor().execute(command);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Throwable t)
		{
			throw new IOException(t.getMessage(), t);
		}
	}

	protected static String quote(String path)
	{
		return "'" + path.replace("'", "'\\''") + "'";
	}

	/**
	 * Hands each regular file of an "ls -l" listing of the path to the callback with its size;
	 * the name is the last column.
	 */
	protected void listSizes(String path, SizeCallback callback) throws IOException
	{
		String output = run("ls -l " + quote(path) + " 2>/dev/null");
		String[] lines = output.split("\n");
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i].trim();
			if (!line.startsWith("-"))
			{
				continue;
			}
			String[] columns = line.split("\\s+", 9);
			if (columns.length < 9)
			{
				continue;
			}
			try
			{
				callback.accept(columns[8], Long.parseLong(columns[4]));
			}
			catch (NumberFormatException e)
			{
			}
		}
	}

	/**
	 * The full paths of the files in the folder, smallest first.
	 */
	public List listFiles(final String remoteDir)
	{
		String dir = remoteDir.endsWith("/") ? remoteDir : remoteDir + "/";
		SizeMapCollector collector = new SizeMapCollector(this);
		try
		{
			listSizes(dir, collector);
		}
		catch (IOException e)
		{
			return new ArrayList();
		}
		List entries = new ArrayList(collector.entries.entrySet());
		Collections.sort(entries, new EntryValueComparator(this));
		List files = new ArrayList();
		for (Iterator it = entries.iterator(); it.hasNext();)
		{
			String name = (String) ((Map.Entry) it.next()).getKey();
			files.add(name.startsWith("/") ? name : dir + name);
		}
		return files;
	}

	/**
	 * The size of the file, or the total of a folder's files; 0 when there is nothing there.
	 */
	public long getFileSize(final String fileName)
	{
		SizeSumCollector collector = new SizeSumCollector(this);
		try
		{
			listSizes(fileName, collector);
		}
		catch (IOException e)
		{
			return 0;
		}
		return collector.total;
	}

	/**
	 * Orders the files of the list by their size, smallest first, for the copy that takes them
	 * next; no file is deleted.
	 */
	public void deleteFiles(final List filesToDelete)
	{
		SizeMapCollector collector = new SizeMapCollector(this);
		for (int i = 0; i < filesToDelete.size(); i++)
		{
			String file = (String) filesToDelete.get(i);
			collector.accept(file, getFileSize(file));
		}
		List entries = new ArrayList(collector.entries.entrySet());
		Collections.sort(entries, new EntryValueComparator(this));
		filesToDelete.clear();
		for (Iterator it = entries.iterator(); it.hasNext();)
		{
			filesToDelete.add(((Map.Entry) it.next()).getKey());
		}
	}

	/**
	 * Downloads srcDir + srcFile into the local folder dstDir under the name dstName.
	 */
	public void copyDirectory(final String srcDir, final String srcFile, final String dstDir, final String dstName, final CancelCheck cc) throws IOException
	{
		getExecutor();
		new File(dstDir).mkdirs();
		try
		{
			executor.download(srcDir.endsWith("/") ? srcDir : srcDir + "/", srcFile, dstDir, dstName, cc);
		}
		catch (Throwable t)
		{
			throw t instanceof IOException ? (IOException) t : new IOException(t.getMessage(), t);
		}
	}

	/**
	 * Uploads the local file srcDir + srcFile into the hypervisor's folder dstDir.
	 */
	public void copyFile(final String srcDir, final String srcFile, final String dstDir, final CancelCheck cc) throws IOException
	{
		getExecutor();
		try
		{
			executor.upload(new File(srcDir, srcFile).getPath(), dstDir, srcFile, cc);
		}
		catch (Throwable t)
		{
			throw t instanceof IOException ? (IOException) t : new IOException(t.getMessage(), t);
		}
	}

	public boolean exists(final String path) throws IOException
	{
		return "Y".equals(run("if [ -e " + quote(path) + " ]; then echo Y; else echo N; fi"));
	}

	public void deleteRemoteFile(final String remoteFilePath) throws IOException
	{
		run("rm -f " + quote(remoteFilePath));
	}
}
