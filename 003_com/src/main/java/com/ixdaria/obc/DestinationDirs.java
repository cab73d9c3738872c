package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.ani.fsutil.FileSystemStat;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JFileChooser;

/**
 * <b>DestinationDirs</b> is used to return the needed directories for storing
 * System backup files.
 */
public class DestinationDirs
{
  public static final String BACKUP_FOLDER_PREFIX = "Microsoft_Windows_System_Backup";

  protected FileSystemStat fileStat;

  private static final ObcRes messages = BackupContext.getResources();
  private static final ObcRes logMessages = BackupContext.getResources();

  private int counter;

  private String destPath;
  private BackupSet backupSet;
  protected long sequence;
  private JFileChooser fileChooser;

  /**
   * This method checks whether the current backup engine is for MSWin System
   * Backup
   *
   * @param bsetName name of the backup set
   * @param destPath the backup destination drive
   * @return true or false
   */
  public final static boolean isSystemBackup(String bsetName, File destPath)
  {
    // Both checks must pass: a system backup set name with a folder that lacks the prefix still
    // gives false.
    if (isSystemBackupName(bsetName))
      return isSystemBackupFile(destPath);
    else
      return false;
  }

  /**
   * This method checks whether the backup set is either of
   * <code>Microsoft Windows System Backup</code> or
   * <code>System State</code>.
   * @param setname backup set name
   * @return true if either of the system backup strings matches, otherwise
   * false
   */
  public static final boolean isSystemBackupName(final String setname)
  {
    return ("Microsoft Windows System Backup".equals(setname)
            || "System State".equals(setname));
  }
  /**
   * This method checks whether the destination folder is used for MSWin System
   * Backup
   * @param path the backup destination path
   * @return true or false
   */
  public final static boolean isSystemBackupPath(String path)
  {
    return isSystemBackupFile(new File(path));
  }

  /**
   * This method checks whether the destination folder is used for MSWin System
   * Backup
   * @param dest the backup destination dir
   * @return true or false
   */
  private final static boolean isSystemBackupFile(File dest)
  {
    // Only the last path element is tested, by prefix, so a folder named
    // "Microsoft_Windows_System_Backup_2" also matches and its parent folders are ignored.
    return dest.getName().startsWith(BACKUP_FOLDER_PREFIX);
  }

  /**
   * Search the restore file set for the source of a System Backup.<br><br>
   * Search criteria:
   *  <ol type="1">
   * <li>  The backup set name should be either <code>Microsoft Windows System Backup</code> or
   * <code>System State</code>.
   * </li>
   * <li>  Only one backup set is selected in file set.
   * </li>
   * </ol>
   *
   * @param fileSet the restore file set tree
   * @param setname the name of current editing backup set
   * @return name of backup set for system backup source, null if the
   * criteria are not met.
   */
  public final static String findSystemBackupSource(DownloadFileSetTree fileSet, final String setname)
  {
    if (isSystemBackupName(setname))
    {
	    // All entries are counted and only the last one is kept, so the result below depends on
	    // there being exactly one.
	    Iterator iter = fileSet.iterator();
		  BackupSetRecord bsetRec = null;
      int count = 0;
      while (iter.hasNext())
      {
        count++;
        bsetRec = (BackupSetRecord) iter.next();
      }

      // When all criteria match,
      // we can safely use the name of backup set as source for System Backup
      if ((count == 1) && bsetRec.isEnabled())
        return bsetRec.getSetName();
    }

    return null;
  }


  /**
   * This method is for checking whether the current backup set is a system
   * backup set or not
   *
   * @param setName
   *            the backup set name
   * @return a boolean
   */
  public final static boolean isSystemBackupSetName(String setName)
  {
    if ("Microsoft Windows System Backup".equals(setName) || "System State".equals(setName))
      return true;
    else
      return false;
  }

