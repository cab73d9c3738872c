/*
 * Local file source tagged with the node tar file type. create builds one for the snapshot file,
 * taking its path from the destination dirs and its size from an ArchiveWriter opened on name; the
 * size stays 0 if that throws IOException.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;

public class NodeTarFile extends LocalFileSource
{
	public NodeTarFile(File sourceFile, String fileName)
	{
		super(sourceFile, fileName);
	}

	public static final NodeTarFile create(File snapshot, String info, String name, DestinationDirs path)
	{
		long fileSize = 0;
		try
		{
			ArchiveWriter aw = new ArchiveWriter(new File(name), 16 * 1024);
			fileSize = aw.getSize();
			aw.close();
		}
		catch (IOException e)
		{ /* do nothing */
		}

		NodeTarFile ntf = new NodeTarFile(snapshot, info);

		ntf.setFileInfo(true, false, System.currentTimeMillis(), fileSize);
		ntf.setPath(path.getPath());
		ntf.setFileType("MSSVR08_NODE_TAR_FILE");
		return ntf;
	}
}
