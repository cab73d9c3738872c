package com.ixdaria.backup;

import com.ixdaria.encryptedio.DeltaFileUtil;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A local file opened for a backup or an in-file delta. Reads into direct buffers (Windows, which
 * reads the disk unbuffered) are taken only where not disabled; they are those of DeltaFileUtil.
 */
public class DeltaFiles extends DeltaFileUtil
{
	/** Direct reads need the Windows native library; they are off elsewhere. */
	public static final boolean directDisabled = !PlatformFlags.isWindows;

	private DeltaFiles(String fileName) throws FileNotFoundException
	{
		super(new File(fileName));
	}

	/**
	 * @param forDelta	true where the file is read to build an in-file delta; both reads are the
	 * 			same plain file reads here
	 */
	public static DeltaFiles open(String fileName, boolean forDelta) throws FileNotFoundException
	{
		return new DeltaFiles(fileName);
	}
}
