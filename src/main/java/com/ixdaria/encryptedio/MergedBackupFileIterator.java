package com.ixdaria.encryptedio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Merges the listings of a path in several jobs of a backup set into one listing, sorted by path.
 * With a job name given, the versions backed up after that job are left out (an entry whose backup
 * job is no job time, as a folder entry of Current, stays). With <code>asOf</code> set, the
 * listings are of Current and the jobs after the job, which hold the versions the set had at that
 * job: only the newest version of each path and type is kept. At listing level "DIR" the
 * directories come first. Versions of the same path come newest job first, or oldest first when
 * <code>ascending</code> is set.
 */
public class MergedBackupFileIterator implements Iterator
{
	private final Iterator merged;

	public MergedBackupFileIterator(List iterators, BackupFileSystem2 fileSystem, String jobName,
	                                String listLevel, boolean asOf)
	{
		this(iterators, fileSystem, jobName, listLevel, asOf, false);
	}

	public MergedBackupFileIterator(List iterators, BackupFileSystem2 fileSystem, String jobName,
	                                String listLevel, boolean asOf, final boolean ascending)
	{
		ArrayList entries = new ArrayList();
		for (Iterator i = iterators.iterator(); i.hasNext(); )
		{
			Iterator files = (Iterator) i.next();
			if (files == null)
				continue;

			while (files.hasNext())
			{
				FileEntry fe = (FileEntry) files.next();
				if (fe == null)
					continue;

				if (jobName != null && jobName.length() > 0 && fe.getBackupJob() != null
				    && fe.getLongBackupJob() != -1 && fe.getBackupJob().compareTo(jobName) > 0)
					continue;
				entries.add(fe);
			}
		}

		final boolean dirsFirst = "DIR".equals(listLevel);
		Collections.sort(entries, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				FileEntry f1 = (FileEntry) o1;
				FileEntry f2 = (FileEntry) o2;

				if (dirsFirst && f1.isDir() != f2.isDir())
					return f1.isDir() ? -1 : 1;

				int comp = str(f1.getFullPath()).compareTo(str(f2.getFullPath()));
				if (comp != 0)
					return comp;

				comp = str(f1.getBackupJob()).compareTo(str(f2.getBackupJob()));
				return ascending ? comp : -comp;
			}
		});

		if (asOf && jobName != null && jobName.length() > 0)
		{
			if (ascending)
				Collections.reverse(entries);
			HashSet paths = new HashSet();
			for (Iterator i = entries.iterator(); i.hasNext(); )
			{
				FileEntry fe = (FileEntry) i.next();
				if (!paths.add(fe.getFullPath() + "\u0000" + fe.getType()))
					i.remove();
			}
			if (ascending)
				Collections.reverse(entries);
		}

		merged = entries.iterator();
	}

	private static String str(String s)
	{
		return s == null ? "" : s;
	}

	public boolean hasNext()
	{
		return merged.hasNext();
	}

	public Object next()
	{
		return merged.next();
	}

	public void remove()
	{
		throw new UnsupportedOperationException();
	}
}
