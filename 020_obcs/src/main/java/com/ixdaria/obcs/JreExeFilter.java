/*
 * Accepts file names ending in JW.EXE in any case. The scheduler constructor uses it to find
 * jreJavaExe.
 */
package com.ixdaria.obcs;

import java.io.File;
import java.io.FilenameFilter;

class JreExeFilter implements FilenameFilter {

	private final AbstractBackupScheduler owner;

	JreExeFilter(AbstractBackupScheduler owner) {
		this.owner = owner;
	}

	public boolean accept(File dir, String name) {
		if (name != null) {
			String upperName = name.toUpperCase();
			if (upperName.endsWith("JW.EXE")) {
				return true;
			}
		}
		return false;
	}
}
