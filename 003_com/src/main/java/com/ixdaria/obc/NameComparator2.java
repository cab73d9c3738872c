/*
 * Orders BackupFile objects by path with case-sensitive String.compareTo; any other element type
 * fails with ClassCastException.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class NameComparator2 implements Comparator{
	private final Uploader owner;
	NameComparator2 (Uploader owner) {
		this.owner = owner;
	}
	public final int compare (Object o1, Object o2){
		BackupFile fi1 = (BackupFile)o1;
		BackupFile fi2 = (BackupFile)o2;
		String path1 = fi1.getPath ();
		String path2 = fi2.getPath ();
		return path1.compareTo (path2);
	}
}
