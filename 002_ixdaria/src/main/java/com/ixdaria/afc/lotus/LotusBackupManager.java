package com.ixdaria.afc.lotus;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.ProgressHandler;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.encryptedio.AppConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Provides an interface to JNI functionalities.
 */

public abstract class LotusBackupManager
{
	/**
	 * Shared by all subclasses. Once true, the constructor returns at once and skips both the JVM
	 * and platform checks and the library load.
	 */
	private static boolean libraryLoaded = false;

	/**
	 * Returns the full path name of the notes.ini file of this object.
	 *<p>
	 * @return the full path name of the notes.ini file of this object.
	 */
	public abstract String getNotesIniPath();

	/**
	 * Returns the path of the Notes or Domino application directory. This is the directory where the Notes or
	 * Domino executables are installed.
	 *<p>
	 * @param notePath the path of a Notes or Domino executable
	 *<p>
	 * @return the path of the notes or domino application directory if present; null otherwise
	 */
	public abstract String getAppDir(String notePath);
	
	/**
	 * Returns the data path of the notes.ini file of this object.
	 *<p>
	 * @return the data path of the notes.ini file of this object.
	 */
	public abstract String getDataDir();

	/**
	 * Returns the version of Notes or Domino.
	 *<p>
	 * @return the version of Notes or Domino.
	 */
	public abstract String getVersion();

	/**
	 * This method returns an array of LotusFile objects under path encryptions.
	 *<p>
	 * @param encryptions encryption options for encrypted pwd.id string
	 * @param path        the path of a directory
	 *<p>
	 * @return an array of LotusFile objects under path 
	 *
	 */
	public abstract LotusFile[] listFiles(String encryptions, String path);
	
	/**
	 * This method returns an array of NSF LotusFile objects under path encryptions.
	 *<p>
	 * @param encryptions encryption options for encrypted pwd.id string
	 * @param path        the path of a directory
	 *
	 * @return an array of NSF LotusFile objects under path 
	 *
	 */
	public abstract LotusFile[] listDBFiles(String encryptions, String path);
	
	/**
	 * Lock and backup a NSF file.
	 *<p>
	 * @param encryptions encryption options for encrypted pwd.id string
	 * @param dbFile      the absolute path of the database as named by the caller
	 * @param destName    the name to assign the database in the destination directory
	 * @param lastModTime    the last time of a nsf file.
	 *<p>
	 * @return null if successful; error message otherwise
	 *
	 */
	public abstract String backupDB(String encryptions, String dbFile, String destName, long lastModTime);
	
	/**
	 * Backup non-NSF files.
	 *<p>
	 * @param encryptions    encryption options for encrypted pwd.id string
	 * @param srcFile        the full path name of the file to be backed up
	 * @param destFile       the name of the file to back up to
	 * @param lastModTime    the last time of the file.
	 *<p>
	 * @return null if successful; an error message otherwise
	 *
	 */
	public abstract String copyFile(String encryptions, String srcFile, String destFile, long lastModTime);
	
	/**
	 * Copy a non-NSF file
	 */
	public String copyFileAbsolute(String srcAbsoluteFile, String destAbsoluteFile)
	{
		// Goes to the native two-argument copyFile, so no encryption option is passed and no
		// destination timestamp is set here.
		return copyFile(srcAbsoluteFile, destAbsoluteFile);
	}

	/**
	 * Spool the transaction log archives
	 *<p>
	 * @param snapshotDir Snapshot data directory
	 *<p>
	 * @return the transaction log names
	 */
	public String spoolArchiveLogs(String snapshotDir)
	{
		// An empty filter text is passed to the subclass.
		return spoolArchiveLogs(snapshotDir, "");
	}

	/**
	 * Spool the transaction log archives
	 *<p>
	 * @param snapshotDir Snapshot data directory
	 * @param filterText  filter text
	 *<p>
	 * @return the transaction log names
	 */
	public abstract String spoolArchiveLogs(String snapshotDir, String filterText);

	/**
	 * Get environment values
	 *<p>
	 * @param enVar environment variable name
	 *<p>
	 * @return a String containing envVariable value in question.
	 */
	public abstract String getEnvironmentString(String enVar);
	
