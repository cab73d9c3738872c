package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.ShadowCopy;

import java.io.File;
import java.util.Iterator;

/**
 * Stand-in for the ShadowProtect volume image tool (Windows only, not on this machine): holds one
 * volume's image backup and the command line that runs the tool. Where the tool is not installed,
 * running the command fails and the caller reports its own error.
 */
public class ShadowProtectBackupSet
{
	/** The ext type of a volume entry of an image backup, as BareMetalPaths.FORMAT_VERSION. */
	public static final String FORMAT_VERSION = Integer.toString(3);

	/** Extension of the tool's image files. */
	public static final String SPF_EXTENSION = ".spf";

	public String[] command;

	protected BackupSet backupSet;
	protected String backupType;
	protected String drive;
	protected File outputDir;
	protected File outputFile;
	protected BackupSetEvent event;
	protected ShadowCopy shadowCopy;
	protected int shadowStatus;

	public ShadowProtectBackupSet(BackupSet backupSet, String backupType, String drive, File outputDir, File outputFile,
			BackupSetEvent event, ShadowCopy shadowCopy, int shadowStatus)
	{
		this.backupSet = backupSet;
		this.backupType = backupType;
		this.drive = drive;
		this.outputDir = outputDir;
		this.outputFile = outputFile;
		this.event = event;
		this.shadowCopy = shadowCopy;
		this.shadowStatus = shadowStatus;
		command = new String[] { "ShadowProtect", backupType, drive, outputFile.getPath() };
	}

	/** The folders a run spools its images to, under the given base folder. */
	protected String basePath;

	public ShadowProtectBackupSet(String basePath, long backupTime, BackupSet backupSet)
	{
		this.basePath = basePath;
		this.backupSet = backupSet;
	}

	/** The bare metal image folder under the base folder, ending with a separator. */
	public String getBaremetalDir()
	{
		return basePath + File.separator + "baremetal" + File.separator;
	}

	/** The base folder the volume images are spooled under. */
	public String getRootPath()
	{
		return basePath;
	}

	public int getSnapshotStatus()
	{
		return shadowStatus;
	}

	public File getSnapshotFile()
	{
		return outputFile;
	}

	/** The image file name ending the tool's output files are given. */
	public String getOptions()
	{
		return SPF_EXTENSION;
	}

	public static boolean isSpfFile(File file)
	{
		return file.isFile() && file.getName().toLowerCase().endsWith(SPF_EXTENSION);
	}

	/** The drive letter an image file is of: the first letter of its name, upper case. */
	public static String getFirstLetter(File file)
	{
		return file.getName().substring(0, 1).toUpperCase();
	}

	/** Whether the restore target is an image file of a volume a ShadowProtect set selects. */
	public static boolean matchesSelectedVolume(BackupSet backupSet, File target)
	{
		return (backupSet != null) && "ShadowProtect Bare Metal".equals(backupSet.getType())
			&& target.getName().toLowerCase().endsWith(SPF_EXTENSION) && matchesSelectedVolume(target, backupSet);
	}

	/** The image file restored straight into the folder above its own. */
	public static File removeParentDirectory(File target)
	{
		File parent = target.getAbsoluteFile().getParentFile();
		return (parent == null || parent.getParentFile() == null) ? target : new File(parent.getParentFile(), target.getName());
	}

	/** Whether the image file is of a volume the backup set still selects: its name starts with the drive letter. */
	public static boolean matchesSelectedVolume(File file, BackupSet backupSet)
	{
		for (Iterator i = backupSet.getSourceList().iterator(); i.hasNext();)
		{
			String source = (String) i.next();
			if ((source.length() > 0) && file.getName().toUpperCase().startsWith(source.substring(0, 1).toUpperCase()))
				return true;
		}
		return false;
	}
}
