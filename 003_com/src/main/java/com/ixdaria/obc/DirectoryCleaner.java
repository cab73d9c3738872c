package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;
import com.ixdaria.afc.util.VersionedFile;

public class DirectoryCleaner
{
	private final static boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.TimedFolder.debug"));

	private String dateFormat;

	public DirectoryCleaner()
	{
		this("yyyy-MM-dd-HH-mm-ss-SSS");
	}

	/**
	 * Constructs a <code>DirectoryCleaner</code> that will use the date-time to
	 * distinguish between versions of the files. The filename used to
	 * differentiate between different versions of the same file follows
	 * the following naming convention:
	 * <p><pre>
	 * <code>&lt;original_file_name&gt;.&lt;DATE&gt;.ADD</code>
	 * </pre><p>
	 * or
	 * <p><pre>
	 * <code>&lt;original_file_name&gt;.&lt;DATE&gt;.DEL</code>
	 * </pre><p>
	 * The <b><code>ADD</code></b> suffix denotes that adding the file
	 * onto the existing data set creates a new version of the file. The
	 * <b><code>DATE</code></b> suffix denotes that the file is refering
	 * to the point in time from which the existing data set with the
	 * file in question was created. The suffix <b><code>DEL</code></b>
	 * indicates that the referred to file is actually a placeholder for
	 * a file that has been deleted.
	 * @param sDateFormat The formatting string for distinguishing between
	 * different versions of the same file.
	 */
	protected DirectoryCleaner(String sDateFormat)
	{
		super();

		dateFormat = sDateFormat;
	}

	/**
	 * Returns the timed name for a file that is added in the current operation.
	 * @param sName File to backup
	 * @param lTimeStamp
	 * @return String the timed name for added file
	 */
	public final String getAddName(String sName, long lTimeStamp)
	{
		return newTimedFile(sName, lTimeStamp, "ADD").getTimedName();
	}

	/**
	 * Returns only the suffix that newTimedFile appends for ADD: a dot, the 23-character stamp, a
	 * dot and ADD, 28 characters in all.
	 */
	public final String getAddSuffix(long lTimeStampToCompare)
	{
		String sDate = DateUtil.format(new Date(lTimeStampToCompare), "yyyy-MM-dd-HH-mm-ss-SSS");

		return (new StringBuffer()).append(".").append(sDate).append(".").append("ADD").toString();
	}

	/**
	 * Creates a <b><code>DEL</code></b> placeholder file representing <code>sName</code>'s
	 * deleted status for the time <code>lTimeStamp</code>.
	 * @param sName The name of the deleted file.
	 * @param lTimeStamp The timestamp of the deleted file.
	 * @return The DEL placeholder file.
	 * @throws IOException
	 */
	public final File createDelFile(String sName, long lTimeStamp) throws IOException
	{
		File d = newTimedFile(sName, lTimeStamp, "DEL").getTimedFile();
		// createNewFile leaves an existing file unchanged, and the placeholder is returned either
		// way.
		d.createNewFile();

		return d;
	}