	/**
	 * Check that the given file is a valid backup file
	 * @param nabFile the absolute path of nab file as named by the caller
	 *
	 * @return null if successful
	 * 		   an error message otherwise
	 */
	public abstract String checkBackupFile(String nabFile);
	
	/**
	 * Recover files from the backup file to the given output directory
	 * @param nabFile the absolute path of nab file as named by the caller
	 * @param destDir the output directory to recover files to
	 * @return null if successful; otherwise returns the error message in String
	 */
	public abstract String recoverBackupFile(String nabFile, String destDir, boolean replBackupName);
	
	/**
	 * Recover Nsf database from .nab backup file to the given directory
	 * 
	 * @return null if successful; otherwise returns the error message in String
	 */
	public abstract String restoreDB(String restoreFile, String password, String destDir);
	
	/**
	 * Returns the transaction log style.
	 *
	 * @return the transaction log style.
	 */
	public abstract String getTransLogStyle();
	
//-----------Mapping Native call to correct shared library file ------------------
	
	/**
	 * Changes the ownership of a directory and its contents.
	 *<p>
	 * @param path The path of the parent directory
	 *<p>
	 * @return true if successful; false otherwise
	 */
	public native boolean chownNotes(String path);

	/**
	 * Create a directory and its parents if they do not already exist.
	 *<p>
	 * @param path the path of the directory to be created
	 *<p>
	 * @return true if successful; false otherwise
	 */
	public native boolean mkdirs(String path);
	
	/**
	 * Returns the path of the Notes application directory. This is the directory where the Notes executables are installed.
	 *<p>
	 * @param notePath the path of a Notes or Domino executable
	 *<p>
	 * @return the path of the notes application directory if present; null otherwise
	 */
	protected native String getNotesAppDir(String notePath);

	/**
	 * Returns the data path of the notes.ini file of this object.
	 *<p>
	 * @return the data path of the notes.ini file of this object.
	 */
	protected native String getNotesDataDir();

	/**
	 * Returns the path of the Domino application directory. This is the directory where the Domino executables are installed.
	 *<p>
	 * @param notePath the path of a Notes or Domino executable
	 *<p>
	 * @return the path of the domino application directory if present; null otherwise
	 */
	protected native String getDominoAppDir(String notePath);
	
	/**
	 * Returns the data path of the notes.ini file of this object.
	 *<p>
	 * @return the data path of the notes.ini file of this object.
	 */
	protected native String getDominoDataDir();

	/**
	 * Returns the version of Notes.
	 *<p>
	 * @return the version of Notes.
	 */
	protected native String getNotesVersion();

	/**
	 * Returns the version of Domino.
	 *<p>
	 * @return the version of Domino.
	 */
	protected native String getDominoVersion();
	
	/**
	 * This method returns an array of LotusFile objects under pathName encryptions.
	 *<p>
	 * @param encryptions encryption options for encrypted pwd.id string
	 * @param pathName     the path of a directory
	 *<p>
	 * @return an array of LotusFile objects under pathName 
	 *
	 */
	protected native String[] listNotesFiles(String encryptions, String pathName);
	
	/**
	 * This method returns an array of NSF LotusFile objects under pathName encryptions.
	 *<p>
	 * @param encryptions encryption options for encrypted pwd.id string
	 * @param pathName     the path of a directory
	 *
	 * @return an array of NSF LotusFile objects under pathName 
	 *
	 */
	 protected native String[] listNotesDBFiles(String encryptions, String pathName);
	
	/**
	 * This method returns an array of LotusFile objects under pathName encryptions.
	 *<p>
	 * @param encryptions encryption options for encrypted pwd.id string
	 * @param pathName     the path of a directory
	 *
	 * @return an array of LotusFile objects under pathName 
	 *
	 */
	protected native String[] listDominoFiles(String encryptions, String pathName);
	
	/**
	 * This method returns an array of NSF LotusFile objects under pathName encryptions.
	 *<p>
	 * @param encryptions encryption options for encrypted pwd.id string
	 * @param pathName     the path of a directory
	 *
	 * @return an array of NSF LotusFile objects under pathName 
	 *
	 */
	 protected native String[] listDominoDBFiles(String encryptions, String pathName);
	
