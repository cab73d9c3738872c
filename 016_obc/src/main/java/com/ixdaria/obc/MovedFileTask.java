/*
 * Names the moved-file record by joining the shared context's moved-file path, "MovedFile.", the
 * common file extension and getNameSuffix; construction only forwards its arguments to the parent.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

public class MovedFileTask extends MovedFileInfo {
	
	public MovedFileTask(String first, String second, String third, String fourth, int number, AppContext obj) {
		super(first, second, third, fourth, number, obj);
	}
	
	public final String getFileName() {
		return new StringBuffer().append(new StringBuffer().append(AppContext.getInstance().getMovedFilePath()).append("MovedFile.").append(Constants.FILE_EXTENSION).toString()).append(getNameSuffix()).toString();
	}
}
