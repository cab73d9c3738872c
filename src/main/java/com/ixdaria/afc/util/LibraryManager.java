package com.ixdaria.afc.util;

import java.util.ArrayList;

/**
 * The shell libraries of the system (on Windows, a library groups folders under one name that
 * the file explorer lists like a folder).
 */
public interface LibraryManager
{
	boolean isLibrary(String path);

	/**
	 * Adds the paths of the library's folders to the list.
	 */
	void getLibraryFolders(ArrayList folders, String path);
}
