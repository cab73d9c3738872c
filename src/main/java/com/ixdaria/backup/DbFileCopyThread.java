package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;

/**
 * Copies one database file of an OracleDbBackupEngine with the operating system's copy command
 * ("copy /Y" on Windows, "cp -f" elsewhere), as the engine's stored procedure copyFileNative does
 * on the server. The running process is kept in the engine, so a stop can end it.
 */
class DbFileCopyThread extends Thread
{
	private final OracleDbBackupEngine engine;
	private final String src;
	private final File destDir;
	private final String dest;
	private final File destFile;

	DbFileCopyThread(OracleDbBackupEngine engine, String src, File destDir, String dest, File destFile)
	{
		this.engine = engine;
		this.src = src;
		this.destDir = destDir;
		this.dest = dest;
		this.destFile = destFile;
	}

	public final void run()
	{
		String[] cmd = PlatformFlags.isWindows
			? new String[] { "cmd.exe", "/C", "copy", "/Y", src, dest }
			: new String[] { "cp", "-f", src, dest };
		Process process = null;
		try
		{
			if (OracleDbBackupEngine.isDebug())
			{
				System.out.println("[DbFileCopyThread.run] Copying \"" + src + "\" to \"" + destDir + "\"");
			}
			process = OracleDbBackupEngine.setCopyProcess(engine, Runtime.getRuntime().exec(cmd));
			int exitValue = process.waitFor();
			if (exitValue != 0 && OracleDbBackupEngine.getEvent(engine) != null)
			{
				String msg = "[DbFileCopyThread.run] Copying '" + src + "' to '" + destFile + "' ended with exit code " + exitValue;
				OracleDbBackupEngine.getEvent(engine).fireLogErrorEvent(msg);
			}
		}
		catch (Exception e)
		{
			if (OracleDbBackupEngine.getEvent(engine) != null)
			{
				OracleDbBackupEngine.getEvent(engine).fireLogErrorEvent("[DbFileCopyThread.run] " + e.getMessage());
			}
		}
		finally
		{
			if (process != null)
			{
				try { process.getOutputStream().close(); } catch (IOException ignored) { }
				try { process.getInputStream().close(); } catch (IOException ignored) { }
				try { process.getErrorStream().close(); } catch (IOException ignored) { }
				process.destroy();
			}
		}
	}
}