	/**
	 * Lock and backup a NSF file.
	 *<p>
	 * @param dbFile   the absolute path of the database as named by the caller
	 * @param destName the name to assign the database in the destination directory
	 *<p>
	 * @return null if successful; error message otherwise
	 *
	 */
	protected native String backupNotesDB(String dbFile, String destName);
	
	/**
	 * Lock and backup a NSF file.
	 *<p>
	 * @param dbFile   the absolute path of the database as named by the caller
	 * @param destName the name to assign the database in the destination directory
	 *<p>
	 * @return null if successful; error message otherwise
	 *
	 */
	protected native String backupDominoDB(String dbFile, String destName);
	
	/**
	 * Backup non-NSF files.
	 *<p>
	 * @param encryptions encryption options for encrypted pwd.id string
	 * @param srcFile     the full path name of the file to be backed up
	 * @param destFile    the name of the file to back up to
	 *<p>
	 * @return null if successful; an error message otherwise
	 *
	 */
	protected native String copyNotesFile(String encryptions, String srcFile, String destFile);
	
	/**
	 * Backup non-NSF files.
	 *<p>
	 * @param encryptions encryption options for encrypted pwd.id string
	 * @param srcFile     the full path name of the file to be backed up
	 * @param destFile    the name of the file to back up to
	 *<p>
	 * @return null if successful; an error message otherwise
	 *
	 */
	protected native String copyDominoFile(String encryptions, String srcFile, String destFile);
	
	/**
	 * Native copy with no encryption option and no timestamp handling; copyFileAbsolute calls it.
	 */
	protected native String copyFile(String srcFile, String destFile);
	
	/**
	 * Spool the transaction log archives
	 *<p>
	 * @param snapshotDir Snapshot data directory
	 *<p>
	 * @return the transaction log names
	 */
	protected native String spoolNotesArchiveLogs(String snapshotDir, String filterText);

	/**
	 * Spool the transaction log archives
	 *<p>
	 * @param snapshotDir Snapshot data directory
	 *<p>
	 * @return the transaction log names
	 */
	protected native String spoolDominoArchiveLogs(String snapshotDir, String filterText);
	
	/**
	 * Get environment values
	 *<p>
	 * @param enVar environment variable name
	 *<p>
	 * @return a String containing envVariable value in question.
	 */	
	protected native String getNotesEnvironmentString(String enVar);
	
	/**
	 * Get environment values
	 *<p>
	 * @param enVar environment variable name
	 *<p>
	 * @return a String containing envVariable value in question.
	 */	
	protected native String getDominoEnvironmentString(String enVar);
	
	/**
	 * Check that the given file is a valid Notes backup file
	 *<p>
	 * @param nabFile the absolute path of nab file as named by the caller
	 *<p>
	 * @return null if successful
	 * 		   an error message otherwise
	 */
	protected native String checkNotesBackupFile(String nabFile);
    
	/**
	 * Check that the given file is a valid Domino backup file
	 *<p>
	 * @param nabFile the absolute path of nab file as named by the caller
	 *<p>
	 * @return null if successful
	 * 		   an error message otherwise
	 */
	protected native String checkDominoBackupFile(String nabFile);
	
	/**
	 * Recover a Notes backup file located in given nab file and copy recovered file to valid output directory
	 *<p>
	 * @param nabFile 	 the absolute path of the nab file as named by the caller
	 * @param tgtDirPath the target directory where recovered zip file is being stored to	 
	 * @param replBackupName indicate if backupName is found in the file to be recovered, relplace nab file name with backupName
	 * @return	null if successful,
	 * 			otherwise returns the error message in String
	 */
	protected native String recoverNotesBackupFile(String nabFile, String tgtDirPath, boolean replBackupName);
	
