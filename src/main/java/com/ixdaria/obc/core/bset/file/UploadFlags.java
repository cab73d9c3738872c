package com.ixdaria.obc.core.bset.file;

/**
 * Switches of the upload, each a system property of this class's name followed by the switch's:
 * with noUpload "true" file blocks are made but not sent; with directFileInput "true" a file set's
 * seed is read from the file as it is instead of through its upload stream.
 */
public class UploadFlags
{
	public static final boolean noUpload = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.bset.file.UploadFlags.noUpload"));

	public static final boolean directFileInput = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.bset.file.UploadFlags.directFileInput"));
}