	/**
	 * Get an array of the corresponding file names based on the given time stamp.
	 * @param f File to check sub files
	 * @param lTime time stamp
	 * @return Collection the collection of corresponding sub files.
	 */
	public final Collection listFiles(File f, long lTime)
	{
		// A null or plain file yields an empty collection, never null.
		if (f == null || f.isFile())
		{
			return new Vector(1);
		}
		if (debug)
		{
			String sPattern = "{0}[TimedFolder.listFiles] f=''{1}'', lTime=''{2}''";

			Object[] args =
				new Object[]
				{
					DateUtil.getLogPrefix(), f.getPath(), DateUtil.format(new Date(lTime), "yyyy-MM-dd-HH-mm-ss-SSS")
				};

			String sMsg = MessageFormat.format(sPattern, args);
			System.out.println(sMsg);
		}

		File[] fArr = f.listFiles();

		// listFiles returns null on an I/O error or when f is not a directory, and both cases give
		// an empty view.
		if (fArr == null || fArr.length == 0)
		{
			return new Vector(1);
		}

		Vector vctView = new Vector(fArr.length);
		// Get the array of files sorted
		Arrays.sort(fArr);

		// Because the date fields are zero-padded and most significant first, sorting puts
		// versions of one file next to each other, oldest first. The replacement check below
		// compares only with the last kept entry and depends on that order.
		for (int i = 0; i < fArr.length; i++)
		{
			File fileF = fArr[i];
			VersionedFile timedFile = new VersionedFile(this, fileF);
			String sFileRef = timedFile.getOriginalPath();

			long lFileRefTime = timedFile.getTimestamp();

			// Versions stamped after lTime are skipped entirely, so they neither add nor hide
			// anything in this view.
			if (lFileRefTime > lTime)
			{
				if (debug)
				{
					String sPattern =
						"{0}[TimedFolder.listFiles] File=''{1}'' lFileRefTime=''{2}'' is not in the required view because it has passed lTime=''{3}''";

					Object[] args =
						new Object[]
						{
							DateUtil.getLogPrefix(), fileF.getPath(), DateUtil.format(new Date(lFileRefTime), "yyyy-MM-dd-HH-mm-ss-SSS"),
							DateUtil.format(new Date(lTime), "yyyy-MM-dd-HH-mm-ss-SSS")
						};

					String sMsg = MessageFormat.format(sPattern, args);
					System.out.println(sMsg);
				}
				continue;// the timestamp of the file is later than timestamp backup
			}

			// A later version of the same file replaces the earlier one
			if (!vctView.isEmpty())
			{
				VersionedFile timedFileReplace = (VersionedFile) vctView.lastElement();
				if (timedFileReplace != null)
				{
					if (timedFileReplace.getOriginalPath().equals(sFileRef))
					{
						vctView.remove(vctView.size() - 1);
					}
				}
			}

			// A DEL entry has already removed the previous version above and adds nothing, so the
			// file stays hidden from the view until a later ADD.
			if (!"DEL".equals(timedFile.getPostfix()))
			{
				if (debug)
				{
					String sPattern = "{0}[TimedFolder.listFiles] Found added file. Adding File=''{1}'' lFileRefTime=''{2}'' to the list";

					Object[] args =
						new Object[]
						{
							DateUtil.getLogPrefix(), fileF.getPath(), DateUtil.format(new Date(lFileRefTime), "yyyy-MM-dd-HH-mm-ss-SSS")
						};

					String sMsg = MessageFormat.format(sPattern, args);
					System.out.println(sMsg);
				}
				vctView.add(timedFile);
			}
		}
		return vctView;
	}

