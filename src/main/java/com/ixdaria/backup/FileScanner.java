package com.ixdaria.backup;

import com.ixdaria.afc.util.VersionedFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The timed folder of com.ixdaria.afc.util.FileScanner (see DirectoryCleaner) under the name and
 * with the member names the backup classes use.
 */
public class FileScanner extends com.ixdaria.afc.util.FileScanner
{
	/**
	 * The suffix a copy made at the time gets, ".yyyy-MM-dd-HH-mm-ss-SSS.ADD".
	 */
	public final String getSuffix(long time)
	{
		return getAddSuffix(time);
	}

	public final String getDateTimeSuffix(long time)
	{
		return getAddSuffix(time);
	}

	/**
	 * The entry of a file of the folder: its original path (the name without the time suffix), the
	 * file itself and its size.
	 */
	public final PathEntry getPathEntry(String path)
	{
		java.io.File file = new java.io.File(path);
		String originalPath = parseFileName(path).getOriginalPath();
		return new PathEntry(this, originalPath, path, path, new java.io.File(originalPath).getName(), file.length());
	}

	public final PathEntry getEntry(String path)
	{
		return getPathEntry(path);
	}

	public final PathEntry getFileView(String path)
	{
		return getPathEntry(path);
	}

	public final PathEntry getFileDetail(String path)
	{
		return getPathEntry(path);
	}

	/**
	 * Brings the folder to its state at the time (see rollForward) before it is listed.
	 */
	public final void prepare(File folder, long time, boolean recurse)
	{
		rollForward(folder, time, recurse);
	}

	public final void scan(File folder, long time, boolean recurse)
	{
		rollForward(folder, time, recurse);
	}

	public final Collection getEntries(File folder, long time)
	{
		return listEntries(folder, time);
	}

	/**
	 * The file a copy of path made at the time is written to, path with the ".ADD" time suffix.
	 */
	public final String resolveFilePath(String path, long time)
	{
		return newTimedFile(path, time, "ADD").getTimedName();
	}

	/**
	 * The files of the folder as of the time, each as the entry of its latest version.
	 */
	public final Collection listEntries(File folder, long time)
	{
		Collection files = listFiles(folder, time);
		Collection entries = new ArrayList(files.size());
		for (Iterator it = files.iterator(); it.hasNext();)
		{
			entries.add(getPathEntry(((VersionedFile) it.next()).getFile().getPath()));
		}
		return entries;
	}
}