  /**
   * Creates a new instance of DestinationDirs
   *
   * @param obContext
   *            the backup context
   * @param seq
   *            the sequence number
   * @param bset
   *            the backup set (for source and temp)
   * @throws Windows2008Exception
   */
  public DestinationDirs(BackupContext obContext, long seq, BackupSet bset) throws Windows2008Exception
  {
    // The OS check and the wbadmin check run before any field is set, so an unsupported machine
    // fails without touching the backup set.
    if (!LicenseFlags.IS_WINDOWS_2008 && !LicenseFlags.IS_WINDOWS_VISTA && !LicenseFlags.IS_WINDOWS_7)
      throw new Windows2008Exception(messages.getMessage("BS_MSWIN_SYSTEM_OS_NOT_SUPPORTED"));

    if (!checkWbadminAvailable())
      throw new Windows2008Exception(messages.getMessage("BS_MSWIN_SYSTEM_BACKUP_MODULE_NOT_FOUND"));

    fileStat = obContext == null ? null : obContext.getFileSystemStat();
    destPath = bset.getBackupDestination();
    sequence = seq;
    // backupSet must be assigned before validateDestination, which reads its name and its source
    // and temp drives.
    backupSet = bset;

    validateDestination(destPath);

    fileChooser = null;
    // If the chooser cannot be created it stays null, and describeDrive then uses the root path as
    // the drive label.
    try
    {
      fileChooser = new JFileChooser();
    }
    catch (Throwable e)
    {
      // ignore, drive labels are then not available
    }
  }

  public final void setTimeout(long l)
  {

  }

  public final String getDestination()
  {
    return destPath;
  }

  public final String getDestinationPath()
  {
    return destPath;
  }

  public final String getDestinationDir()
  {
    // Only one trailing separator is removed, e.g. "D:\" becomes "D:".
    if (destPath.endsWith(File.separator))
      return destPath.substring(0, destPath.length() - 1);
    return destPath;
  }

  public final String getBackupFolderName()
  {
    return BACKUP_FOLDER_PREFIX;
  }

  /**
   * This method return the summary for all drives that are included in the
   * system backup
   *
   * @return returns a string which contains the drive summary as a list
   */
  public final String getDriveSummary()
  {
    StringWriter writer = new StringWriter();
    // Each drive becomes one field of this record, and that field holds the drive's own CSV record
    // from describeDrive, so the summary is CSV nested in CSV.
    CsvWriter csv = new CsvWriter(new BufferedWriter(writer, 8192));
    ArrayList drives = backupSet.getSelectedDrives();
    for (int i = 0; i < drives.size(); i++)
    {
      String drivename = trimDrivePath((String) drives.get(i));
      csv.writeField(describeDrive(drivename));
    }
    try
    {
      // Closing flushes the 8192-char buffer into the StringWriter; reading the buffer before this
      // could return an incomplete text.
      csv.close();
    }
    catch (java.io.IOException ioe)
    {
    }
    return writer.getBuffer().toString();
  }

  /**
   * This method will return the drive information as a string
   *
   * @param drivename
   * @return a string which contains the information of a drive
   */
  private final String describeDrive(String drivename)
  {
    StringWriter writer = new StringWriter();
    CsvWriter csv = new CsvWriter(new BufferedWriter(writer, 8192));
    csv.writeField(drivename);

    // Get the drive volume information
    String path = drivename + ":\\";

    String driveSizeMsg = "";
    String label = "";
    long total = 0;
    long used = 0;

    if (fileChooser != null)
    {
      String str = fileChooser.getName(new File(path));
      int pos = str.lastIndexOf("(");

      // for - java.lang.StringIndexOutOfBoundsException: String index out of range: -1
      if (str.lastIndexOf(")") - pos == 3 && pos > -1)
      {
        try
        {
          label = str.substring(0, pos).trim();
        }
        catch (Exception e)
        { //ignore
        }
      }
      else
      {
        label = "";
      }
    }
    else
    {
      label = path;
    }

    // Without a file stat both sizes are written as 0. If getFreeSpace fails after getTotalSpace
    // succeeds, total is kept and used stays 0.
    if (fileStat != null)
    {
      try
      {
        total = this.fileStat.getTotalSpace(path);
        used = total - this.fileStat.getFreeSpace(path);
      }
      catch (java.io.IOException ioe)
      {
      }
    }

    // Write the information of drive to the Writer
    csv.writeField(label);
    csv.writeField(Long.toString(total));
    csv.writeField(Long.toString(used));

    try
    {
      csv.close();
    }
    catch (java.io.IOException ioe)
    {
    }
    return writer.getBuffer().toString();
  }

  private final String trimDrivePath(String drivePath)
  {
    // "D:\" becomes "D:" and then "D"; a bare "D" is returned unchanged.
    if (drivePath.endsWith(File.separator))
      drivePath = drivePath.substring(0, drivePath.length() - 1);
    if (drivePath.endsWith(":"))
      drivePath = drivePath.substring(0, drivePath.length() - 1);

    return drivePath;
  }

