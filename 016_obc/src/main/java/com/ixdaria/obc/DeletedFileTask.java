/*
 * Names the deleted-file record by joining the shared context's deleted-file path, "DeletedFile.",
 * the common file extension and getNameSuffix; construction only forwards its arguments to the
 * parent.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

public class DeletedFileTask extends DeletedFileInfo {
	public DeletedFileTask(String first, String second, String third, String fourth, int number, AppContext obj) {
		super(first, second, third, fourth, number, obj);
	}

	public String getFileName() {
		return new StringBuffer().append(new StringBuffer().append(AppContext.getInstance().getDeletedFilePath()).append("DeletedFile.").append(Constants.FILE_EXTENSION)
				.toString()).append(getNameSuffix()).toString();
	}
}
