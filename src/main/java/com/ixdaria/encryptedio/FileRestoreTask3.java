package com.ixdaria.encryptedio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Restores a VM's file onto its host: the file is restored as any other into the restore folder
 * (the target's path below it, unless the target is there already), then written to the host's
 * path through the host, given its backed-up modified time there, and removed from the restore
 * folder.
 */
public class FileRestoreTask3 extends FileRestoreTask2
{
	private final String hostPath;
	private final long modDate;
	private final VmHost vmHost;

	public FileRestoreTask3(RestoreContext manager, BackupEntry entry, File targetFile, String hostPath, long modDate, VmHost vmHost)
	{
		super(manager, entry, targetFile.getPath().startsWith(new File(manager.restoreRoot).getPath()) ? targetFile
			: new File(manager.restoreRoot, targetFile.getPath()), manager.restoreName);
		this.hostPath = hostPath;
		this.modDate = modDate;
		this.vmHost = vmHost;
	}

	public void restore() throws RestoreException, InterruptedException
	{
		super.restore();
		// the file is complete once the restore's tasks are done
		while (manager.logger.getTaskCount() > 0)
			Thread.sleep(200);
		if (!target.isFile())
			return;
		try
		{
			InputStream in = new FileInputStream(target);
			try
			{
				OutputStream out = vmHost.createOutputStream(hostPath, target.length());
				try
				{
					byte[] buffer = new byte[65536];
					for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
						out.write(buffer, 0, n);
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				in.close();
			}
			vmHost.setLastModified2(hostPath, modDate);
		}
		catch (IOException e)
		{
			String msg = manager.messages.getMessage(manager.errorKey, hostPath, e.getMessage());
			manager.ui.logError(msg);
			manager.ui.logDetail(msg, hostPath, -1);
		}
		finally
		{
			target.delete();
		}
	}
}
