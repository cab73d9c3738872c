/*
 * Decides which ShadowProtect image files of one volume are kept or deleted in a backup directory,
 * and builds the sbrun.exe argument array for the next run. The constructor collects the volume's
 * files, sorted by SortKeyComparator. prepare then runs a chain of checks that set shared flags:
 * series consistency, whether the full .spf exists, whether -i999 was reached, whether the series
 * is d001 and whether d001-i000 is present. From those flags it sets restoreMode, deletes the
 * chosen files from disk and from the list, and puts the rest in files. buildCommand must come
 * after prepare, because it reads restoreMode, files and nextIncrement to set resumeFile and
 * commandLine. Notices go through fireLogEvent.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.ShadowCopy;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Works out which ShadowProtect image files of a volume are kept and builds the sbrun command line.
 */
public class BackupVolumeSet
{
	private static ObcRes resources = BackupContext.getObcRes();

	private BackupSet context;
	private String backupType;
	private String setName;
	private String baseName;
	private File backupDir;
	private File volumeFile;
	private BackupSetEvent eventListener;
	private String firstVolumeName;
	private String incrementalVolumeName;
	/**
	 * Filled only by prepare; buildCommand reads files.length in every branch that takes an sbset
	 * list, so prepare must run first.
	 */
	public String files[];

	/**
	 * Set to 1 by checkFullRequired or to 3 by checkD001I000, and it overrides backupType in
	 * prepare and buildCommand.
	 */
	public int restoreMode = -1; // 1 - All; 3 - Differential;
	public String errorFile;
	public String errorMessage;
	public boolean restartNeeded;

	private List volumeList;
	public String resumeFile;
	public String[] commandLine;
	private ShadowCopy shadowCopy;

	/**
	 * Set by setTypeCode to FULL, DIFF or INCR; it stays empty for any other backup type.
	 */
	String typeCode = "";
	boolean sameSeries = false;
	boolean hasFull = false;
	boolean hasIncrementalIndex = false;
	/**
	 * The differential series digit that follows _Vol-b001-d00 in the first matching file, or -1
	 * when there is none.
	 */
	int incrementalSeq = -1;
	boolean hasIncrementalMax = false;
	boolean hasIncrementalOne = false;
	boolean hasD001I000 = false;
	/**
	 * Files chosen for deletion by one of the select methods.
	 */
	List pendingFiles = new LinkedList();
	/**
	 * Maps each file path to its getIncrementNumber value, keeping the list order.
	 */
	Map volumeOrder = new LinkedHashMap();

	/**
	 * Used only for LOG runs: maxIncrement is in getIncrementNumber units, and nextIncrement is
	 * the file number of the next increment.
	 */
	int maxIncrement = -1;
	int nextIncrement = -1;

	public BackupVolumeSet(BackupSet context, String backupType, String setName, File backupDir, File volumeFile, BackupSetEvent eventListener, ShadowCopy shadowCopy)
	{
		init(context, backupType, setName, backupDir, volumeFile, eventListener, shadowCopy);

		// build the list of interest files
		volumeList = listBackupFiles(backupDir, baseName);

	}

	private final void init(BackupSet context, String backupType, String setName, File backupDir, File volumeFile, BackupSetEvent eventListener, ShadowCopy shadowCopy)
	{
		this.context = context;
		this.backupType = backupType;
		this.setName = setName;
		// A trailing colon is dropped, so C: becomes C.
		baseName = setName.endsWith(":") ? setName.substring(0, (setName.length() -1)) : setName;
		this.backupDir = backupDir;
		this.volumeFile = volumeFile;
		this.eventListener = eventListener;

		restartNeeded = false;
		restoreMode = -1;
		errorFile = "";
		errorMessage = null;
		resumeFile = null;
		commandLine = null;

		// build a list of pre-defined file names
		firstVolumeName = baseName+"_Vol-b001";
		incrementalVolumeName = baseName+"_Vol-b001-d00";

		this.shadowCopy = shadowCopy;
	}

