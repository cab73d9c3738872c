/*
 * Specialises FileCopyTask for Notes sets; the constructor forwards its arguments as given, and
 * getFileType reports 256 for every path, the code NotesFileTypeResolver gives to Notes database
 * files.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.core.bset.file.FileCopyContext;
import com.ixdaria.obc.core.bset.file.FileCopyTask;

public class NotesFileCopyTask extends FileCopyTask
{

	public NotesFileCopyTask(FileCopyContext copyContext, JobContext jobContext, BackupSetInfo settings, String type, BackupSetEvent event,
			String name, boolean enableDebugLog)
	{
		super(copyContext, jobContext, settings, type, event, name, enableDebugLog);
	}

	protected int getFileType(String file)
	{
		return 256;
	}

}
