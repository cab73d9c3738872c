package com.ixdaria.backup;

import java.util.Comparator;
import java.util.regex.Pattern;

/**
 * Shared constants. Implementing classes use them without qualification. Each flag is read once at
 * class load and is true only for "true" in any case.
 */
public interface BackupFileConstants
{
	public final static String FILE_SEPARATOR = java.io.File.separator;

	/**
	 * Order and spelling of the codes must not change.
	 */
	public final static String[] FILE_TYPE_CODES = new String[] {
   		"T",
   		"C",
		"F",
   		"CD",
   		"D",
   		"I",
   		"LC",
   		"LD",
   		"FT"
	};	

	/** This flag is used to determine a cluster server environment */
	public final static boolean CLUSTER_SERVER = "true".equalsIgnoreCase(System.getProperty("cluster.server"));	
	
	public final static boolean BFS_APPEND_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obs.core.bfs.append.debug"));	

	public final static boolean SLOW_RESPONSE_DEBUG = "true".equalsIgnoreCase(System.getProperty("slowResponse.debug"));	

	public final static boolean LB_APPEND_ERROR_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obs.core.lb.append.error.debug"));

	public final static boolean RPS_SPEED_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.rps.speed.debug"));
	
	/** This flag is on to generate debug record */
	public final static boolean BFS_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.debug"));
	
	public final static boolean BFS_LOCK_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.lock.debug"));
	
	public final static boolean BFS_FLUSH_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.flush.debug"));
	
	public final static boolean BFS_ADD_FILE_DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.bfs.addFile.debug"));
	
	/** This flag is on to generate debug record */
	public final static boolean KEEP_INDEX_DEBUG = "true".equalsIgnoreCase(System.getProperty("keepIndex.debug"));	

	/** to match windows and mac path with dated directory, e.g. yyyy-MM-dd-HH-mm-ss
	 * Windows directory separator is \ and mac is / */
	public final static Pattern DATED_DIR_PATTERN = Pattern.compile(".*(\\/|\\\\)\\d{4}(-\\d{2}){5}(\\/|\\\\)(0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}|root)(\\/|\\\\)\\d+.*");
	/** to match windows and mac path with directory */
	public final static Pattern DIR_PATTERN = Pattern.compile(".*(\\/|\\\\)(0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}|root)(\\/|\\\\)\\d+.*");
	/**
	 * Like DIR_PATTERN but stops after the four 0xHH levels or root, with an optional trailing
	 * separator. It matches a prefix such as "/a/0x1f/0x2e/0x3d/0x4c/".
	 */
	public final static Pattern DIR_PREFIX_PATTERN = Pattern.compile(".*(\\/|\\\\)(0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}|root)(\\/|\\\\){0,1}");
	
	/** system property for closing BRAF asynchronously. */
	public static final String CLOSE_BRAF_ASYNC = System.getProperty("com.ixdaria.afc.bfs.CloseBrafAsync");
	/** to turn on debug of when close BRAF asynchronously. */
	public static final String CLOSE_BRAF_ASYNC_DEBUG = System.getProperty("com.ixdaria.afc.bfs.CloseBrafAsync.debug");
	/**
	 * True when either the general debug flag or the asynchronous close debug property is on.
	 */
	public static final boolean BFS_OR_CLOSE_BRAF_DEBUG = BFS_DEBUG || "true".equalsIgnoreCase(CLOSE_BRAF_ASYNC_DEBUG);
	
	/**
	 * Lengths 7, 19 and 3, taken from the literals so they stay in step with them.
	 */
	public final static int CURRENT_LENGTH = "Current".length();
	public final static int TIMESTAMP_PATTERN_LENGTH = "yyyy-MM-dd-HH-mm-ss".length();
	public final static int ALL_LENGTH = "ALL".length();
	
	public final static Comparator BACKUP_FILE_COMPARATOR = new BackupFileComparator();
	public final static Comparator PATH_COMPARATOR = new PathComparator();
	public final static Comparator NAME_COMPARATOR = new NameComparator();
	public final static Comparator DATE_COMPARATOR = new DateComparator();
	public final static Comparator JOB_NAME_COMPARATOR = new JobNameComparator();
	public final static Comparator KEY_COMPARATOR = new KeyComparator();
}
