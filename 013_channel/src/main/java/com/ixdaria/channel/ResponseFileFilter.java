package com.ixdaria.channel;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filters the set of response files in the directory.
 * 
 */
class ResponseFileFilter implements FilenameFilter {

    private String suffix;
    private File directory;

    /**
     * Initialize the filter with a directory and a suffix.
     */
    public ResponseFileFilter(File dir, String suffix) {
	directory = dir;
	this.suffix = suffix;
    }

    /**
     * Test if the filename matches the policy.
     * 
     * @param dir
     *            the directory that the file is in
     * @param name
     *            the filename to be processed
     * @return true if matches and false otherwise.
     */
    public boolean accept(File dir, String name) {
	// Passes only names in the configured directory that contain "res-" and the suffix anywhere;
	// the suffix need not come at the end.
	if (!dir.equals(directory)) {
	    return false;
	} else if (name.indexOf("res-") != -1
		&& name.lastIndexOf(suffix) != -1) {
	    return true;
	} else {
	    return false;
	}
    }

}