	/**
	 * Puts baseName+name in place of the last baseName in path. Example: baseName C, path
	 * /bk/C.spf and name _Vol-b001 give /bk/C_Vol-b001.spf. If baseName is not found, path is
	 * returned unchanged.
	 */
	private final String replaceVolumeName(String name, String path)
	{
		int index = path.lastIndexOf(baseName);
		if (index > -1)
		{
			 path = path.substring(0, index)
			 	+(baseName + name)
			 	+path.substring(index + baseName.length());
		}
		return path;
	}

	/**
	 * The order matters: sortVolumes sets incrementalSeq, which checkIncrementalOne and
	 * checkD001Present need, and all the flags feed checkFullRequired and checkD001I000.
	 */
	public final void prepare()
	{
		String[] itemArray;

		// set the type of the backup
		setTypeCode();

		// make sure that all file are belong to the backup series
		checkSeriesConsistency();

		// pre-sort the list of back-up files
		sortVolumes();

		// try to check if there is full, spf file
		checkFullSpf();

		// check if we have reach the maximum number of incremental
		checkIncrementalMax();

		// determine if the differential series is d001
		checkIncrementalOne();

		// determine if d001-i000 is available
		checkD001Present();

		// check it is full required or not
		checkFullRequired();
		// Runs after checkFullRequired, so for LOG it can replace a restoreMode of 1 with 3.
		checkD001I000();

		// map the volume order & their sequence number
		mapVolumeOrder();

		// determine which files should be remove
		if (restoreMode == 1)
		{
			selectAllFiles();
			deleteFiles(pendingFiles);
		}
		else if (restoreMode == 3)
		{
			selectDiffFiles();
			deleteFiles(pendingFiles);
		}
		else if ("DATABASE".equals(backupType))
		{
			selectAllFiles();
			deleteFiles(pendingFiles);
		}
		else if ("DIFFERENTIAL".equals(backupType))
		{
			selectDiffFiles();
			deleteFiles(pendingFiles);

		}
		else if ("LOG".equals(backupType))
		{
			// Drops the increments from the first gap onward, then computes the next number from
			// the files that remain.
			selectLogFiles();
			deleteFiles(pendingFiles);

			findMaxIncrement();
			computeNextIncrement();
		}

		// files gets what is left of volumeList after the deletions.
		itemArray = new String[volumeList.size()];
		for (int i = 0; i < itemArray.length; i++)
		{
			itemArray[i] = ((String)volumeList.get(i));
		}
		files = itemArray;
	}

	private final void setTypeCode()
	{
		if ("DATABASE".equals(backupType)) typeCode = "FULL";
		if ("DIFFERENTIAL".equals(backupType)) typeCode = "DIFF";
		if ("LOG".equals(backupType)) typeCode = "INCR";
	}

	/**
	 * Compares the digit after _Vol-b001-d00 across files. Example: d001 and d002 set sameSeries
	 * to false. An empty list, or one with no differential files, leaves it true.
	 */
	private final void checkSeriesConsistency()
	{
		String prevDNo = null;
		sameSeries = true;
		for (int i = 0; i < volumeList.size(); i++)
		{
			String name = (String) volumeList.get(i);
			String dNo = null;
			int index = name.indexOf("_Vol-b001-d00");
			if (index > -1)
			{
				dNo = name.substring(index + "_Vol-b001-d00".length(), index + "_Vol-b001-d00".length() + 1);
				if (prevDNo == null) prevDNo = dNo;
				else if (!dNo.equals(prevDNo))
				{
					sameSeries = false;
					break;
				}
			}
		}
	}

	private final void checkFullSpf()
	{
		// True when any path contains the full image name with .spf, such as C_Vol-b001.spf.
		hasFull = indexOfContaining(volumeList, firstVolumeName+".spf") > -1;
	}

	/**
	 * The substring runs from two characters before the end of the prefix to one past it. Example:
	 * C_Vol-b001-d001-i002 gives 001, which parses to 1. The first match in the already sorted
	 * list is used.
	 */
	private final void sortVolumes()
	{
		int index = indexOfContaining(volumeList, incrementalVolumeName);
		if (index == -1)
		{
			hasIncrementalIndex = false;
			incrementalSeq = -1;
		}
		else
		{
			hasIncrementalIndex = true;
			String name = (String) volumeList.get(index);
			int indexOf = name.indexOf(incrementalVolumeName);
			incrementalSeq = Integer.parseInt(name.substring(indexOf+incrementalVolumeName.length()-2,indexOf+incrementalVolumeName.length()+1));
		}

		Collections.sort(volumeList, new SortKeyComparator(this));
	}

