/*
 * Configuration for an extra local backup copy: whether it is active and auto-run, its target
 * path, verify, cleanup and retain-old switches, and a retention unit and count. A default path
 * chosen by platform is set once at class load and is used both by the short constructor and when
 * an empty path is set. Two getters filter their stored flag through global state, namely the
 * running job context and the no-auto-run system flag, so callers and equals can see false even
 * when true was stored.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.JobContext;

import java.io.File;

public class LocalBackupSettings
{
	public static String defaultPath = "";
	static
	{
		// Picked once at class load from the system flags: windows first, then netWare, then a
		// root path with forward slashes.
		if (SystemFlags.windows)
			defaultPath = "C:\\LocalBackup";
		else if (SystemFlags.netWare)
			defaultPath = "SYS:\\LocalBackup";
		else
			defaultPath = "/LocalBackup";
	}
	private JobContext owner;
	private boolean active;
	private boolean autoRun;
	private String path;
	private boolean retainOld;
	private boolean verify;
	private boolean cleanup;
	private String retentionUnit;
	private int retentionCount;

	public LocalBackupSettings(JobContext o)
	{
		// Defaults are inactive, auto-run on, the default path, retain-old off, verify on, cleanup
		// off, and a retention of seven DAYS.
		this(o, false, true, defaultPath, false, true, false, "DAYS", 7);
	}

	public LocalBackupSettings(JobContext o, boolean active, boolean autoRun, String path, boolean retainOld, boolean verify, boolean cleanup, String retentionUnit, int retentionCount)
	{
		this.owner = o;
		this.active = active;
		this.autoRun = autoRun;
		this.path = path;
		this.retainOld = retainOld;
		this.verify = verify;
		this.cleanup = cleanup;
		this.retentionUnit = retentionUnit;
		this.retentionCount = retentionCount;
	}

	public void setActive(boolean v)
	{
		active = v;
	}

	public boolean isActive()
	{
		// The stored flag counts only while the current job context is running; otherwise it is
		// reported as false.
		if (JobContext.getCurrent().isRunning())
			return active;
		else
			return false;
	}

	public void setAutoRun(boolean v)
	{
		autoRun = v;
	}

	public boolean isAutoRun()
	{
		if (SystemFlags.noAutoRun)
			return false;
		else
			return autoRun;
	}

	public void setPath(String v)
	{
		// An empty string falls back to the current default path, while null is stored as given.
		if (!"".equals(v))
			path = v;
		else
			path = defaultPath;
	}

	public String getPath()
	{
		return path;
	}

	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof LocalBackupSettings))
			return false;

		LocalBackupSettings s = (LocalBackupSettings) o;
		// autoRun and owner are not compared, and because isActive is used, two settings match on
		// that flag whenever no job is running.
		return isActive() == s.isActive() && StringUtil.isEqual(getPath(), s.getPath()) && this.isVerify() == s.isVerify() &&
			this.isCleanup() == s.isCleanup() && this.isRetainOld() == s.isRetainOld() && StringUtil.isEqual(this.getRetentionUnit(), s.getRetentionUnit()) && this.getRetentionCount() == s.getRetentionCount();
	}

	public String toString()
	{
		return "Extra Local Backup";
	}

	public void setRetainOld(boolean v)
	{
		retainOld = v;
	}

	public boolean isRetainOld()
	{
		return retainOld;
	}

	public void setVerify(boolean v)
	{
		verify = v;
	}

	public boolean isVerify()
	{
		return verify;
	}

	// rejects names containing the separator of the other platform
	public static boolean isValidName(String name)
	{
		// On systems with a '/' separator a name containing a backslash is rejected; on other
		// systems a name containing '/' is rejected.
		if ("/".equals(File.separator))
		{
			if (name.indexOf("\\") != -1)
				return false;
		}
		else
		{
			if (name.indexOf("/") != -1)
				return false;
		}
			
		return true;
	}

	public void setCleanup(boolean v)
	{
		cleanup = v;
	}
	
	public boolean isCleanup()
	{
		return cleanup;
	}
	
	public void setRetentionUnit(String v)
	{
		retentionUnit = v;
	}
	
	public String getRetentionUnit()
	{
		return retentionUnit;
	}
	
	public void setRetentionCount(int v)
	{
		retentionCount = v;
	}
	
	public int getRetentionCount()
	{
		return retentionCount;
	}
	
	public Object clone()
	{
		// Copies the raw active and autoRun fields rather than the filtered getters, and shares
		// the same owner.
		return new LocalBackupSettings(owner, active, autoRun, path, retainOld, verify, cleanup, retentionUnit, retentionCount);
	}
}
