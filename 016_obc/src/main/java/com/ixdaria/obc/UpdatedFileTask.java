/*
 * Names the updated-file record by joining the shared context's updated-file path, "UpdatedFile.",
 * the common file extension and getNameSuffix; construction only forwards its arguments to the
 * parent.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

public class UpdatedFileTask extends UpdatedFileInfo {

	public UpdatedFileTask(String first, String second, String third, String fourth, int number, AppContext obj) {
		super(first, second, third, fourth, number, obj);
	}
	
	public final String getFileName() {
		return new StringBuffer().append(new StringBuffer().append(AppContext.getInstance().getUpdatedFilePath()).append("UpdatedFile.").append(Constants.FILE_EXTENSION)
				.toString()).append(getNameSuffix()).toString();
	}
}
