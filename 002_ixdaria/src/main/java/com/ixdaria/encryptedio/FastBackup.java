/*
 * Holds an on/off flag and a label for fast backup; the flag is fixed at construction because only
 * the label has a setter. equals compares both fields, and clone builds a new instance from them.
 */
package com.ixdaria.encryptedio;

public class FastBackup {

	private boolean enabled;
	private String label;

	public FastBackup() {
		// Default: disabled with an empty label.
		this(false, "");
	}

	public FastBackup(boolean enabled, String label) {
		this.enabled = enabled;
		this.label = label;
	}

	public boolean getEnabled() {
		return this.enabled;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String toString() {
		return "Fast Backup";
	}

	public boolean equals(Object obj) {
		if ((obj == null) || !(obj instanceof FastBackup)) {
			return false;
		}

		FastBackup fb2 = (FastBackup) obj;
		return enabled == fb2.getEnabled() && label.equals(fb2.getLabel());
	}

	public Object clone() {
		FastBackup fb = new FastBackup(this.enabled, this.label);
		return (Object) fb;
	}
}
