package com.ixdaria.backup;

/**
 * The value of a dialog progress event of an upload: the bytes uploaded and the bytes processed so
 * far. BackupStatusListener turns it into percent, rate and time left.
 */
public class DialogProgressEvent
{
	public long uploadedBytes;

	public long dialogProgress;
}
