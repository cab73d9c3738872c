package com.ixdaria.net;

import java.io.File;

/**
 * File helpers for the request debug dumps.
 */
public class FileUtil {

	/**
	 * Create a directory, with its missing parents when withParents is set.
	 */
	public static void createDirectory(File dir, boolean withParents) {
		if (withParents) {
			dir.mkdirs();
		} else {
			dir.mkdir();
		}
	}
}
