package com.ixdaria.encryptedio;

import java.io.File;

/**
 * Where the local copy of a backup is kept: a folder named after the set's ID in the local copy
 * folder, and in it a folder for each backup session.
 */
public class LocalCopyPaths
{
	/** The folder of one session's files in the local copy folder. */
	public static File getZipFile(String localDestPath, String backupSetId, String sessionName)
	{
		return new File(new File(localDestPath, backupSetId), sessionName);
	}
}
