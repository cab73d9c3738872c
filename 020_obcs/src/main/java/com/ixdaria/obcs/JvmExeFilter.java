/*
 * Accepts file names ending in JW.EXE in any case. The scheduler constructor tries it first to
 * find jvmJavaExe.
 */
package com.ixdaria.obcs;

import java.io.File;
import java.io.FilenameFilter;

class JvmExeFilter implements FilenameFilter {

	private final AbstractBackupScheduler owner;

	JvmExeFilter(AbstractBackupScheduler owner) {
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