	/**
	 * Roll forward the list of files that under the required folder with time stamp
	 * @param fileFolder File the folder to roll forward
	 * @param lTime Timestamp used to roll forward
	 * @param recurse boolean flag whether need to roll forward recursive
	 */
	public final void rollForward(File fileFolder, long lTime, boolean recurse)
	{
		if (debug && fileFolder != null)
		{
			String sPattern = "{0}[TimedFolder.rollForward] Rolling forward ... Path=''{1}'', lTime=''{2}'', bRecursive=''{3}''";
			Object[] args =
				new Object[]
				{
					DateUtil.getLogPrefix(), fileFolder.getPath(), DateUtil.format(new Date(lTime), "yyyy-MM-dd-HH-mm-ss-SSS"),
					new Boolean(recurse)
				};

			String sMsg = MessageFormat.format(sPattern, args);
			System.out.println(sMsg);
		}

		if (fileFolder == null || fileFolder.isFile())
		{
			return;
		}

		File[] afArr = fileFolder.listFiles();
		// Null means the folder could not be listed, and nothing is changed.
		if (afArr == null)
		{
			return;
		}

		// Sorted oldest first, so when several ADD versions of one file are due, the last rename
		// applied is the newest one not after lTime.
		Arrays.sort(afArr);
		for (int i = 0; i < afArr.length; i++)
		{
			File file = afArr[i];
			VersionedFile timedFile = new VersionedFile(this, file);

			// Subdirectories are rolled forward before the directory entry itself is examined.
			if (file.isDirectory() && recurse)
			{
				rollForward(file, lTime, recurse);
			}

			String sPostActionFile = timedFile.getOriginalPath();
			File fileActual = timedFile.getFile();
			File fileAfterAction = new File(sPostActionFile);
			long lFileRefTime = timedFile.getTimestamp();

			// Entries newer than lTime are left on disk untouched.
			if (lFileRefTime > lTime)
			{// the time stamp of the file is later than timestamp backup
				if (debug)
				{
					String sPattern = "{0}[TimedFolder.rollForward] File=''{1}'' lFileRefTime=''{2}'' is not in the required view because it has passed lTime=''{3}''";
					Object[] args =
						new Object[]
						{
							DateUtil.getLogPrefix(), file.getPath(), DateUtil.format(new Date(lFileRefTime), "yyyy-MM-dd-HH-mm-ss-SSS"),
							DateUtil.format(new Date(lTime), "yyyy-MM-dd-HH-mm-ss-SSS")
						};

					String sMsg = MessageFormat.format(sPattern, args);
					System.out.println(sMsg);
				}
			}
			else if (timedFile.isTimedFile() && "ADD".equals(timedFile.getPostfix()))
			{
				if (debug)
				{
					String sPattern = "{0}[TimedFolder.rollForward] Renaming ''{1}'' to ''{2}''";
					Object[] psObjs =
						new Object[]
						{
							DateUtil.getLogPrefix(), fileActual.getPath(), fileAfterAction.getPath()
						};

					String sMsg = MessageFormat.format(sPattern, psObjs);
					System.out.println(sMsg);
				}
				// The existing target is deleted first because File.renameTo does not replace an
				// existing file on every platform.
				fileAfterAction.delete();
				if (fileActual.renameTo(fileAfterAction))
				{
					fileActual.delete();
				}
			}
			else if (timedFile.isTimedFile() && "DEL".equals(timedFile.getPostfix()))
			{
				if (debug)
				{
					String sPattern = "{0}[TimedFolder.rollForward] Deleting ''{1}''";
					Object[] psObjs =
						new Object[]
						{
							DateUtil.getLogPrefix(), fileActual.getPath()
						};

					String sMsg = MessageFormat.format(sPattern, psObjs);
					System.out.println(sMsg);
				}
				// A due DEL removes both the placeholder and the file it stands for.
				fileActual.delete();
				fileAfterAction.delete();
			}
		}
	}

	/**
	 * Create the file with the unique name
	 * @param sOriginalPath String the original path
	 * @param lTimeStamp long time stamp
	 * @param sPostfix String the postfix name
	 * @return BackupLogFile
	 */
	public final VersionedFile newTimedFile(String sOriginalPath, long lTimeStamp, String sPostfix)
	{
		// Example: "a.txt" with postfix ADD gives "a.txt." followed by the 23-character stamp and
		// ".ADD", 28 characters longer than the original.
		File f = new File(sOriginalPath);
		String sDate = DateUtil.format(new Date(lTimeStamp), "yyyy-MM-dd-HH-mm-ss-SSS");
		String sTimedFile = (new StringBuffer()).append(sOriginalPath).append(".").append(sDate).append(".").append(sPostfix).toString();

		return new VersionedFile(this, sOriginalPath, sTimedFile, sOriginalPath, sPostfix, lTimeStamp);
	}