	/**
	 * Recover a Domino backup file located in given nab file and copy recovered file to valid output directory
	 * @param nabFile 	 the absolute path of the nab file as named by the caller
	 * @param tgtDirPath the target directory where recovered zip file is being stored to	 
	 * @param replBackupName indicate if backupName is found in the file to be recovered, relplace nab file name with backupName
	 *<p>
	 * @return	null if successful,
	 * 			otherwise returns the error message in String
	 */
	protected native String recoverDominoBackupFile(String nabFile, String tgtDirPath, boolean replBackupName);
	
	
	/**
	 * Recover a Nsf file from a .nab backup file.
	 *<p>
	 * @param restoreFile   the absolute path of the nab to be restored
	 * @param password      the password used to retrieve restoreFile content
	 * @param tgtDirPath    the target directory to place the restored nab file of
	 *<p>
	 * @return null if successful; otherwise returns the error message in String
	 */
	protected native String restoreNotesDB(String restoreFile, String password, String tgtDirPath);
	
	/**
	 * Recover a Nsf file from a .nab backup file.
	 *<p>
	 * @param restoreFile   the absolute path of the nab to be restored
	 * @param password      the password used to retrieve restoreFile content
	 * @param tgtDirPath    the target directory to place the restored nab file of
	 *<p>
	 * @return null if successful; otherwise returns the error message in String
	 */
	protected native String restoreDominoDB(String restoreFile, String password, String tgtDirPath);
	
	/**
	 * Get transaction log style
	 *
	 * @return a String containing the transaction log style
	 */	
	protected native String getNotesTransLogStyle();
	
	/**
	 * Checks whether the Notes application is installed.
	 *<p>
	 * @return true if the Notes application is installed; false otherwise
	 */
	protected native boolean isNotesInstalled();

	/**
	 * Checks whether the Domino application is installed.
	 *<p>
	 * @return true if the Domino application is installed; false otherwise
	 */
	protected native boolean isDominoInstalled();
	
	/**
	 * Appends a library path to the "java.library.path" property.
	 *<p>
	 * @param path the library path to be appended
	 */
	protected native void appendJavaLibraryPath(String path);

//----------------end of native method--------------------
	
	/**
	 * Creates a Notes object with the full path name of the notes.ini file.
	 *<p>
	 * @param notesIniPath the full path name of the notes.ini file
	 *<p>
	 * @return a LotusBackupManager object for doing Notes backup
	 *<p>
	 * @exception LotusExpt
	 */
	public static LotusBackupManager getNotesManager(final String notesIniPath,final String notePathStr) throws LotusExpt 
	{
		// A notes.ini that is missing, unreadable or empty, or whose first line is not exactly
		// [Notes], is rejected before the native library is loaded.
		if(!isValidNotesIni(notesIniPath))
		{
			throw new LotusExpt.InvalidNotesIni(notesIniPath);
		}

		// Construction loads the native library on first use and may throw LotusExpt. For example,
		// on a 64-bit JVM the constructor accepts only Domino.
		LotusBackupManager nm = new LotusBackupManager$Notes(notesIniPath);
		if(AppConfig.isUnix)
		{
			// Called to cache the application directory in the object; the returned path is
			// discarded.
			nm.getAppDir(notePathStr);
		}
		else if(AppConfig.isWindows)
		{
			if(ProgressHandler.useRegistry)
			{
				// 1 means the installation is registered in the 64-bit registry view and 0 the
				// 32-bit view. Throws NotesNotInstalled when neither view has the key.
				int os = getLotusArchitecture("Notes");
				// A JVM whose bitness differs from the installation is rejected. A 64-bit JVM with
				// a 32-bit install throws InvalidVM; a 32-bit JVM with a 64-bit install throws
				// InvalidVM_64.
				if (AppConfig.is64BitJvm)
				{
					if (os == 0)
					{
						throw new LotusExpt.InvalidVM();	
					}
				}
				else
				{
					if (os == 1)
					{
						throw new LotusExpt.InvalidVM_64();	
					}
				}	
			}
			else		
			{
				// Without the registry, the native check is the only test. When it fails, the
				// exception is chosen by the JVM bitness alone.
				if (!nm.isNotesInstalled())
				{
					if (AppConfig.is64BitJvm)
					{
						throw new LotusExpt.InvalidVM();
					}
					else
					{
						throw new LotusExpt.InvalidVM_64();	
					}
				}
			}						
		}
		return nm;
	}

