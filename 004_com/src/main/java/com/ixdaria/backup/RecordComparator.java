/*
 * Orders FileEntry records with directories before files, then by display name ignoring case,
 * using the plain name when the display name is empty. Remaining ties are broken by descending
 * extension and sort key.
 */
package com.ixdaria.backup;

import java.util.Comparator;

/**
 * <p><b>RecordComparator</b> provides a comparison for the file record.</p>
 */
public class RecordComparator implements Comparator {
	public RecordComparator(){
	}
	public final int compare(Object o1,Object o2){
		FileEntry entry1 = (FileEntry)o1;
		FileEntry entry2 = (FileEntry)o2;
		BackupFile file1 = entry1.getFile();
		BackupFile file2 = entry2.getFile();
		boolean record1IsDir = file1.isDirectory();
		boolean record2IsDir = file2.isDirectory();
		if (record1IsDir && record2IsDir) {
			String name1 = file1.getDisplayName();
			if (name1.length()==0) {
				name1 = file1.getName();
			}
			String name2 = file2.getDisplayName();
			if (name2.length()==0) {
				name2 = file2.getName();
			}
			int iCompareResult = name1.compareToIgnoreCase(name2);
			if (iCompareResult!=0) return iCompareResult;
			
			boolean file1Hidden = file1.isHidden();
			boolean file2Hidden = file2.isHidden();
			// Between directories with equal names, the visible one sorts first.
			if (file1Hidden && !file2Hidden) {
				return 1;
			} else if (!file1Hidden && file2Hidden) {
				return -1;
			}
			
			final String e1 = file1.getExtension();
			final String e2 = file2.getExtension();
			// Extensions compare in reverse, so "zip" sorts before "doc".
			if (!e1.equals(e2)) return e2.compareTo(e1);
			return file2.getSortKey().compareTo(file1.getSortKey());
		}else if(file1.isFile() && file2.isFile()){
			String name1 = file1.getDisplayName();
			if (name1.length()==0) {
				name1 = file1.getName();
			}
			String name2 = file2.getDisplayName();
			if (name2.length()==0) {
				name2 = file2.getName();
			}
			int iCompareResult = name1.compareToIgnoreCase(name2);
			if (iCompareResult!=0) return iCompareResult;
			
			return file2.getSortKey().compareTo(file1.getSortKey());
		}else{
			// For mixed kinds, a directory is less than anything else, and any other pair returns
			// 1.
			if (record1IsDir) return -1;
			return 1;
		}
	}
}
