/*
 * Wraps a backup file as a key ordered by display name, then newest job first, keeping a string
 * form as the SimpleKey value. The BackupFile constructor picks the display name and takes the
 * timestamp from the job, using Long.MAX_VALUE for type-zero files. It then stores toKey().
 * copyInto reads a stored key back through fromKey, so the fields match the copied string.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MAPINodes;

// it is used to keep an object sorted by path and date
public class SortableEntry extends SimpleKey
{
	private String displayName;
	private long timestamp;
	private boolean flagged = false;

	public SortableEntry(){}

	public SortableEntry(SortableEntry entry)
	{
		super(entry);
		displayName = entry.getDisplayName();
		timestamp = entry.getTimestamp();
		flagged = entry.flagged;
	}

	public SortableEntry(BackupFile bkFile, String backupModule)
	{
        // With no decoded path, the client path is the name. For a type-zero file under the MAPI
        // module name, MAPINodes supplies the name instead, with the search separator replaced by
        // backslashes.
        if (bkFile.getDecodedPath() == null || bkFile.getDecodedPath().length() == 0) {
            displayName = bkFile.getClientPath();
        }
        else {
            displayName = bkFile.getDecodedPath();

            if (bkFile.isTypeZero() && "Microsoft Exchange Mail (MAPI)".equals(backupModule)) {
                String path = bkFile.getClientPath();
                String fid = MAPINodes.getUserDisplayName(path);
                displayName = StringUtil.replace(fid, FileSearch.getSeparator(), "\\");
            }
        }
		timestamp = bkFile.getJob();
		flagged = bkFile.isTypeZero();
		if (flagged) {
			// Flagged entries get the largest timestamp, so the inverted number in their key is 0.
			timestamp = Long.MAX_VALUE;
		}
		setValue(toKey());
	}

	public final String getDisplayName()
	{
		return displayName;
	}

	public final long getTimestamp()
	{
		return timestamp;
	}

	public final int copyInto(byte[] fields, int offset, int bufSize)
	{
		int result = super.copyInto(fields, offset, bufSize);
		fromKey(super.getValue());
		return result;
	}

	public final int compareTo(Object next)
	{
		SortableEntry entry = (SortableEntry) next;
		// Ordered by name, then by newest timestamp first. Two flagged entries with the same name
		// compare equal.
		int result = displayName.compareTo(entry.getDisplayName());
		if (result != 0)
        {
			return result;
		}
		// sort by descending timestamp
		if (flagged && entry.flagged) {
			return 0;
		}
		else if (entry.getTimestamp() > timestamp) {
			// A larger timestamp sorts first: with this entry at 5 and the other at 9 the result
			// is 1, placing this entry after the other.
			return 1;
		}
		else if (entry.getTimestamp() == timestamp) {
			return 0;
		}
		return -1;
	}

	public final Object clone()
	{
		return new SortableEntry(this);
	}

	private final String toKey()
	{
		// The key is the flag digit, '+', the name, '+', then Long.MAX_VALUE minus the timestamp,
		// so newer jobs get smaller numbers. For example, unflagged "a" with job 10 gives
		// "1+a+9223372036854775797".
		return new StringBuffer().append(flagged? "0": "1").append('+').append(
				displayName).append('+').append(
				new Long(Long.MAX_VALUE - timestamp).toString()).toString();
	}

	private final void fromKey(String key)
	{
		// Splitting at the first and last '+' lets a display name that contains '+' survive the
		// round trip.
		int firstIndex = key.indexOf('+');
		int lastIndex = key.lastIndexOf('+');
		flagged = key.substring(0, firstIndex).equals("0");
		displayName = key.substring(firstIndex + 1, lastIndex);
		timestamp = Long.MAX_VALUE - Long.parseLong(key.substring(lastIndex + 1));
	}

}
