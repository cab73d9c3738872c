/*
 * Pairs an enabled flag with a detail string; copies and equality use both, while toString returns
 * a fixed label.
 */
package com.ixdaria.backup;

public class FastBackupSettings
{
	private boolean enabled;
	private String detail;

	public FastBackupSettings()
	{
		// The default is disabled with an empty detail.
		this(false, "");
	}

	public FastBackupSettings(boolean enabled, String detail)
	{
		this.enabled = enabled;
		this.detail = detail;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public String getDetail()
	{
		return detail;
	}

	public void setDetail(String detail)
	{
		this.detail = detail;
	}

	public String toString()
	{
		return "Fast Backup";
	}

	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof FastBackupSettings))
			return false;

		FastBackupSettings s = (FastBackupSettings) o;
		return enabled == s.isEnabled() && detail.equals(s.getDetail());
	}
	
	public Object clone()
	{
		return new FastBackupSettings(enabled, detail);
	}   
}
