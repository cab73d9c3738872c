/*
 * A LocalFileSource made from a file and a string, adding no behavior.
 */
package com.ixdaria.obc;

import java.io.File;

public class FileCache extends LocalFileSource {

	public FileCache(File properties, String s) {
		super(properties, s);
	}
}
