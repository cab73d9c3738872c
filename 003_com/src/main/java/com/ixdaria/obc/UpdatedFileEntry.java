/*
 * Passes its arguments unchanged to UpdatedFileLog2. It names its log file from the current
 * file-log prefix (getFileLogPrefix, not getLogPrefix), "UpdatedFile.", the log extension and the
 * inherited file suffix.
 */
package com.ixdaria.obc;

public class UpdatedFileEntry extends UpdatedFileLog2
{
	public UpdatedFileEntry(String uploadTime, String fileName, String fileSize,
				String lastModTime, int nKBytesTransfered, BackupContext context)
	{
		super(uploadTime, fileName, fileSize, lastModTime, nKBytesTransfered, context);
	}

        public final String getLogFileName()
        {
                StringBuffer fileName = new StringBuffer();
                fileName.append(context.getCurrent().getFileLogPrefix()).append("UpdatedFile." + LogConstants.LOG_EXTENSION);
                return fileName.toString() + getFileSuffix();
        }
}
