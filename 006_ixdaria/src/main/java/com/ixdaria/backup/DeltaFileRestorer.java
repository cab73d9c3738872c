/*
 * Restores each delta version of one backed-up file into the temporary file that the parent set
 * assigns to that version, oldest version first. It returns those files in the same order. If
 * updateRestoreTarget accepts a target as it is, the version's sizes are only counted as sent.
 * Otherwise a RestoreFileTask is built for the version and handed to the job's logger to execute.
 */
package com.ixdaria.backup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * restore the delta files of the given backup file versions.
 */
public class DeltaFileRestorer
		implements RestoreSetConstants
{
	private final RestoreTask job;
	private ArrayList backups;
	private DeltaList deltaInfo;
	private String rootPath;
	private RestoreFileSet parentTask;

	public DeltaFileRestorer(RestoreTask job, RestoreFileSet parentTask, ArrayList backups, DeltaList deltaInfo, String rootPath)
	{
		this.job = job;
		this.parentTask = parentTask;
		this.backups = backups;
		this.deltaInfo = deltaInfo;
		this.rootPath = rootPath;
	}

	public ArrayList restoreDeltas() throws BackupSetException2
	{
		ArrayList oList = new ArrayList();
		if (backups.size() == 0)
			return oList;

		// The caller's list is sorted in place by version date, with "Current" last, so the
		// returned files follow that order.
		Collections.sort(backups, RestoreTask.dateComparator);

		for (int i = 0; i < backups.size(); i++)
		{
			// The interrupt flag is checked before each version, so a stop request ends the loop
			// with an exception instead of a partial list.
			if (job.interrupted)
				throw new BackupSetException2(job.res.getMessage("USER_INTERRUPTED"));
			BackupFile info = (BackupFile) backups.get(i);
			String version = info.getVersion();
			File restoreTarget = parentTask.getDeltaTmpFile(version);
			// The target is added even when no restore task is needed, so every version has one
			// entry in the result.
			oList.add(restoreTarget);
			if (RestoreFileTask.updateRestoreTarget(job.logger, restoreTarget, null, 0L))
			{
				long compressedSize = info.getCompressedSize();
				long predecessorSize = info.getPredecessorSize();
				job.adjustSent(false, false, compressedSize, predecessorSize);
			}
			else
			{
				String msgTemp = job.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
						job.res.getMessage("RESTORE_DELTA_FILE"), version);
				RestoreFileTask t = parentTask.newRestoreTask(info, restoreTarget, null, msgTemp, false, false);
				job.logger.execute(t, new StringBuffer().append("[Restorer][Delta][").append(version).append("] ").append(parentTask.getSetName()).toString());
			}
		}
		return oList;
	} // restoreDeltas
}
