package com.ixdaria.backup;

/**
 * A file of the server's file list (an F element): its path, time (T), checksum (C), size (S),
 * permission (FPMIT), original size (AOSIZE) and display name (MSDISPLAY). The mail fields of a
 * list entry are not kept.
 */
public class RemoteFileEntry extends FileItem
{
	public RemoteFileEntry(String path, String lastModified, String reference, String checksum, String version,
		boolean regularFile, boolean directory, long size, int date, int deleteFlag, String mailId, String mailFrom,
		String mailTo, String mailSubject, String receiveDate, String sendDate, String permission, String extType,
		long originalSize, String displayName, String backupJob, boolean cdp)
	{
		super(path, (short) 0, regularFile, directory, -1L, lastModified, 0L, size, size, 0L, 0L, "", "", "", "",
			"", "", permission, "", originalSize, displayName, "", false);
		setLastModified(checksum == null ? "" : checksum);
	}
}
