package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

/**
 * The local copy switches of the jobs that read them as an UploadInfo: the same two switches as
 * FileSetResolver under the names these jobs call (where the upload key is the first switch).
 */
public class UploadInfo extends FileSetResolver
{
	public UploadInfo(String firstValue, String secondValue, BackupContext context)
	{
		super(firstValue, secondValue, context);
	}

	public final void request(BackupSetEvent event) { resolve(event); }
	public final void setEvent(BackupSetEvent event) { resolve(event); }

	public final boolean getServerAddress() { return getIncludeList(); }
	public final boolean getServerUrl() { return getIncludeList(); }
	public final boolean getUploadUrl() { return getIncludeList(); }
	public final boolean getUploadKey() { return getIncludeList(); }

	public final boolean getServerPort() { return getExcludeList(); }
	public final boolean getSessionId() { return getExcludeList(); }
	public final boolean getUploadToken() { return getExcludeList(); }
	public final boolean getUploadMode() { return getExcludeList(); }
}