	/**
	 * Creates a Domino object with the full path name of the notes.ini file.
	 *<p>
	 * @param notesIniPath the full path name of the notes.ini file
	 *<p>
	 * @return a LotusBackupManager object for doing Domino backup
	 *<p>
	 * @exception LotusExpt
	 */
	public static LotusBackupManager getDominoManager(final String notesIniPath,final String notePathStr) throws LotusExpt 
	{
		if(!isValidNotesIni(notesIniPath))
		{
			throw new LotusExpt.InvalidNotesIni(notesIniPath);
		}

		// Construction may throw LotusExpt when the native library cannot be loaded for this JVM.
		LotusBackupManager dm = new LotusBackupManager$Domino(notesIniPath);
		if(AppConfig.isUnix)
		{
			// Called to cache the application directory in the object; the returned path is
			// discarded.
			dm.getAppDir(notePathStr);
		}
		else if(AppConfig.isWindows)
		{
			if(ProgressHandler.useRegistry)
			{
				// Same bitness rule as in getNotesManager, using the Domino registry key. Throws
				// DominoNotInstalled when neither view has the key.
				int os = getLotusArchitecture("Domino");
				if (AppConfig.is64BitJvm)
				{
					if (os == 0)
					{
						throw new LotusExpt.InvalidVM();	
					}
				}
				else
				{
					if (os == 1)
					{
						throw new LotusExpt.InvalidVM_64();	
					}
				}	
			}
			else
			{
				// Without the registry, the native check is the only test, and the exception
				// depends on the JVM bitness alone.
				if (!dm.isDominoInstalled())
				{
					if (AppConfig.is64BitJvm)
					{
						throw new LotusExpt.InvalidVM();
					}
					else
					{
						throw new LotusExpt.InvalidVM_64();	
					}
				}
			}							
		}

		return dm;
	}
	
	/**
	 * Checks only the first line, case-sensitively and without trimming, so leading whitespace or
	 * a byte-order mark makes the file invalid. Any IOException, including a missing file, yields
	 * false.
	 */
	private static boolean isValidNotesIni(String notesIniPath)
	{
		try
		{
			BufferedReader bf = new BufferedReader(new FileReader(notesIniPath));
			try
			{
				String s;

				if((s = bf.readLine()) != null)
				{
					if(!"[Notes]".equals(s))
					{
						return false;
					}
					return true;
				}
			}
			finally
			{
				// Closed in finally, so the reader is released on both the true and the false
				// return.
				bf.close();	
			}
		}
		catch(IOException e)
		{
		}

		return false;
	}

	/**
	 * Returns the full path name of the Notes.ini file of the running Notes application.
	 *<p>
	 * @return the full path name of the Notes.ini file
	 *<p>
	 * @exception LotusExpt
	 */
	public static String getNotesDefaultNotesIniPath() throws LotusExpt
	{	
		if(AppConfig.isWindows)
		{
			// An empty notes.ini path is enough because only getDataDir is used. Constructing
			// still loads the native library and may throw LotusExpt.
			LotusBackupManager notesManager = new LotusBackupManager$Notes("");
			String dataDir = notesManager.getDataDir();
			// Look for notes.ini in the data directory, ignoring case
			File dataDirHandle = new File(dataDir);
			// listFiles returns null when dataDir is not a readable directory; the loop condition
			// covers that case.
			File[] listDir = dataDirHandle.listFiles();
			
			for(int i = 0;listDir != null && i < listDir.length;i++)
			{
				File chkFile = listDir[i];
				// Matched ignoring case, so Notes.ini or NOTES.INI are found as well.
				if("notes.ini".equalsIgnoreCase(chkFile.getName()))
				{
					return chkFile.getAbsolutePath();
				}
			}
			
			// Per-user location under the user's profile, tried only on Windows when the data
			// directory holds no notes.ini.
			String notesDir = System.getProperty("user.home") + File.separator + "AppData" + File.separator + "Local" + File.separator + "Lotus" + File.separator + "Notes" + File.separator + "Data";
			File notesIniFile = new File(notesDir,"notes.ini");			
			if(FileOps.exists(notesIniFile))
			{
				return notesIniFile.getAbsolutePath();
			}
		}
		else
		{
			// Outside Windows only this fixed location is checked.
			File notesIniFile = new File("/local/notesdata/notes.ini");
			if(notesIniFile.exists())
			{
				return notesIniFile.getAbsolutePath();
			}
		}	
		// An empty string, never null, means no notes.ini was found.
		return "";
	}

