/*
 * Specialises FileUpdateTask for Notes sets: the constructor takes name before updateRight but
 * passes it last to the superclass, and isSupported always returns true.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.core.bset.file.FileCopyTask;
import com.ixdaria.obc.core.bset.file.FileUpdateInfo;
import com.ixdaria.obc.core.bset.file.FileUpdateTask;

public class NotesFileUpdateTask extends FileUpdateTask
{

	public NotesFileUpdateTask(JobContext jobContext, BackupSetInfo settings, FileUpdateInfo updateInfo, BackupSetEvent event, String name,
			boolean updateRight, boolean useAsyncBuilder, FileCopyTask parentTask)
	{
		super(jobContext, settings, updateInfo, event, updateRight, useAsyncBuilder, parentTask, name);
	}

	/**
	 * No check of settings or file takes place here.
	 */
	protected boolean isSupported()
	{
		return true;
	}
}
