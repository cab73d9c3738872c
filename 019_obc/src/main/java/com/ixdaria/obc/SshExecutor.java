package com.ixdaria.obc;

import com.ixdaria.afc.vmware.VMwareBackupManager;
import com.ixdaria.obc.core.ObcLog;
import com.jscape.inet.scp.Scp;
import com.jscape.inet.ssh.Ssh;
import com.jscape.inet.ssh.SshConfiguration;
import com.jscape.inet.ssh.SshException;
import com.jscape.inet.ssh.transport.AlgorithmFactory;
import com.jscape.inet.ssh.util.SshParameters;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import com.ixdaria.backup.CancelCheck;

/**
 * Runs commands and transfers files over SSH, using a host, port and credentials fixed at
 * construction. upload and download each open a new SCP session, escape spaces in remote paths,
 * attach a ScpProgressListener for cancellation and disconnect in a finally block. execute wraps
 * the command between echoed header and footer markers, waits until SshOutputListener has seen the
 * footer, and returns the trimmed text between the markers. Every connection uses a configuration
 * that adds AES-CBC ciphers.
 */
public class SshExecutor
{
	// The markers are echoed in two quoted halves, so the echoed command line
	// itself never contains the complete marker text.
	private static final String headerStart = "'" + "23/7/43/13/80/24/147/44/269/SshHeader/1/61/80/33/98/87/49/89".substring(0, 33) + "'";

	private static final String headerEnd = "'" + "23/7/43/13/80/24/147/44/269/SshHeader/1/61/80/33/98/87/49/89".substring(33) + "'";

	private static final String footerStart = "'" + "2/3/5/7/11/13/19/17/10/6/7/SshFooter/1/2/3/5/8/13/21/20/11/5".substring(0, 33) + "'";

	private static final String footerEnd = "'" + "2/3/5/7/11/13/19/17/10/6/7/SshFooter/1/2/3/5/8/13/21/20/11/5".substring(33) + "'";

	private String host;

	private int port;

	private String username;

	private String password;

