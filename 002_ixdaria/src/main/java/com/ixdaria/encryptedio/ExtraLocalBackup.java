/*
 * Settings for an extra local copy of backups: an on/off flag, a folder, cleanup, retention,
 * compression and overwrite choices. The default folder is picked once per platform in the static
 * block, and setPath falls back to it when given an empty string. Two getters filter the stored
 * value through global state: enabled reads false unless the shared backup context reports it is
 * available, and auto cleanup reads false on hosted setups. equals compares through the getters,
 * leaves out auto cleanup and the context, and so can depend on that global state.
 */
package com.ixdaria.encryptedio;

import java.io.File;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.BackupContext;

public class ExtraLocalBackup {

	private boolean enabled;
	private boolean autoCleanup;
	private String path;
	private boolean retainFiles;
	private boolean compressed;
	private boolean overwriteExisting;
	private BackupContext context;

	/**
	 * Set by the static block below to a Windows, NetWare or other-platform folder; mutable, and
	 * used by the short constructor and by setPath.
	 */
	public static String defaultPath = "";
	private String retentionUnit;
	private int retentionCount;
	static {
		if (AppConfig.isWindows) {
			defaultPath = "C:\\LocalBackup";
		}
		else if (AppConfig.isNetWare) {
			defaultPath = "SYS:\\LocalBackup";
		}
		else {
			defaultPath = "/LocalBackup";
		}
	}

	public ExtraLocalBackup(BackupContext context) {
		// Defaults: disabled, auto cleanup on, platform default folder, files not retained,
		// compressed, no overwrite, retention of 7 DAYS.
		this(context, false, true, defaultPath, false, true, false, "DAYS", 7);
	}

	public ExtraLocalBackup(BackupContext context, boolean enabled, boolean autoCleanup, String path, boolean retainFiles, boolean compressed, boolean overwriteExisting, String retentionUnit, int retentionCount) {
		this.context = context;
		this.enabled = enabled;
		this.autoCleanup = autoCleanup;
		this.path = path;
		this.retainFiles = retainFiles;
		this.compressed = compressed;
		this.overwriteExisting = overwriteExisting;
		this.retentionUnit = retentionUnit;
		this.retentionCount = retentionCount;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean getEnabled() {
		// Availability is checked on the BackupContext singleton, not on the context held by this
		// object.
		return BackupContext.getInstance().isAvailable() ? enabled : false;
	}

	public void setAutoCleanup(boolean autoCleanup) {
		this.autoCleanup = autoCleanup;
	}

	public boolean getAutoCleanup() {
		// On hosted setups cleanup always reads as off, whatever was stored.
		return AppConfig.isHosted ? false : autoCleanup;
	}

	public void setPath(String path) {
		// Only the exact empty string selects the default folder; null is stored as given.
		if (!"".equals(path)) {
			this.path = path;
		}
		else {
			this.path = defaultPath;
		}
	}

	public String getPath() {
		return this.path;
	}

	public boolean equals(Object obj) {
		if ((obj == null) || !(obj instanceof ExtraLocalBackup)) {
			return false;
		}

		ExtraLocalBackup elb2 = (ExtraLocalBackup) obj;
		return getEnabled() == elb2.getEnabled() && StringUtil.isEqual(getPath(), elb2.getPath()) && getCompressed() == elb2.getCompressed() && getOverwriteExisting() == elb2.getOverwriteExisting() && getRetainFiles() == elb2.getRetainFiles() && StringUtil.isEqual(getRetentionUnit(), elb2.getRetentionUnit()) && getRetentionCount() == elb2.getRetentionCount();
	}

	public String toString() {
		return "Extra Local Backup";
	}

	public void setRetainFiles(boolean retain) {
		this.retainFiles = retain;
	}

	public boolean getRetainFiles() {
		return retainFiles;
	}

	public void setCompressed(boolean compress) {
		this.compressed = compress;
	}

	public boolean getCompressed() {
		return compressed;
	}

	/**
	 * Rejects a path that uses the other platform's separator: where File.separator is a backslash
	 * any forward slash fails, elsewhere any backslash fails. For example, "C:/data" on Windows
	 * returns false, and "/data" elsewhere returns true.
	 */
	public static boolean isSeparatorValid(String path) {
		String win = "\\";
		String unix = "/";
		// Get OS specific path separator
		if (win.equals(File.separator)) {
			// Windows platform
			if (path.indexOf(unix) != -1) {
				return false;
			}
		}
		else {
			// Not Windows platform
			if (path.indexOf(win) != -1) {
				return false;
			}
		}
		return true;
	}

	public void setOverwriteExisting(boolean overwrite) {
		this.overwriteExisting = overwrite;
	}

	public boolean getOverwriteExisting() {
		return overwriteExisting;
	}

	public void setRetentionUnit(String retentionUnit) {
		this.retentionUnit = retentionUnit;
	}

	public String getRetentionUnit() {
		return retentionUnit;
	}

	public void setRetentionCount(int retentionCount) {
		this.retentionCount = retentionCount;
	}

	public int getRetentionCount() {
		return retentionCount;
	}

	public Object clone() {

		// Built from the raw fields, so enabled and auto cleanup are copied without the filtering
		// their getters apply; the copy shares the same context object.
		ExtraLocalBackup elb = new ExtraLocalBackup(context, enabled, autoCleanup, path, retainFiles, compressed, overwriteExisting, retentionUnit, retentionCount);
		return (Object) elb;
	}

}
