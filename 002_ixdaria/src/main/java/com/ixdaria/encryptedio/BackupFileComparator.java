package com.ixdaria.encryptedio;

import java.util.Comparator;

/**
 * Orders entries by path, type and backup job; strict mode adds a fixed type precedence,
 * non-strict reverses the job order.
 */
public final class BackupFileComparator implements Comparator {
	private boolean strict = true;

	public BackupFileComparator() {
		this(true);
	}

	public BackupFileComparator(boolean strict) {
		this.strict = strict;
	}

	/**
	 * In strict mode, tells whether the entry has one of the delta type codes
	 * (3 to 8); otherwise every entry counts.
	 */
	private final boolean isDeltaType(FileEntry f) {
		if (strict)
			return ( f.typeCode == 3 || f.typeCode == 4 || f.typeCode == 5 || f.typeCode == 6 || f.typeCode == 7 || f.typeCode == 8 );
		else
			return true;
	}

	//This function is designed to generate hash code for a file (i.e. ignore the order of backup job).
	public int hashFile(FileEntry f) {
		// Backup job is left out so entries differing only by job hash alike; the timestamp keeps
		// only its low 32 bits.
		boolean bIsDelta = isDeltaType(f);
		//Name
		return(f.name == null ? 0 : f.name.hashCode()) ^
		//TypeCode
				f.typeCode ^
				//Timestamp, for delta types only
						(bIsDelta ? ( int ) f.timestamp : 0);
	}

	/**
	 * @param o1 the first file.
	 * @param o2 the second file.
	 */
	public int compare(Object o1, Object o2) {
		// Nulls and non-FileEntry objects compare as equal to anything.
		if (o1 == null || o2 == null)
			return 0;
		if (!(o1 instanceof FileEntry))
			return 0;
		if (!(o2 instanceof FileEntry))
			return 0;

		FileEntry f1 = (FileEntry) o1;
		FileEntry f2 = (FileEntry) o2;
		String p1, p2;
		int comp;

		p1 = f1.getFullPath();
		p2 = f2.getFullPath();
		if (p1 == null)
			p1 = "";
		if (p2 == null)
			p2 = "";
		// A null full path counts as the empty string, so it sorts before any other path.
		comp = p1.compareTo(p2);

		//TypeCode
		byte t1 = f1.typeCode;
		byte t2 = f2.typeCode;

		//UtcTimeStamp
		long ts1 = f1.timestamp;
		long ts2 = f2.timestamp;
		// Only one of the two entries may carry 19700100999999L or Long.MAX_VALUE; both doing so
		// throws.
		boolean b1 = (ts1 == 19700100999999L) || (ts1 == Long.MAX_VALUE);
		boolean b2 = (ts2 == 19700100999999L) || (ts2 == Long.MAX_VALUE);
		if (b1 && b2) {
			//Both cannot be min/max values.
			String sMsg = "[BFS.BackupFileComparator] Both o1 and o2 are min/max values. o1=" + f1.toString() + " o2=" + f2.toString();
			throw new RuntimeException(sMsg);
		}

		if (( t1 == t2 ) && comp == 0) { //same type and same path
			//type 0: the minimum timestamp sorts first, the maximum timestamp last
			if (t1 == 0) {
				if (ts1 == 19700100999999L)
					return -1;
				if (ts2 == Long.MAX_VALUE)
					return -1;
				if (ts1 == Long.MAX_VALUE)
					return 1;
				if (ts2 == 19700100999999L)
					return 1;
				return 0;

			} else if (isDeltaType(f1)) {
				// Delta entries with different timestamps fall through to the job ordering below.
				if (ts1 == ts2)
					return 0;
			} else {
				return 0; //non-delta entries of the same type are equal
			}
		}

		//neither entry has type 0
		if (( t1 != 0 ) && ( t2 != 0 )) {
			if (comp != 0)
				return comp;

			if (strict && t1 != t2) {
				//type order: 1, then 2, then 8
				if (t1 == 1)
					return -1;
				else if (t2 == 1)
					return 1;

				else if (t1 == 2)
					return -1;
				else if (t2 == 2)
					return 1;

				else if (t1 == 8)
					return -1;
				else if (t2 == 8)
					return 1;
			}

			//BackupJob
			String job1 = f1.getBackupJob();
			String job2 = f2.getBackupJob();

			int c1 = strict ? job1.compareTo(job2) : job2.compareTo(job1);
			if (c1 != 0)
				return c1;
			// Same path and job: the lower type code sorts first, then the earlier timestamp; this step never returns 0.
			if (t1 != t2)
				return t1 < t2 ? -1 : 1;
			return ts1 < ts2 ? -1 : 1;
		}

		//a type 0 entry sorts before any other entry
		if (t2 != 0)
			return -1;
		if (t1 != 0)
			return 1;
		return comp;
	}

}