	public SshExecutor(String host, int port, String username, String password)
	{
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	public void upload(String srcPath, String dstDir, String dstFile, CancelCheck check)
	{
		try
		{
			// The directory and file name are passed to Scp separately, so the directory gets a
			// trailing slash, and spaces are escaped with a backslash; "my dir" becomes "my\
			// dir/".
			if(!dstDir.endsWith("/"))
			{
				dstDir += "/";
			}
			
			if (dstDir.contains(" "))
			{
				dstDir = dstDir.replaceAll(" ", "\\\\ ");
			}
			
			if (dstFile.contains(" "))
			{
				dstFile = dstFile.replaceAll(" ", "\\\\ ");
			}
			
			SshParameters sshParams = new SshParameters(host, port, username, password);
			Scp scp = new Scp(sshParams, createConfiguration());
			
			if (ObcLog.enabled || VMwareBackupManager.debug)
			{
				scp.setDebug(true);
				scp.setDebugStream(System.out);
			}
			
			scp.addListener(new ScpProgressListener(scp, check));
			
			// 1 * 60 * 60 * 1000 = 3600000 ms, one hour.
			sshParams.setConnectionTimeout(1 * 60 * 60 * 1000);
			try
			{
				scp.connect();
				scp.upload(new File(srcPath), dstDir, dstFile);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// The finally block still disconnects and ignores its own failure, so that failure
				// cannot replace this exception.
				throw e;
			}
			finally
			{
				try
				{
					scp.disconnect();
				}
				catch (Throwable e)
				{
					// supress exception thrown by disconnect();
				}
			}
		}
		catch (Throwable t)
		{
			// Rethrows checked exceptions unchanged without declaring them, so callers still
			// receive the original IOException type.
			throw sneakyThrow(t);
		}
	}
	
	public void download(String srcDir, String srcFile, String dstDir,
	    String dstFile, CancelCheck check)
	{
		try
		{
			BufferedOutputStream bos;
			// The local file is opened before connecting, so it exists even when the download then
			// fails.
			if(!dstDir.endsWith(File.separator))
			{
				dstDir += File.separatorChar;
			}
			
			bos = new BufferedOutputStream(new FileOutputStream(
			    dstDir + dstFile));

			SshParameters sshParams = new SshParameters(host, port, username, password);
			sshParams.setConnectionTimeout(1 * 60 * 60 * 1000);
			Scp scp = new Scp(sshParams, createConfiguration());
			
			if (ObcLog.enabled || VMwareBackupManager.debug)
			{
				scp.setDebug(true);
				scp.setDebugStream(System.out);
			}
			
			scp.addListener(new ScpProgressListener(scp, check));
			
			// Replace all " " that contained in srcDir or srcFile with "\\ " so
			// Scp.download() works fine.
			if (srcDir.contains(" "))
			{
				srcDir = srcDir.replaceAll(" ", "\\\\ ");
			}

			if (srcFile.contains(" "))
			{
				srcFile = srcFile.replaceAll(" ", "\\\\ ");
			}

			try
			{
				scp.connect();
				scp.download(bos, srcDir, srcFile);
			}
			catch (IOException e)
			{
				if (VMwareBackupManager.debug)
				{
					System.out.println("Secsh: failed to copy from remote: " + srcDir
					    + srcFile);
					e.printStackTrace();
				}
				throw e;
			}
			finally
			{
				try
				{
					scp.disconnect();
				}
				catch (Throwable e)
				{
					// supress exception thrown by disconnect();
				}
				// Closed after the disconnect attempt, on success and on failure alike.
				bos.close();
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}
	
	public String execute(String cmd)
	{
		SshParameters sshParams = new SshParameters(host, port, username, password);
		// Four minutes, the same limit used while waiting for the footer below.
		sshParams.setConnectionTimeout(4*60*1000);
		Ssh ssh = new Ssh(sshParams, createConfiguration());
		
		if (ObcLog.enabled || VMwareBackupManager.debug)
		{
			ssh.setDebug(true);
			ssh.setDebugStream(System.out);
		}
		
		SshOutputListener outputListener = new SshOutputListener(this);
		ssh.addSshListener(outputListener);
		ssh.connect();
		OutputStream outputStream = ssh.getOutputStream();
		
		// Semicolons make the footer echo run even when cmd fails; the trailing newline ends the
		// line sent to the remote shell.
		String command = "echo " + headerStart + headerEnd + " ;  " + cmd + "  ;   echo " + footerStart
		    + footerEnd + "\n";
		try
		{
			byte[] data = command.getBytes("UTF-8");			
			// Sends the bytes in 32-byte chunks and then the remainder; 70 bytes go out as 32, 32
			// and 6.
			int bucketSize = 32;
			int bucketCount = data.length / bucketSize;
			int remain = data.length % bucketSize;
			for (int i = 0; i < bucketCount; i++)
			{
				outputStream.write(data, i * bucketSize, bucketSize);
			}
			if (remain > 0)
			{
				outputStream.write(data, bucketCount * bucketSize, remain);
			}			
		}
		catch (IOException e)
		{
			throw new SshException(e.getMessage());
		}

		int timeWait = 0;
		// Each failed wait adds 1500 ms to the count whatever time actually passed; the timeout
		// fires after 161 waits, when the count reaches 241500 and exceeds 240000.
		while (!outputListener.waitForFooter(1500))
		{
			timeWait += 1500;
			if (timeWait > (4*60*1000))
			{
				throw new SshException("Execute command via ssh timeout!");
			}
		}
		ssh.disconnect();
		String result = outputListener.output.toString();
		// Only the echo output can hold the joined marker; start is then moved past it to the
		// first byte of the command's output.
		int start = result.lastIndexOf("23/7/43/13/80/24/147/44/269/SshHeader/1/61/80/33/98/87/49/89");

		if (start == -1)
		{
			throw new SshException("Corrupted result received from remote server via ssh");
		}
		start += "23/7/43/13/80/24/147/44/269/SshHeader/1/61/80/33/98/87/49/89".length();
		
		// Searching from start means only a footer after the header counts.
		int end = result.indexOf("2/3/5/7/11/13/19/17/10/6/7/SshFooter/1/2/3/5/8/13/21/20/11/5", start);

		if (end == -1)
		{
			throw new SshException("Corrupted result received from ssh");
		}

		return result.substring(start, end).trim();
	}
	
	/**
	 * Adds AES in CBC mode with 16-, 24- and 32-byte keys to the transport's algorithm factory.
	 */
	private static SshConfiguration createConfiguration()
	{
		SshConfiguration sshConfig = new SshConfiguration();
		AlgorithmFactory algorithmFactory = sshConfig
		    .getTransportConfiguration().getAlgorithmFactory();
		
		algorithmFactory.addCipher(Ssh.ENCRYPTION_ALG_AES128_CBC, "AES/CBC/NoPadding", 16);
		algorithmFactory.addCipher(Ssh.ENCRYPTION_ALG_AES192_CBC, "AES/CBC/NoPadding", 24);
		algorithmFactory.addCipher(Ssh.ENCRYPTION_ALG_AES256_CBC, "AES/CBC/NoPadding", 32);
		
		return sshConfig;
	}

	// Rethrows any exception, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