  public static final File getRootBackupFolder(File dest)
  {
    String path = dest.getAbsolutePath();
    // Cuts at the first separator, so "D:\data\x" gives "D:\WindowsImageBackup"; with no separator
    // the result is null.
    int pos = path.indexOf(File.separator);
    if (pos > -1)
    {
      return new File(path.substring(0, pos + 1) + "WindowsImageBackup");
    }
    else
      return null;
  }

  public final String getImageBackupDir()
  {
    return buildImageBackupPath(destPath);
  }

  public static final String buildImageBackupPath(String folder)
  {
    String dest = folder;
    String append = "";
    // A separator is added only when missing: "D:" and "D:\" both give "D:\WindowsImageBackup".
    if (!dest.endsWith(File.separator))
      append = File.separator;

    return dest + append + "WindowsImageBackup";
  }

  public final static boolean isDestinationEmpty(BackupSet bset, BackupSetEvent event)
  {
    File file = new File(buildImageBackupPath(bset.getBackupDestination()));

    // The destination counts as empty when the image folder's total size is 0.
    return FileUtil.getTotalSize(file) == 0;
  }

  private final boolean checkWbadminAvailable()
  {
    WindowsUtil util = new WindowsUtil();

    boolean disabled = false;
    // Redirection is turned back on only when this call reported turning it off, so the earlier
    // state is otherwise left as it was.
    if (util.is64bitWindows())
      disabled = util.win64FsRedirection(false);

    String wbadminPath = util.searchPathFromLibrary("wbadmin.exe");

    if (disabled)
      util.win64FsRedirection(true);

    // An empty search result means wbadmin.exe was not found; a non-empty one must also exist on
    // disk.
    if ("".equals(wbadminPath))
      return false;
    else
    {
      File file = new File(wbadminPath);
      return file.exists();
    }
  }

  private final void validateDestination(String path)
  {
    // check empty string
    // check root path of a drive or UNC
    // check duplicate drive with source or temp drive
    final String illegalDrive = "C";
    
    try
    {   
      // Network drives skip every other check and are accepted as they are.
      if (DriveUtil.isNetworkDrive(path))
        return;
      else
      {
        // Only drive roots are accepted: "X:\", "X:" or "X:" followed by two backslashes. The last
        // two are normalised to "X:\" below.
        if (
            (!path.endsWith(":\\"))
            && 
            (!path.endsWith(":"))
            &&
            (!path.endsWith(":\\\\"))
           )
        {
          throw new Exception(messages.getMessage(
              "BS_BSET_DEST_INVALID", path));
        }
        
        if (!path.endsWith(":\\"))
        {	
          if (path.endsWith(":\\\\"))
          {
            path = path.replace(":\\\\", ":\\");
          }
          else if (path.endsWith(":"))
          {
            path += "\\";
          }
        }
        
        // For system state backup, C: drive is illegal
        if ("System State".equals(backupSet.getBackupSetName()))
        {          
          // The test is a case-sensitive prefix match on an upper-case "C".
          if (path.startsWith(illegalDrive))
            throw new Exception(messages.getMessage("BS_MSWIN_SYSTEM_STATE_OS_DRIVE", path));          
        }
        else // check system backup
        {
          if (backupSet.isSourceOrTempDrive(path))
            throw new Exception(messages.getMessage("BS_MSWIN_SYSTEM_SRC_TMP_SAME_DRIVE", path));
        }
        
        // The path is accepted only when its UNC form equals that of one of the logical drives;
        // otherwise BS_BSET_DEST_INVALID is thrown.
        String[] drives = DriveUtil.getLogicalDrives();

        for (int i = 0; i < drives.length; i++)
        {
          String s1 = DriveUtil.getUNC(drives[i]);
          path = DriveUtil.getUNC(path);

          if (s1.equals(path)) { return; }
        }

        throw new Exception(messages.getMessage(
            "BS_BSET_DEST_INVALID", path));
      }
    }
    catch (Exception e)
    {
      // pass the exception on to the caller unchanged
      throw rethrow(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The unchecked cast is erased at run time, so the original exception reaches callers
    // unwrapped, even checked ones the constructor does not declare.
    throw (T) thrown;
  }
}