	/**
	 * Parse a string of file name to get the information of path
	 * @param sSrcName String the file name
	 * @return BackupLogFile
	 */
	public final VersionedFile parseFileName(String sSrcName)
	{
		File fSource = new File(sSrcName);
		String sExt = FileNames.removeTrailing(sSrcName, "-");

		// Names that are not timed are kept whole as NORM with timestamp 0.
		if (!isTimedFileName(sExt))
		{// not created by this program
			return new VersionedFile(this, sSrcName, sSrcName, sSrcName, "NORM", 0);
		}

		// Equal lengths mean removeTrailing changed nothing. Otherwise the else branch treats the
		// name as a plain file with its last character dropped.
		if (sSrcName.length() == sExt.length())
		{
			// Strips the 28-character suffix: 23 for the stamp, 3 for the postfix and 2 for the
			// dots. DEL has the same length as ADD, so the same arithmetic serves both.
			String sBaseName = sExt.substring(0, sExt.length() - "yyyy-MM-dd-HH-mm-ss-SSS".length() - "ADD".length() - 2);

			long lTimeStamp = 0;

			String sOriginalPath;
			if (isTimedFileName(FileNames.removeTrailing(sBaseName, "-")))
			{
				sOriginalPath = sBaseName + ("-");
			}
			else
			{
				sOriginalPath = sBaseName;
			}

			String sPostfix;
			if (sSrcName.endsWith("ADD"))
			{
				sPostfix = "ADD";
			}
			else if (sSrcName.endsWith("DEL"))
			{
				sPostfix = "DEL";
			}
			else
			{
				sPostfix = "NORM";
			}

			// Takes the 23 characters between the last two dots. For a name of length 40 the range
			// is 13 to 36.
			String sTimeStamp = sSrcName.substring(sSrcName.length() - "yyyy-MM-dd-HH-mm-ss-SSS".length() - "ADD".length() - 1, sSrcName.length()
					- "ADD".length() - 1);

			Date dFor = DateUtil.parse(sTimeStamp, "yyyy-MM-dd-HH-mm-ss-SSS");

			// An unparseable stamp gives timestamp 0.
			if (dFor == null)
			{
				lTimeStamp = 0;
			}
			else
			{
				lTimeStamp = dFor.getTime();
			}

			return new VersionedFile(this, sBaseName, sSrcName, sSrcName, sPostfix, lTimeStamp);
		}
		else
		{
			String sTrimmedName = sSrcName.substring(0, sSrcName.length() - 1);
			return new VersionedFile(this, sTrimmedName, sSrcName, sSrcName, "NORM", 0);
		}
	}

	/**
	 * Decide the string given is the file name created by this class
	 * @param sSrcName
	 * @return boolean
	 */
	public final boolean isTimedFileName(String sSrcName)
	{
		if (!(sSrcName.endsWith("ADD") || sSrcName.endsWith("DEL")))
		{
			return false;// not end with "ADD" or "DEL"
		}

		if (sSrcName.length() <= "ADD".length())
		{
			// File { name = "ADD" }
			return false;// non-timed file: not long enough to contain anything
		}

		// Drops the postfix and the character before it, leaving the name ending in the stamp.
		sSrcName = sSrcName.substring(0, sSrcName.length() - "ADD".length() - 1);
		int iIndex = sSrcName.lastIndexOf(".");

		// A name is timed only when exactly 23 characters follow the last dot and DateUtil.parse
		// accepts them. A null result counts as not timed.
		if (iIndex != -1 && sSrcName.length() - iIndex - 1 == "yyyy-MM-dd-HH-mm-ss-SSS".length())
		{
			String sTimeStamp = sSrcName.substring(iIndex + 1);

			Date dFor = DateUtil.parse(sTimeStamp, "yyyy-MM-dd-HH-mm-ss-SSS");

			if (dFor == null)
			{
				return false;// string not parsable to time
			}

			return true;
		}
		return false;
	}

	/**
	 * Deletes every plain file whose name is not timed and keeps the timed versions. A directory
	 * is entered only when recurse is true, and it is deleted after its contents. File.delete does
	 * not remove a non-empty directory, so a directory still holding timed files survives.
	 */
	public final void removeOlderFiles(File file, boolean recurse)
	{
		if (file == null)
		{
			return;
		}
		else if (file.isFile())
		{
			if (!isTimedFileName(file.getAbsolutePath()))
			{
				if (debug)
				{
					System.out.println("[FileUtil.removeOlderFiles] Deleting " + file.getPath() + "'");
				}
				file.delete();
			}
			return;
		}

		if (!recurse)
		{
			return;
		}

		String sFile[] = file.list();

		// list() returns null when the directory cannot be read, and the loop then does nothing.
		for (int i = 0; sFile != null && i < sFile.length; i++)
		{
			removeOlderFiles(new File(file, sFile[i]), recurse);
		}

		if (debug)
		{
			System.out.println("[FileUtil.removeOlderFiles] Deleting " + file.getPath() + "'");
		}
		file.delete();
	}
}
