package com.ixdaria.backup;

/**
 * The value of an uploaded-info event: the bytes and the number of files uploaded.
 */
public class UploadedInfo
{
	public long uploadedSize;

	public long uploadedCount;
}
