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

	/** Trace output of the file moves and deletes: system property com.ixdaria.afc.bfs.trace=true. */
	public static final boolean traceEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.trace"));

	/** The separator of the folder levels a path's hash is spread over. */
	public static final String separator = java.io.File.separator;

	/** Debug output of the backup file system: system property com.ixdaria.afc.bfs.debug=true. */
	public static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.debug"));

	/** Job names sort in time order as plain strings. */
	public static final Comparator JOB_NAME_COMPARATOR = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			return ((String) o1).compareTo((String) o2);
		}
	};

	public static final Comparator jobNameComparator = JOB_NAME_COMPARATOR;

	public static final Comparator reverseJobNameComparator = java.util.Collections.reverseOrder(JOB_NAME_COMPARATOR);

	/**
	 * Job names, or backup file entries by the job they are in, oldest first.
	 */
	public static final Comparator fileComparator = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			String job1 = o1 instanceof FileEntry ? ((FileEntry) o1).getInBackupJob() : (String) o1;
			String job2 = o2 instanceof FileEntry ? ((FileEntry) o2).getInBackupJob() : (String) o2;
			return job1.compareTo(job2);
		}
	};
}
