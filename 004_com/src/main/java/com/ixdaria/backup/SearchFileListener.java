/*
 * Prints search results to standard output: the name of each BackupFile in the event's List, then
 * a completion line.
 */
package com.ixdaria.backup;

import java.util.Iterator;
import java.util.List;

class SearchFileListener extends BackupEventAdapter {

	public final void doShowSearchFile(ValueEvent event) {
		// The value must be a List of BackupFile; other types fail the casts.
		List searchedFiles = (List) event.getValue();
		Iterator it = searchedFiles.iterator();
		while (it.hasNext()) {
			BackupFile backupFile = (BackupFile) it.next();
			System.out.println(backupFile.getName());
		}
	}

	// the search has finished
	public final void doCompleteSearchFile(ValueEvent event) {
		System.out.println("Search File Completed");
	}

}
