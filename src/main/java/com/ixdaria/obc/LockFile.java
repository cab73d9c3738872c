package com.ixdaria.obc;

import java.io.File;

import lombok.SneakyThrows;

/**
 * An IPC marker file (running, stop, upload, interrupt ...) whose release does not declare the
 * IOException of a failed delete; callers that care catch it as an Exception.
 */
public class LockFile extends IpcMarkerFile
{
	public LockFile(File file)
	{
		super(file);
	}

	public LockFile(File file, long timeout)
	{
		super(file, timeout);
	}

	@SneakyThrows
	public void release()
	{
		super.release();
	}
}
