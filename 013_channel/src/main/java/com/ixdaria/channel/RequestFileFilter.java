package com.ixdaria.channel;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filters the set of request files in the incoming directory.
 * 
 */
class RequestFileFilter implements FilenameFilter {

    private String suffix;
    private File directory;

    /**
     * Initialize the filter with a directory and a suffix.
     */
    public RequestFileFilter(File dir, String suffix) {
	directory = dir;
	this.suffix = suffix;
    }

    /**
     * Test if the filename matches the policy.
     * 
     * @param dir
     *            the dir where the files are.
     * @param name
     *            the filename to be processed
     * @return true if matches and false otherwise.
     */
    public boolean accept(File dir, String name) {
	// Passes only names in the configured directory that contain "req-" and the suffix anywhere;
	// the suffix need not come at the end.
	if (!dir.equals(directory)) {
	    return false;
	} else if (name.indexOf("req-") != -1
		&& name.lastIndexOf(suffix) != -1) {
	    return true;
	} else {
	    return false;
	}
    }

}
