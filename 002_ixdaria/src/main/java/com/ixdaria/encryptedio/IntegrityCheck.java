/*
 * Read-only settings for a periodic integrity check: an enabled flag, a schedule name, a maximum
 * version count and an hour. The constructor takes enabled as a "Y"/"N" string, and clone turns
 * the boolean back into that form so the copy keeps the same value.
 */
package com.ixdaria.encryptedio;

public class IntegrityCheck {

	private boolean enabled;
	private String schedule;
	private int maxVersions;
	private int hour;

	public IntegrityCheck() {
		// Defaults: disabled, WEEKLY, 8 versions, hour 0.
		this("N", "WEEKLY", 8, 0);
	}

	public IntegrityCheck(String enabled, String schedule, int maxVersions, int hour) {
		// Any value other than exactly "Y", including "y" or null, means disabled.
		this.enabled = "Y".equals(enabled);
		this.schedule = schedule;
		this.maxVersions = maxVersions;
		this.hour = hour;
	}

	public boolean getEnabled() {
		return this.enabled;
	}

	public String getSchedule() {
		return this.schedule;
	}

	public int getMaxVersions() {
		return this.maxVersions;
	}

	public int getHour() {
		return this.hour;
	}

	public boolean equals(Object obj) {
		if ((obj == null) || !(obj instanceof IntegrityCheck))
			return false;
		IntegrityCheck icheck = (IntegrityCheck) obj;
		return this.enabled == icheck.getEnabled() && this.maxVersions == icheck.getMaxVersions() && this.hour == icheck.getHour() && this.schedule.equals(icheck.getSchedule());
	}

	public int hashCode() {
		// Mixes the same four fields equals compares, with 31 as the multiplier, so equal objects
		// get equal hashes.
		int result = this.enabled ? 1 : 0;
		result = 31 * result + this.maxVersions;
		result = 31 * result + this.hour;
		result = 31 * result + (this.schedule == null ? 0 : this.schedule.hashCode());
		return result;
	}

	public String toString() {
		return "Integrity Check";
	}

	public Object clone() {
		IntegrityCheck ic = new IntegrityCheck(this.enabled ? "Y" : "N", this.schedule, this.maxVersions, this.hour);
		return (Object) ic;
	}
}
