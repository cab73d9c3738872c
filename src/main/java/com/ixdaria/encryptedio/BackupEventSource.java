package com.ixdaria.encryptedio;

import java.util.Comparator;

/**
 * Constants shared by the classes that read and write backup jobs.
 */
public interface BackupEventSource
{
	/** Length of a job name: yyyy-MM-dd-HH-mm-ss. */
	public static final int JOB_NAME_LENGTH = "yyyy-MM-dd-HH-mm-ss".length();

	/** Length of the "ALL" job marker. */
	public static final int ALL_JOB_NAME_LENGTH = "ALL".length();

	/** Length of the "Current" job marker. */
	public static final int CURRENT_JOB_NAME_LENGTH = "Current".length();

	public static final boolean ALWAYS_ENCODE = false;

	public static final boolean verboseDebug = false;

	public static final boolean DEBUG_RESTORE = false;

	/** Job names sort in time order as plain strings. */
	public static final Comparator JOB_NAME_COMPARATOR = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			return ((String) o1).compareTo((String) o2);
		}
	};
}