	private final void checkIncrementalMax()
	{
		// True when any path contains -i999.
		hasIncrementalMax = indexOfContaining(volumeList, "-i999") > -1;
	}

	/**
	 * The first true condition wins. Each one points errorFile at the full image path, forces
	 * restoreMode 1 and logs a notice. The conditions are mixed series, -i999 reached, or no full
	 * file for a LOG or DIFFERENTIAL run.
	 */
	private final void checkFullRequired()
	{
		restoreMode = -1;

		if (!sameSeries)
		{
			errorFile = replaceVolumeName("_Vol-b001", volumeFile.getAbsolutePath());
			errorMessage = "d00? is not consistence among the files";
			errorMessage = "d00? is not consistence among the files";
			restoreMode = 1;
			fireLogEvent(resources.getMessage("BS_SHADOW_PROTECT_ENFORCE_FULL", errorFile));
		}
		else if (hasIncrementalMax)
		{
			errorFile = replaceVolumeName("_Vol-b001", volumeFile.getAbsolutePath());
			errorMessage = "The incremental file has reached max (which is 999)";
			errorMessage = "The incremental file has reached max (which is 999)";
			restoreMode = 1;
			fireLogEvent(resources.getMessage("BS_SHADOW_PROTECT_ENFORCE_FULL", errorFile));
		}
		else if (!hasFull && ("LOG".equals(backupType) || "DIFFERENTIAL".equals(backupType)))
		{
			errorFile = replaceVolumeName("_Vol-b001", volumeFile.getAbsolutePath());
			errorMessage = errorMessage = "The full backup file of " + setName + " does not exist at " +backupDir.getAbsolutePath();
			restoreMode = 1;
			fireLogEvent(resources.getMessage("BS_SHADOW_PROTECT_ENFORCE_FULL", errorFile));
		}

	}

	/**
	 * For a LOG run on series d001 with no d001-i000 file, the d001-i000 .spi path becomes the
	 * target and restoreMode becomes 3.
	 */
	private final void checkD001I000()
	{
		if ("LOG".equals(backupType) && hasIncrementalOne && !hasD001I000)
		{
			errorFile = replaceVolumeName("_Vol-b001-d001-i000", volumeFile.getAbsolutePath());
			errorFile = errorFile.replaceFirst(".spf", ".spi");
			errorMessage = "the d001-i000 file is missed";
			restoreMode = 3;
			fireLogEvent(resources.getMessage("BS_SHADOW_PROTECT_ENFORCE_FULL", errorFile));
		}
	}

	private final void checkIncrementalOne()
	{
		// True only when the series digit is 1.
		if (hasIncrementalIndex) hasIncrementalOne = incrementalSeq == 1;
		else hasIncrementalOne = false;
	}

	/**
	 * When the series is not d001 there is nothing to check, so hasD001I000 is set to true.
	 */
	private final void checkD001Present()
	{
		hasD001I000 = false;

		if (hasIncrementalOne)
		{
			for (int i = 0; i < volumeList.size(); i++)
			{
				if (((String)volumeList.get(i)).indexOf("_Vol-b001-d001-i000") > -1)
				{
					hasD001I000 = true;
					break;
				}
			}
		}
		else hasD001I000 = true;
	}

	private final void selectAllFiles()
	{
		pendingFiles = new LinkedList(volumeList);
	}

	/**
	 * Takes every path containing _Vol-b001-d00, meaning the differential base and its increments,
	 * and keeps the full image.
	 */
	private final void selectDiffFiles()
	{
		pendingFiles = new LinkedList();

		for (int i = 0; i < volumeList.size(); i++)
		{
			String name = (String) volumeList.get(i);
			if (name.indexOf("_Vol-b001-d00") > -1) pendingFiles.add(name);
		}
	}

