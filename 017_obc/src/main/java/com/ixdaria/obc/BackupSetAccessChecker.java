/*
 * Checks on a background thread whether a backup set's file can be opened for reading and writing,
 * then records one BSET entry in either the success or the failure list. The constructor loads the
 * set to get its display name and opens the file as the path's parent directory joined with the
 * id. Callers poll isDone before reading the lists.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcHome;

import java.io.File;
import java.util.ArrayList;

public class BackupSetAccessChecker implements Runnable
{
	private final LocalCopyDeleteTask owner;
	private String   parentDir;
	private String   fileName;
	private AccessCheckCallback callback;
	private String   backupSetName;
	private ArrayList successes, failures;
	private volatile boolean  done;

	public BackupSetAccessChecker(LocalCopyDeleteTask owner, ObcHome obh, String filePath, String id, AccessCheckCallback cb)
	{
		this.owner = owner;

		successes = new ArrayList();
		failures  = new ArrayList();
		done      = false;

		parentDir = (new File(filePath)).getParent();
		fileName  = id;
		
		callback = cb;

		BackupSet bs = BackupSet.load(obh, filePath, id);
		backupSetName = bs.getName();
	}

	public ArrayList getSuccesses()
	{
		return successes;
	}

	public ArrayList getFailures()
	{
		return failures;
	}

	public boolean isDone()
	{
		return done;
	}

	public void run()
	{
		BackupFile bfile = null;
		// The owner's delete listener stays attached only for the check, so events raised while
		// opening reach it; the finally block detaches it.
		LocalCopyDeleteTask.getEventSource(owner).addListener(LocalCopyDeleteTask.getDeleteListener(owner));
		try {
			bfile = ObcHome.fileManager.open(parentDir, fileName, null, "rw", LocalCopyDeleteTask.getEventSource(owner));
			bfile.checkAccess();
			successes.add(new DeleteItemEntry(0L, backupSetName, "", "", "BSET"));
		} catch (Exception e) {
			failures.add(new DeleteItemEntry(0L, backupSetName, "", "", "BSET"));
			if (LocalCopyDeleteTask.isDebug()) e.printStackTrace();
		} finally {
			if (bfile != null) {
				try {
					ObcHome.fileManager.close(bfile);
				} catch (Exception e) {
					if (LocalCopyDeleteTask.isDebug()) e.printStackTrace();
				}
			}
			// Set in finally, so isDone also turns true after a failure; volatile lets a polling
			// thread see the change.
			done = true;
			LocalCopyDeleteTask.getEventSource(owner).removeListener(LocalCopyDeleteTask.getDeleteListener(owner));
		}
	}
}
