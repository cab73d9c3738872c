/*
 * Extends the file request generator, passing every constructor argument straight to the
 * superclass, answers 512 as the block size for any input, and resolves five classes by fully
 * qualified name on demand. Each getter loads its class only while its static field is null and
 * then reuses it, so one load serves all instances.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.FileRequestGenerator;

public class ClassRegistry extends FileRequestGenerator {
	static Class mnClass;
	static Class njClass;
	static Class lpClass;
	static Class lbClass;
	static Class mzClass;

	public ClassRegistry(BackupSetEvent event, BackupSet bs, String url, BackupOptions opts2, BackupOptions2 opts,
			AppContext ac, String extra) {
		super(event, bs, url, opts2, opts, ac, extra);
	}
	
	public Class getMNClass() {
		return mnClass == null ? (mnClass = loadClass("com.ixdaria.obc.mN")) : mnClass;
	}

	public Class getNjClass() {
		return njClass == null ? (njClass = loadClass("com.ixdaria.obc.nj")) : njClass;
	}

	public Class getLpClass() {
		return lpClass == null ? (lpClass = loadClass("com.ixdaria.obc.lp")) : lpClass;
	}

	public Class getLbClass() {
		return lbClass == null ? (lbClass = loadClass("com.ixdaria.obc.lb")) : lbClass;
	}

	public Class getMzClass() {
		return mzClass == null ? (mzClass = loadClass("com.ixdaria.obc.mz")) : mzClass;
	}

	protected int getBlockSize(String s)
	{
	    return 512;
	}

	/**
	 * A missing class becomes a NoClassDefFoundError with the original exception as its cause, so
	 * callers of the getters need no checked-exception handling.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