	/**
	 * Walks the sorted list expecting the current series' increments to be numbered 3, 4, 5 and so
	 * on, since getIncrementNumber adds 2. At the first gap, that file and every file after it are
	 * queued for deletion and restartNeeded is set. Example: i001, i002 and i004 give 3, 4 and 6;
	 * 6 is not 5, so i004 and everything after it are deleted.
	 */
	private final void selectLogFiles()
	{
		int expectedSeq;

		pendingFiles = new LinkedList();

		expectedSeq = 3;

		for (int index = 0; index < volumeList.size(); index++)
		{
			String name = (String) volumeList.get(index);
			if (isIncrementalOfSeq(name))
			{
				if (getIncrementNumber(name) != expectedSeq)
				{
					for (int j = index; j < volumeList.size(); j++)
						pendingFiles.add(volumeList.get(j));

					restartNeeded = true;
					return;
				}
				expectedSeq++;
			}
		}

		restartNeeded = false;
	}

	/**
	 * Full image maps to 1, differential base to 2, each increment to its number plus 2, and other
	 * names to -1.
	 */
	private final void mapVolumeOrder()
	{
		for (int i = 0; i < volumeList.size(); i++)
		{
			String name = (String) volumeList.get(i);
			volumeOrder.put(name, new Integer(getIncrementNumber(name)));
		}
	}