	/**
	 * Returns the full path name of the Notes.ini file of the running Domino application.
	 *<p>
	 * @return the full path name of the Notes.ini file
	 *<p>
	 * @exception LotusExpt
	 */
	public static String getDominoDefaultNotesIniPath() throws LotusExpt
	{	
		if(AppConfig.isWindows)
		{
			// Unlike the Notes lookup, there is no per-user fallback; only the data directory
			// reported by the native call is searched.
			LotusBackupManager dominoManager = new LotusBackupManager$Domino("");
			String dataDir = dominoManager.getDataDir();
		
			File dataDirHandle = new File(dataDir);
			File[] listDir = dataDirHandle.listFiles();
			
			for(int i = 0;listDir != null && i < listDir.length;i++)
			{
				File chkFile = listDir[i];
				if("notes.ini".equalsIgnoreCase(chkFile.getName()))
				{
					return chkFile.getAbsolutePath();
				}
			}
		}
		else
		{
			File notesIniFile = new File("/local/notesdata/notes.ini");
			if(notesIniFile.exists())
			{
				return notesIniFile.getAbsolutePath();
			}
		}
		return "";
	}

	/**
	 * Loads the native library once per JVM. On a 64-bit JVM only Domino on Windows is accepted
	 * and LotusJNI64 is loaded; otherwise LotusJNI is loaded.
	 */
	public LotusBackupManager(String appName) throws LotusExpt
	{
		if(libraryLoaded)
		{
			return;
		}
		
		String libName = "LotusJNI";

		try
		{
			if(AppConfig.is64BitJvm)
			{
				if(!"Domino".equals(appName))
				{
					throw new LotusExpt.InvalidVM();
				}

				if(!AppConfig.isWindows)
				{
					throw new LotusExpt.InvalidVM();
				}
				libName = "LotusJNI64";
			}
			
			System.loadLibrary(libName);
			// Set before the native call below, which can only run once the library is loaded.
			libraryLoaded = true;

			if(AppConfig.isWindows)
			{
				String path = System.getProperty("java.library.path");

				// The current java.library.path value is handed to the native side, on Windows
				// only.
				appendJavaLibraryPath(path);
			}
		}
		catch(java.lang.SecurityException e)
		{
			// Both load failures are rethrown as LotusExpt with the library name and cause
			// message. libraryLoaded stays false, so the next constructor tries again.
			String message = "[SecurityException] Unable to load " + libName + " or libLotusJNI.so. Error=" + e.getMessage();
			throw new LotusExpt(message);
		}
		catch(java.lang.UnsatisfiedLinkError e)
		{
			String message = "[UnsatisfiedLinkError] Unable to load " + libName + " or libLotusJNI.so. Error=" + e.getMessage();
			throw new LotusExpt(message);
		}
	}

	/**
	 * This method returns an array of LotusFile objects under path.
	 *<p>
	 * @param path the path of a directory
	 *
	 * @return an array LotusFile of objects under path
	 *
	 */
	public LotusFile[] listFiles(String path)
	{
		// The two-character string of double quotes is the value the subclasses compare against.
		// Only with it do backupDB and copyFile set the destination timestamp.
		String encryptions = "\"\"";
		return listFiles(encryptions, path);
	}

	/**
	 * This method returns an array of NSF LotusFile objects under path encryptions.
	 *<p>
	 * @param path the path of a directory
	 *
	 * @return an array of NSF LotusFile objects under path 
	 *
	 */
	public LotusFile[] listDBFiles(String path)
	{
		// Same two-quote encryption value as in listFiles(String).
		String encryptions = "\"\"";
		return listDBFiles(encryptions, path);
	}

	/**
	 *
	 * Backup non-NSF files.
	 *<p>
	 * @param srcFile     the full path name of the file to be backed up
	 * @param destFile    the name of the file to back up to
	 * @param dstLastMod  the last modified date of source file.
	 *<p>
	 * @return null if successful; an error message otherwise
	 *
	 */
	public String copyFile(String srcFile, String destFile, long dstLastMod)
	{
		// With this value the subclass sets destFile's last-modified time to dstLastMod after the
		// copy.
		String encryptions = "\"\"";
		return copyFile(encryptions, srcFile, destFile, dstLastMod);
	}
	
