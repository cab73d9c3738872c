package com.ixdaria.afc.event;

import java.io.File;

/**
 * Told to delete the index files of a backup set found corrupted, so that they are built again.
 */
public interface IndexCleaner {
	void clean(File backupSetHome);
}
