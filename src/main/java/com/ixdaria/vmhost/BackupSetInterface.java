package com.ixdaria.vmhost;

import java.util.Comparator;

/**
 * Constants of the backup set file system. A listing entry ends with its backup job: a job id of
 * the form yyyy-MM-dd-HH-mm-ss, "Current" or "ALL".
 */
public interface BackupSetInterface
{
	int BACKUP_JOB_LENGTH = "yyyy-MM-dd-HH-mm-ss".length();
	int jobSuffixLength = BACKUP_JOB_LENGTH;

	int CURRENT_JOB_LENGTH = "Current".length();
	int currentLength = CURRENT_JOB_LENGTH;

	int ALL_JOBS_LENGTH = "ALL".length();
	int allLength = ALL_JOBS_LENGTH;

	/** Job ids sort by time as text; "Current" sorts after every id. */
	Comparator jobNameOrder = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			return ((String) o1).compareTo((String) o2);
		}
	};

	Comparator JOB_ORDER = jobNameOrder;
	Comparator ASCENDING_JOB_ORDER = jobNameOrder;
	Comparator DESCENDING_JOB_ORDER = java.util.Collections.reverseOrder(jobNameOrder);

	/** The separator of the folder levels a path's hash is spread over. */
	String separator = java.io.File.separator;

	/** Job names, or backup file entries by the job they are in, oldest first. */
	Comparator fileComparator = com.ixdaria.encryptedio.BackupEventSource.fileComparator;

	/** Set to Base64-encode every path and mail header written to the restore list. */
	boolean encryptAllFiles = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.vmhost.BackupSetInterface.encryptAllFiles"));

	boolean debugListing = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.vmhost.BackupSetInterface.debugListing"));

	boolean deleteTraceEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.vmhost.BackupSetInterface.deleteTraceEnabled"));

	boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.vmhost.BackupSetInterface.debug"));

	boolean debugLogging = DEBUG;

	boolean verboseLogging = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.vmhost.BackupSetInterface.verbose"));

	boolean debugFileOps = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.vmhost.BackupSetInterface.debugFileOps"));

	boolean debugReplication = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.vmhost.BackupSetInterface.debugReplication"));

	boolean debugRetention = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.vmhost.BackupSetInterface.debugRetention"));
}
