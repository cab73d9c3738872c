package com.ixdaria.backup;

import java.io.File;

/**
 * Restores a file of a system image (a "Microsoft Windows System Backup" set): the file goes
 * directly into the restore folder, beside the image's "WindowsImageBackup" folder.
 */
public class SystemImageRestorer extends TempFileHelper
{
	public SystemImageRestorer(RestoreContext context, BackupFileEntry2 file, File destination, String srcPath)
	{
		super(context, file, destination, srcPath);
	}
}
