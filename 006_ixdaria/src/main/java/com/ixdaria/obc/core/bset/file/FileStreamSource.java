/*
 * A BackupSetBasic built from site, backup set, destination and storage IDs plus a job event
 * handler, whose isLinkOrDelta opens a backup file's input stream wrapped in an
 * InputStreamWrapper.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.util.InputStreamWrapper;
import com.ixdaria.backup.BackupFile;
import com.ixdaria.backup.BackupSetBasic;
import com.ixdaria.backup.BackupSetException;
import com.ixdaria.backup.OpenIndexException;

import java.io.InputStream;

public class FileStreamSource extends BackupSetBasic
{
	public FileStreamSource(String siteID, String backupSetID, String destination, String storageID, EventHandler jobEvent) throws BackupSetException, OpenIndexException
	{
		super(siteID, backupSetID, destination, false, null, storageID, jobEvent);
	}

	public final InputStream isLinkOrDelta(BackupFile bf)
	{
		try
		{
			InputStream sourceIn = bf.getInputStream();
			return new InputStreamWrapper(sourceIn);
		}
		catch (Throwable t)
		{
			// Any Throwable from opening, checked ones included, propagates unchanged; sneakyThrow
			// always throws, so this throw never runs.
			throw FileStreamSource.<RuntimeException>sneakyThrow(t);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T) t;
	}

}
