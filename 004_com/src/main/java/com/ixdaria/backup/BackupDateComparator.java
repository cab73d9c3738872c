/*
 * Orders backup versions so that the one named "Current" (in any letter case) comes last. The
 * others come in ascending order of the timestamp parsed from their names with the pattern
 * yyyy-MM-dd-HH-mm-ss.
 */
package com.ixdaria.backup;

import java.util.Comparator;
import java.util.Date;

class BackupDateComparator implements Comparator {

	private final BaseDecryptTask task;

	BackupDateComparator(BaseDecryptTask task) {
		this.task = task;
	}

	// "Current" sorts after every dated version; dated versions sort by time
	public final int compare( Object first, Object second) {
		// If either argument is null, the pair compares as equal.
		if (first != null && second != null) {
			BackupFile firstFile = (BackupFile) first;
			BackupFile secondFile = (BackupFile) second;
			String firstName = firstFile.getVersionName();
			String secondName = secondFile.getVersionName();
			if ("Current".toLowerCase().equals(firstName.toLowerCase()) && !"Current".toLowerCase().equals(secondName.toLowerCase())) {
				return 1;
			} else if (!"Current".toLowerCase().equals(firstName.toLowerCase()) && "Current".toLowerCase().equals(secondName.toLowerCase())) {
				return -1;
			} else {
				// Reached when neither name is "Current", or when both are. Two "Current" names
				// are parsed as dates like any other name.
				Date firstDate = DateUtil.parse(firstName, "yyyy-MM-dd-HH-mm-ss");
				Date secondDate = DateUtil.parse(secondName, "yyyy-MM-dd-HH-mm-ss");
				// An earlier first time gives -1, so older versions sort first. Equal times give
				// 0.
				return secondDate.getTime() < firstDate.getTime() ? 1 : (firstDate.getTime() < secondDate.getTime() ? -1 : 0);
			}
		} else {
			return 0;
		}
	}
}
