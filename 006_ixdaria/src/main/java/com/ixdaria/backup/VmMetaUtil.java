package com.ixdaria.backup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class VmMetaUtil {
	
	/**
	 * Sums a VM's sizes by running backupSnapshots with counting handlers; the status listener
	 * deletes each file named in a message. Returns -1 on VmException or IOException, and other
	 * exceptions propagate. vm must be a VmSnapshotBackup or the cast throws.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static long measureSize(Vm vm, String sys_home) {
		VmSnapshotBackup master = (VmSnapshotBackup) vm;

		
		FileSizeCounter disksCounter = new FileSizeCounter();
		LinkSizeCounter configsCounter = new LinkSizeCounter();
		SizeAccumulator snapshotsCounter = new SizeAccumulator();
		FileDeleter fileDeleter = new FileDeleter();
		IgnoringSizeCounter skippedFilesCounter = new IgnoringSizeCounter();
		boolean isCompensationMode = false;
		boolean isMakeSingleBackup = true;
		boolean allowSingleSnapshotSpecialHandling = false;
		ArrayList snapshots = new ArrayList(100);
		NoOpLogger ignoreLogger = new NoOpLogger();
		AlwaysCancelled nonCancelable = new AlwaysCancelled();
		
		try {
			master.backupSnapshots( 
				disksCounter, 
				configsCounter, 
				isCompensationMode, 
				snapshotsCounter, 
				isMakeSingleBackup, 
				allowSingleSnapshotSpecialHandling, 
				fileDeleter, 
				sys_home, 
				snapshots, 
				skippedFilesCounter, 
				ignoreLogger, 
				nonCancelable);
			
		} catch (VmException vx) {
			return -1;
		
		} catch (IOException e) {
			return -1;
		}

		return disksCounter.total + configsCounter.total + snapshotsCounter.total
				+ skippedFilesCounter.total;
	}
	
	/**
	 * Parses "name=value" pairs separated by "|" into a map that keeps insertion order. Empty
	 * tokens are skipped, so "a=1||b=2" gives two entries, and "a=b=c" stores a as b=c. A pair like
	 * "a" or "=1" throws. A repeated name keeps its first position but takes the last value.
	 */
	public static Map parseMeta(String vmInfo) {
		try {
			Map result = new LinkedHashMap(10);
			StringTokenizer st = new StringTokenizer(vmInfo, "|");
			while(st.hasMoreTokens()) {
				String pair = st.nextToken();
				StringTokenizer st2 = new StringTokenizer(pair, "=");
				if (!st2.hasMoreTokens())
					throw new Exception("Broken meta of VM (" + vmInfo  + ")");
				String name = st2.nextToken();
				if (!st2.hasMoreTokens())
					throw new Exception("Broken meta of VM (" + vmInfo  + ")");
				String value = st2.nextToken("").replaceFirst("^=+", "");
				result.put(name, value);
			}
			
			
			
			return result;
		} catch (Throwable t) {
			throw rethrow(t);
		}
		
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