	/**
	 * Only names of the current series with -i are considered, and the three characters after the
	 * last -i are the increment number.
	 */
	private final boolean isIncrementalOfSeq(String name)
	{
		String seq;
		if (name.indexOf("_Vol-b001-d00"+incrementalSeq+"-i") > -1)
		{
			int indexOf = name.lastIndexOf("-i");
			seq = name.substring(indexOf+2,indexOf+2+3);

			// i000 is the differential base, not an incremental
			if (seq.equals("000"))
			{
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Leading zeros are stripped before parsing. Example: i007 gives 7, which returns 9. i000 is
	 * not treated as an increment here, so it falls through to the differential check and returns
	 * 2.
	 */
	private final int getIncrementNumber(String name)
	{
		int incrementNo;

		if (isIncrementalOfSeq(name))
		{
			int indexOf = name.lastIndexOf("-i");
			String seq = name.substring(indexOf+2,indexOf+2+3);
			while (seq.startsWith("0")) seq = seq.substring(1);
			incrementNo = Integer.parseInt(seq);
			return incrementNo + 2;
		}
		if (name.indexOf("_Vol-b001-d00") > -1) return 2;
		if (name.indexOf("_Vol-b001") > -1) return 1;

		return -1;
	}

	/**
	 * max stays -100 when no increment of the series is left.
	 */
	private final void findMaxIncrement()
	{
		int max = -100;
		for (int i = 0; i < volumeList.size(); i++)
		{
			String name = (String) volumeList.get(i);
			if (isIncrementalOfSeq(name))
			{
				int incrmNo = getIncrementNumber(name);
				if (incrmNo > max) max = incrmNo;
			}
		}

		maxIncrement = max;
	}

	/**
	 * Converts back from getIncrementNumber units and adds one. Example: a max of 9 (i007) gives
	 * 8, so the next file is i008. With no increments the next file is i001.
	 */
	private final void computeNextIncrement()
	{
		if (maxIncrement < 0) nextIncrement = 1;
		else nextIncrement = maxIncrement+1-2;
	}

	/**
	 * Without a shadow copy the device path is built from setName. Example: C gives \\.\C:.
	 */
	public final void buildCommand()
	{
		String volumeName = null;
		String seq;
		String[] command;

		if (shadowCopy != null)
		{
			volumeName = shadowCopy.VolumeToShadowPath(toVolumePath(setName));
			if (volumeName.endsWith(File.separator)) volumeName = volumeName.substring(0, volumeName.length()-1);
		}
		else
		{
			volumeName = "\\\\.\\"+setName;
			if (volumeName.endsWith(File.separator)) volumeName = volumeName.substring(0, volumeName.length()-1);
			if (!volumeName.endsWith(":")) volumeName = volumeName+":";
		}

		// determine the shadow protect run mode
		if (restoreMode == 1)
		{
			// Mode 1 and a DATABASE run build the same fixed array; the only difference is the
			// target file.
			resumeFile = errorFile;
			if (shadowCopy != null)
			{
				commandLine = new String[] {
					context.getShadowProtectHome()+File.separator+"sbrun.exe", "-mdn", "(", "sbvol", "-fs", volumeName, shadowCopy.getOriginalName(toVolumePath(setName)), ":", "sbcrypt", "-50", ":", "sbfile", "-wd", resumeFile, ")"
				};
			}
			else
			{
				commandLine = new String[] {
					context.getShadowProtectHome()+File.separator+"sbrun.exe", "-mdn", "(", "sbvol", "-fs", volumeName, ":", "sbcrypt", "-50", ":", "sbfile", "-wd", resumeFile, ")"
				};
			}

		}
		else if (restoreMode == 3)
		{
			// Mode 3 writes to the d001-i000 .spi path held in errorFile and lists every remaining
			// file after sbset.
			resumeFile = errorFile;
			// 16 slots cover the fixed tokens, plus one for the optional original-name token.
			command = new String[(shadowCopy != null ? 17 : 16)+files.length];
			int count = 0;
			command[count++] = context.getShadowProtectHome()+File.separator+"sbrun.exe";
			command[count++] = "-mdn";
			command[count++] = "(";
			command[count++] = "sbvol";
			command[count++] = "-fs";
			command[count++] = volumeName;
			if (shadowCopy != null) command[count++] = shadowCopy.getOriginalName(toVolumePath(setName));
			command[count++] = ":";
			command[count++] = "sbset";
			for (int i = 0; i < files.length; i++)
			{
				command[count++] = files[i];
			}

			command[count++] = ":";
			command[count++] = "sbcrypt";
			command[count++] = "-50";
			command[count++] = ":";
			command[count++] = "sbfile";
			command[count++] = "-wd";
			command[count++] = resumeFile;
			command[count++] = ")";
			commandLine = command;

		}
		else if ("DATABASE".equals(backupType))
		{
			resumeFile = replaceVolumeName("_Vol-b001", volumeFile.getAbsolutePath());
			if (shadowCopy != null)
			{
				commandLine = new String[] {
					context.getShadowProtectHome()+File.separator+"sbrun.exe", "-mdn", "(", "sbvol", "-fs", volumeName, shadowCopy.getOriginalName(toVolumePath(setName)), ":", "sbcrypt", "-50", ":", "sbfile", "-wd", resumeFile, ")"
				};
			}
			else
			{
				commandLine = new String[] {
					context.getShadowProtectHome()+File.separator+"sbrun.exe", "-mdn", "(", "sbvol", "-fs", volumeName, ":", "sbcrypt", "-50", ":", "sbfile", "-wd", resumeFile, ")"
				};
			}
		}
		else if ("DIFFERENTIAL".equals(backupType))
		{
			// Example: /bk/C.spf becomes /bk/C_Vol-b001-d001-i000.spi.
			resumeFile = replaceVolumeName("_Vol-b001-d001-i000", volumeFile.getAbsolutePath());
			resumeFile = resumeFile.replaceFirst(".spf", ".spi");
			command = new String[(shadowCopy != null ? 17 : 16)+files.length];
			int count = 0;
			command[count++] = context.getShadowProtectHome()+File.separator+"sbrun.exe";
			command[count++] = "-mdn";
			command[count++] = "(";
			command[count++] = "sbvol";
			command[count++] = "-fs";
			command[count++] = volumeName;
			if (shadowCopy != null) command[count++] = shadowCopy.getOriginalName(toVolumePath(setName));
			command[count++] = ":";
			command[count++] = "sbset";
			for (int i = 0; i < files.length; i++)
			{
				command[count++] = files[i];
			}

			command[count++] = ":";
			command[count++] = "sbcrypt";
			command[count++] = "-50";
			command[count++] = ":";
			command[count++] = "sbfile";
			command[count++] = "-wd";
			command[count++] = resumeFile;
			command[count++] = ")";
			commandLine = command;


		}
		else if ("LOG".equals(backupType))
		{
			seq = nextIncrement+"";
			while (seq.length() < 3) seq = "0"+seq;

			// Stays in the existing series when there is one; otherwise the increment goes under
			// d000.
			if (hasIncrementalIndex) resumeFile = replaceVolumeName("_Vol-b001-d00"+incrementalSeq+"-i"+seq, volumeFile.getAbsolutePath());
			else resumeFile = replaceVolumeName("_Vol-b001-d000-i"+seq, volumeFile.getAbsolutePath());

			resumeFile = resumeFile.replaceFirst(".spf", ".spi");

			// After a broken chain, logs the file the chain restarts at.
			if (restartNeeded)
			{
				String msg = resources.getMessage("BS_SHADOW_PROTECT_INCREMENTAL_BROKEN_RESTART_AT", resumeFile);
				fireLogEvent(msg);
			}

			command = new String[(shadowCopy != null ? 17 : 16)+files.length];
			int count = 0;
			command[count++] = context.getShadowProtectHome()+File.separator+"sbrun.exe";
			command[count++] = "-mdn";
			command[count++] = "(";
			command[count++] = "sbvol";
			command[count++] = "-fs";
			command[count++] = volumeName;
			if (shadowCopy != null) command[count++] = shadowCopy.getOriginalName(toVolumePath(setName));
			command[count++] = ":";
			command[count++] = "sbset";
			for (int i = 0; i < files.length; i++)
			{
				command[count++] = files[i];
			}

			command[count++] = ":";
			command[count++] = "sbcrypt";
			command[count++] = "-50";
			command[count++] = ":";
			command[count++] = "sbfile";
			command[count++] = "-wd";
			command[count++] = resumeFile;
			command[count++] = ")";
			commandLine = command;

		}
	}

	private final String toVolumePath(String volumeName)
	{
		// Underscores become backslashes and a trailing separator is ensured. Example: C:_mnt
		// becomes C:\mnt\ where the separator is a backslash.
		volumeName = volumeName.replace('_', '\\');
		return volumeName.endsWith(File.separator) ? volumeName : volumeName+File.separator;
	}

	/**
	 * list the backup files of a volume from a directory
	 * @param dir the directory
	 * @param volume the volume name to determine the list of files
	 * @return List
	 */
	private final List listBackupFiles(File dir, String volume)
	{
		// backupDir must be an existing, readable directory, because listFiles returns null
		// otherwise.
		File files[] = dir.listFiles();
		List list = new LinkedList();

		for (int i = 0; i < files.length; i++)
		{
			File file = files[i];

			// keep only the ShadowProtect files that belong to this volume
			if (BareMetalPaths.isShadowProtectFile(file) && volume.equals(BareMetalPaths.getFileKey(file)))
			{
				list.add(file.getAbsolutePath());
			}
		}

		// sort the list after
		Collections.sort(list, new SortKeyComparator(this));

		return list;
	}

	private final int indexOfContaining(List list, String subString)
	{
		// Returns the index of the first path containing subString, or -1.
		for (int i = 0; i < list.size(); i++)
		{
			if (((String)list.get(i)).lastIndexOf(subString) > -1) return i;
		}
		return -1;
	}

	public final void deleteFile(String filePath)
	{
		File file = new File(filePath);
		// A missing file, or one that cannot be removed, raises no error here.
		file.delete();
	}

	/**
	 * delete the given files and drop them from the volume list
	 * @param list List
	 */
	public final void deleteFiles(List list)
	{
		// Each path is removed from volumeList by equals before it is deleted. Callers pass
		// pendingFiles, a separate list, so the loop is not disturbed.
		for (int i = 0; i < list.size(); i++)
		{
			String file = (String) list.get(i);
			volumeList.remove(file);
			deleteFile(file);
		}
	}

	/**
	 * use to log internal statement that will be logged to the report context
	 * @param msg String
	 */
	public final void fireLogEvent(String msg)
	{
		// direct message to log file
		eventListener.fireLogInfoEvent(msg);

		// direct to the report
		KeyValueEntry entry = new KeyValueEntry();
		entry.key = msg;
		entry.value = "";
		entry.index = -1;

		eventListener.fireLogBackupEvent(entry);

		eventListener.fireLogServerInfoEvent(msg);
		eventListener.fireLogLocalInfoEvent(msg);
	}

	// gives other classes access to the increment number of a file name
	static final int incrementNumberOf(BackupVolumeSet volumeSet, String name)
	{
		return volumeSet.getIncrementNumber(name);
	}

}
