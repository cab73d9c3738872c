package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

/**
 * Resolves the two local copy switches a job hands to the Uploader from the two values of the
 * remote entry. A switch is on unless its value says "N" or "false" (the Uploader's own default
 * is on). The jobs call the same steps under several names.
 */
public class FileSetResolver
{
	private final String firstValue;

	private final String secondValue;

	private boolean firstEnabled = true;

	private boolean secondEnabled = true;

	public FileSetResolver(String firstValue, String secondValue, BackupContext context)
	{
		this.firstValue = firstValue;
		this.secondValue = secondValue;
	}

	public final void resolve(BackupSetEvent event)
	{
		firstEnabled = isEnabled(firstValue);
		secondEnabled = isEnabled(secondValue);
		if (event != null)
		{
			event.fireLogDebugEvent("Local copy switches: " + firstEnabled + ", " + secondEnabled);
		}
	}

	public final void load(BackupSetEvent event) { resolve(event); }
	public final void attach(BackupSetEvent event) { resolve(event); }
	public final void setListener(BackupSetEvent event) { resolve(event); }
	public final void setBackupSetEvent(BackupSetEvent event) { resolve(event); }

	private static boolean isEnabled(String value)
	{
		return !("N".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value));
	}

	public final boolean getIncludeList() { return firstEnabled; }
	public final boolean getIncludedFiles() { return firstEnabled; }
	public final boolean getIncludedPaths() { return firstEnabled; }
	public final boolean getSelectedFiles() { return firstEnabled; }
	public final boolean getSourceList() { return firstEnabled; }
	public final boolean getFileList() { return firstEnabled; }
	public final boolean getFileSets() { return firstEnabled; }
	public final boolean getPrimaryPath() { return firstEnabled; }
	public final boolean getResolvedOwner() { return firstEnabled; }
	public final boolean getResolvedUser() { return firstEnabled; }
	public final boolean getResultKey() { return firstEnabled; }
	public final boolean getServerHost() { return firstEnabled; }
	public final boolean getUploadId() { return firstEnabled; }
	public final boolean getUserName() { return firstEnabled; }
	public final boolean getHost() { return firstEnabled; }

	public final boolean getExcludeList() { return secondEnabled; }
	public final boolean getExcludedFiles() { return secondEnabled; }
	public final boolean getExcludedPaths() { return secondEnabled; }
	public final boolean getFilterList() { return secondEnabled; }
	public final boolean getFileSetOptions() { return secondEnabled; }
	public final boolean getSecondaryPath() { return secondEnabled; }
	public final boolean getResolvedDomain() { return secondEnabled; }
	public final boolean getResolvedPassword() { return secondEnabled; }
	public final boolean getResultValue() { return secondEnabled; }
	public final boolean getServerKey() { return secondEnabled; }
	public final boolean getKey() { return secondEnabled; }
	public final boolean getDomainName() { return secondEnabled; }
	public boolean getUploadKey() { return secondEnabled; }
}
