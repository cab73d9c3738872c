package com.ixdaria.obc.core.bset.file.cdp;

import java.io.File;
import java.util.Comparator;

/**
 * Orders the change lists a stopped CDP service left behind, the oldest first, so that their
 * changes are sent in the order they were seen.
 */
public class RunCDP$4 implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		long t1 = ((File) o1).lastModified();
		long t2 = ((File) o2).lastModified();
		return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
	}
}