	/**
	 * Returns the transaction log directory
	 *<p>
	 * @return the transaction log directory
	 */
	public String getTransactionLogDir()
	{
		// Read through the native environment lookup. Null or empty values are returned unchanged.
		String transLogPath = getEnvironmentString("TRANSLOG_Path");
		if(transLogPath != null && !transLogPath.equals(""))
		{
			// On Windows a value with a drive colon or a leading double backslash is absolute;
			// anything else is joined to the data directory. Example: data dir C:\Data\ and value
			// logs give C:\Data\logs.
			if(AppConfig.isWindows && transLogPath.indexOf(":") == -1 && !transLogPath.startsWith("\\\\"))
			{
				transLogPath = StringUtil.trimTrailing(getDataDir(), File.separator) + File.separator + transLogPath;
			}
			else if(!AppConfig.isWindows && !transLogPath.startsWith("/"))
			{
				// Elsewhere only a leading slash marks an absolute path. trimTrailing prevents a
				// doubled separator, so /notesdata/ plus logdir gives /notesdata/logdir.
				transLogPath = StringUtil.trimTrailing(getDataDir(), File.separator) + File.separator + transLogPath;
			}
		}
		return transLogPath;
	} 

	/**
	 * Lock and backup a NSF file.
	 *
	 * @param dbFilePath   the absolute path of the database as named by the caller
	 * @param destFileName the name to assign the database in the destination directory
	 * @param dstLastMod   the last modified date of source file.
	 *
	 *<p>
	 * @return null if successful; error message otherwise
	 *
	 */
	public String backupDB(String dbFilePath, String destFileName, long dstLastMod)
	{
		// With this value the subclass sets the destination's last-modified time to dstLastMod
		// after the backup.
		String encryptions = "\"\"";
		return backupDB(encryptions, dbFilePath, destFileName, dstLastMod);
	}
	
	/**
	 * Gets the architecture of Lotus used in a Lotus backup set.
	 * 
	 * @return the architecture of Lotus used in a Lotus backup set.
	 * 
	 * @throws LotusExpt.DominoNotInstalled if Domino is not installed.
	 * @throws LotusExpt.NotesNotInstalled if Notes is not installed.
	 */
	public static int getLotusArchitecture(String appName) throws LotusExpt.DominoNotInstalled,
															   LotusExpt.NotesNotInstalled
	{
		// Returns 1 for an installation in the 64-bit registry view and 0 for the 32-bit view. The
		// JVM's default view is tried first, then the other view. Any appName other than Domino
		// uses the Notes key.
		ProgressHandler p = new ProgressHandler();
		String key = "HKEY_LOCAL_MACHINE\\Software\\Lotus\\Notes\\Path";
		
		if("Domino".equals(appName))
		{
			key = "HKEY_LOCAL_MACHINE\\Software\\Lotus\\Domino\\Path";
		}
		
		// An empty string, not null, is taken to mean the key is absent.
		String value = p.getRegistryValue(key,0,1);
		
		if("".equals(value))
		{
			if (AppConfig.is64BitJvm)
			{
				// 512: KEY_WOW64_32KEY
				value = p.getRegistryValue(key,512,1);
				// Found only in the 32-bit view from a 64-bit JVM, so the installation is 32-bit.
				if("".equals(value))
				{
					if("Domino".equals(appName))
					{
						throw new LotusExpt.DominoNotInstalled();
					}
					else			
					{
						throw new LotusExpt.NotesNotInstalled();
					}			
				}
				else
					return 0;
			}
			else
			{
				// 256: KEY_WOW64_64KEY
				value = p.getRegistryValue(key,256,1);
				// Found only in the 64-bit view from a 32-bit JVM, so the installation is 64-bit.
				if("".equals(value))
				{
					if("Domino".equals(appName))
					{
						throw new LotusExpt.DominoNotInstalled();
					}
					else			
					{
						throw new LotusExpt.NotesNotInstalled();
					}			
				}
				else
					return 1;				
			}
		}
		else
            return (AppConfig.is64BitJvm ? 1: 0);
	}
}
