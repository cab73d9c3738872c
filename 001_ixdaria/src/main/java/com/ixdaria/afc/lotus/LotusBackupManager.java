/*
 * Base for backing up and restoring Notes or Domino data through a native library, whose abstract
 * operations the Notes and Domino subclasses implement over paired native methods. The static
 * factories check that notes.ini starts with a [Notes] header and build the subclass. That
 * subclass's constructor loads the library once per JVM, and on Windows the factory refuses a JVM
 * whose bitness differs from the installed product's. backup walks the data directory recursively,
 * backing up databases natively and copying other files. restoreAll walks a backup tree the same
 * way and can recover each database. Transaction log paths come from TRANSLOG_Path, resolved
 * against the data directory when relative.
 */
package com.ixdaria.afc.lotus;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.backup.SystemFlags;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public abstract class LotusBackupManager {

	/**
	 * Shared across instances. The constructor does its checks and loading only while this is
	 * false, so its bitness checks also stop once a load succeeds.
	 */
	private static boolean libraryLoaded = false;

	/**
	 * Extensions that isDatabase treats as databases after lower-casing; transLogExtensions play
	 * the same role for isTransLogFile.
	 */
	public static final String[] notesExtensions = {"box","nsf","ntf"};
	public static final String[] transLogExtensions = {"txn","lfh"};
	
	public static final List databaseExtensions = Arrays.asList(notesExtensions);
	
	public abstract String getNotesIniPath();
	public abstract String getAppDir(String applicationName);
	public abstract String getDataDir();
	public abstract String getVersion();
	public abstract LotusFile[] listFiles(String relativeDir, String fileName);
	public abstract LotusFile[] listDBFiles(String relativeDir, String dbType);
	public abstract String backupDB(String appDir, String dbName, String destFile, long backupDate);
	public abstract String copyFile(String relativeDir, String fileName, String destFile, long backupDate);
	/**
	 * Delegates to the two-argument native copyFile overload, not to the abstract four-argument
	 * one.
	 */
	public String copyFileAbsolute(String fullPath, String destFile){
		return copyFile(fullPath, destFile);
	}
	/**
	 * When the caller gives no pattern, an empty one is passed, and the subclass decides what that
	 * means.
	 */
	public String spoolArchiveLogs(String tarDir){
		return spoolArchiveLogs(tarDir, "");
	}
	public abstract String spoolArchiveLogs(String tarDir, String pattern);
	public abstract String getEnvironmentString(String env);
	public abstract String checkBackupFile(String path);
	public abstract String recoverBackupFile(String destFile, String restoreDir, boolean fixUp, boolean overrideLogs, boolean checkType);
	public abstract String restoreDB(String bakFile, String restoreDir, String transLogDir);
	public abstract String getTransLogStyle();
	public abstract boolean setEnvironmentInt(String env, int value);
	public abstract boolean setEnvironmentVariable(String env, String value);
	public abstract void restore(String srcDir, String relDir, String destDir, String transLogDir, String recoveryPassword, boolean reuseLog, boolean overwriteLogs, boolean recoverDatabase);
	public native boolean chownNotes(String file);
	public native boolean mkdirs(String dir);
	protected native String getNotesAppDir(String appName);
	protected native String getNotesDataDir();
	protected native String getDominoAppDir(String appName);
	protected native String getDominoDataDir(String notesName);
	protected native String getNotesVersion(); 
	protected native String getDominoVersion(String notesIniPath); 
	protected native String[] listNotesFiles(String frmDir, String matchExt);
	protected native String[] listNotesDBFiles(String dbType, String appName);
	protected native String[] listDominoFiles(String notesName, String frmDir, String matchExt);
	protected native String[] listDominoDBFiles(String notesName, String dbType, String appName);
	protected native String backupNotesDB(String tarFile, String srcName);
	protected native String backupDominoDB(String tarFile, String srcName, String notesName);
	protected native String copyNotesFile(String srcStrg, String destPath, String fileExt);
	protected native String copyDominoFile(String inputFileName, String outputFilePath, String appDir, String fileExt);
	protected native String copyFile(String inputFileName, String outputFilePath);
	protected native String spoolNotesArchiveLogs(String tarDir, String srcDir);
	protected native String spoolDominoArchiveLogs(String notesName, String tarDir, String srcDir);
	protected native String getNotesEnvironmentString(String key);
	protected native String getDominoEnvironmentString(String key, String notesName);
	protected native String checkNotesBackupFile(String destFile);
	protected native String checkDominoBackupFile(String destFile, String notesName);
	protected native String recoverNotesBackupFile(String destFile, String nsfName, boolean fixUp, boolean overrideLogs, boolean checkType);
	protected native String recoverDominoBackupFile(String destFile, String nsfName, boolean fixUp, boolean overrideLogs, boolean checkType, String notesName);
	protected native String restoreNotesDB(String tarFile, String nsfName, String dirPath);
	protected native String restoreDominoDB(String tarFile, String nsfName, String dirPath, String notesName);
	protected native String getNotesTransLogStyle(); 
	protected native String getDominoTransLogStyle(String notesName); 
	protected native boolean setDominoEnvironmentInt(String env, int value, String notesName);
	protected native boolean setNotesEnvironmentInt(String env, int value);
	protected native boolean setDominoEnvironmentVariable(String env, String value, String notesName);
	protected native boolean setNotesEnvironmentVariable(String env, String value);
	protected native boolean isNotesInstalled();
	protected native boolean isDominoInstalled();
	
	protected native void appendJavaLibraryPath(String newPath);
	
	/**
	 * Validates notes.ini and creates the Notes subclass. Unless an application directory is
	 * configured, it then checks bitness on Windows. With the registry, a 64-bit JVM with a 32-bit
	 * product (arch 0) throws InvalidVM, and a 32-bit JVM with a 64-bit product (arch 1) throws
	 * InvalidVM_64. Without the registry, a failed native install check throws InvalidVM on a
	 * 64-bit JVM and InvalidVM_64 otherwise.
	 */
	public static LotusBackupManager getNotesManager(String notesIni, String applicationName) throws LotusExpt{
		if(!isNotesIniValid(notesIni))
			throw new LotusExpt.InvalidNotesIni(notesIni);
		LotusBackupManager temp = new Notes(notesIni);
		if(SystemFlags.USE_APPLICATION_DIR){
			// With USE_APPLICATION_DIR set, the getAppDir result is discarded and no architecture
			// check is made.
			temp.getAppDir(applicationName);
		}
		else{
			if(SystemFlags.IS_WINDOWS)
			{
				if (WindowsRegistryUtil.REGISTRY_AVAILABLE)
				{
					// getLotusArchitecture throws when no registry lookup finds the product path,
					// so a missing install surfaces before the bitness comparison.
					int lotusArch = getLotusArchitecture( "Notes" ); //0 is 32bit product, 1 is 64bit product
					if (SystemFlags.IS_64BIT_JVM)
					{
						if (lotusArch == 0)
						{
							throw new LotusExpt.InvalidVM();
						}
					}
					else
					{
						if (lotusArch == 1)
						{
							throw new LotusExpt.InvalidVM_64();
						}
					}
				}
				else
				{
					// Without registry access, the native install check decides instead, and its
					// failure is reported as a bitness mismatch.
					if (!temp.isNotesInstalled())
					{
						if(SystemFlags.IS_64BIT_JVM)
							throw new LotusExpt.InvalidVM();
						else
							throw new LotusExpt.InvalidVM_64();
					}
				}
			}
		}
		return temp;
	}
	
	/**
	 * Same flow as getNotesManager, using the Domino subclass, the Domino registry key and the
	 * native Domino install check.
	 */
	public static LotusBackupManager getDominoManager(String notesIni, String applicationName) throws LotusExpt{
		if(!isNotesIniValid(notesIni))
			throw new LotusExpt.InvalidNotesIni(notesIni);
		LotusBackupManager temp = new Domino(notesIni);
		if(SystemFlags.USE_APPLICATION_DIR){
			temp.getAppDir(applicationName);
		}
		else{
			if(SystemFlags.IS_WINDOWS)
			{
				if (WindowsRegistryUtil.REGISTRY_AVAILABLE)
				{
					int lotusArch = getLotusArchitecture( "Domino" ); //0 is 32bit product, 1 is 64bit product
					if (SystemFlags.IS_64BIT_JVM)
					{
						if (lotusArch == 0)
						{
							throw new LotusExpt.InvalidVM();
						}
					}
					else
					{
						if (lotusArch == 1)
						{
							throw new LotusExpt.InvalidVM_64();
						}
					}
				}
				else
				{
					if (!temp.isDominoInstalled())
					{
						if(SystemFlags.IS_64BIT_JVM)
							throw new LotusExpt.InvalidVM();
						else
							throw new LotusExpt.InvalidVM_64();
					}
				}
			}
		}
		return temp;
	}
	
	/**
	 * Accepts the file only when its first line is exactly [Notes], with case and spacing as
	 * written. An empty file, a missing file or a read error gives false, and finally closes the
	 * reader even on the early returns.
	 */
	private static boolean isNotesIniValid(String notesIni){
		try{
			BufferedReader in = new BufferedReader(new FileReader(notesIni));
			try{		
				String line = null;
				if((line = in.readLine()) != null){
					if(!"[Notes]".equals(line))
						return false;
					return true;
				}
			}
			finally{
				in.close();
			}
		}
		catch(IOException ex){}
		return false;
	}

	/**
	 * On Windows, this first looks for notes.ini (any case) directly in the data directory, then
	 * under AppData/Local/Lotus/Notes/Data in the user's home. Elsewhere it checks one fixed path,
	 * and an empty string means nothing was found.
	 */
	public static String getNotesDefaultNotesIniPath() throws LotusExpt{
		String defaulePath = "";
		if(SystemFlags.IS_WINDOWS)
		{
			// Built with an empty ini path only to read getDataDir; constructing it loads the
			// native library if that has not happened yet.
			LotusBackupManager notesManager = new Notes("");
			File file = new File(notesManager.getDataDir());
			File[] list = file.listFiles();
			// listFiles returns null for a missing or unreadable directory, and the null check
			// ends the loop instead of throwing.
			for(int i = 0; list != null && i < list.length; i++)
			{
				file = list[i];		
	      		if("notes.ini".equalsIgnoreCase(file.getName()))
	      			return file.getAbsolutePath();
			}
			
			String userDir = System.getProperty("user.home");
			String appDataPath = userDir + File.separator + "AppData" + File.separator + "Local" + File.separator + "Lotus" + File.separator + "Notes" + File.separator + "Data";
			file = new File(appDataPath, "notes.ini");
			if(FileOps.exists(file))
				defaulePath = file.getAbsolutePath();
		}
		else
		{
			 File file = new File("/local/notesdata/notes.ini");
			 if(file.exists())
				 return file.getAbsolutePath();
		}
		return defaulePath;
	}

	/**
	 * Same search as the Notes variant, but on Windows it has no AppData fallback.
	 */
	public static String getDominoDefaultNotesIniPath() throws LotusExpt{
		String defaulePath = "";
		if(SystemFlags.IS_WINDOWS)
		{
			LotusBackupManager notesManager = new Domino("");
			File file = new File(notesManager.getDataDir());
			File[] list = file.listFiles();
			for(int i = 0; list != null && i < list.length; i++)
			{
				file = list[i];
				if("notes.ini".equalsIgnoreCase(file.getName()))
				return file.getAbsolutePath();
			}
		}
		else
		{
			File file = new File("/local/notesdata/notes.ini");
			if(file.exists())
				return file.getAbsolutePath();
		}
		
		return defaulePath;
	}

	/**
	 * Loads LotusJNI, or LotusJNI64 on a 64-bit JVM. A 64-bit JVM is accepted only for class name
	 * Domino on Windows; otherwise InvalidVM is thrown before any load. Load errors become a
	 * LotusExpt naming the library and cause.
	 */
	public LotusBackupManager(String clsName) throws LotusExpt{
		if(libraryLoaded)
			return;
		String libName = "LotusJNI";
		try
		{
			if( SystemFlags.IS_64BIT_JVM )
			{
				if(!"Domino".equals(clsName))
					throw new LotusExpt.InvalidVM();
				if (!SystemFlags.IS_WINDOWS)
					throw new LotusExpt.InvalidVM();
					
				libName += "64";
				
			}
			System.loadLibrary(libName);
			// Set before appendJavaLibraryPath runs, since that method is native and needs the
			// library just loaded.
			libraryLoaded = true;
			
			if (SystemFlags.IS_WINDOWS)
			{
				String existingLibPath = System.getProperty( "java.library.path" );
				appendJavaLibraryPath( existingLibPath );
			}
		}
		catch(SecurityException ex)
		{
			String errMsg = "[SecurityException] Unable to load " + libName + " or libLotusJNI.so. Error=" + ex.getMessage();
			throw new LotusExpt(errMsg);
		}
		catch(UnsatisfiedLinkError ex)
		{
			String errMsg = "[UnsatisfiedLinkError] Unable to load " + libName + " or libLotusJNI.so. Error=" + ex.getMessage();
			throw new LotusExpt(errMsg);
		}
	}

	public LotusFile[] listFiles(String fileName){
		// The relative directory passed is the literal two-character string of double quotes, the
		// same value the other convenience overloads below use.
		return listFiles("\"\"", fileName);
	}

	public LotusFile[] listDBFiles(String dbType){
		return listDBFiles("\"\"", dbType);
	}

	public String copyFile(String fullPath, String destFile, long backupDate){
		return copyFile("\"\"", fullPath, destFile, backupDate);
	}

	/**
	 * Reads TRANSLOG_Path and, when relative, joins it to the data directory. On Windows a path
	 * containing a colon or starting with two backslashes counts as absolute. For example, data
	 * dir /local/notesdata with setting logdir gives /local/notesdata/logdir. Null or empty is
	 * returned unchanged.
	 */
	public String getTransactionLogDir(){
		String translogPath = getEnvironmentString( "TRANSLOG_Path" );
		if(translogPath != null && !translogPath.equals("")){
			if(SystemFlags.IS_WINDOWS)
			{
				if( !translogPath.contains( ":" ) && !translogPath.startsWith( "\\\\" ) )
					translogPath = StringUtil.trimTrailing(getDataDir(), File.separator ) + File.separator + translogPath;
			}
			else
			{
				if( !translogPath.startsWith( "/" ) )
					translogPath = StringUtil.trimTrailing(getDataDir(), File.separator ) + File.separator + translogPath;
			}
		}
		return translogPath;
	}

	public String backupDB(String fullPath, String tarFile, long backupDate){
		return backupDB( "\"\"", fullPath, tarFile, backupDate );
	}
	
	/**
	 * Return Lotus architecture
	 * @param product "Notes" or "Domino"
	 * @return 0 for a 32bit product, 1 for a 64bit product
	 * @throws DominoNotInstalled
	 * @throws NotesNotInstalled
	 */
	public static int getLotusArchitecture( String product ) throws LotusExpt.DominoNotInstalled, LotusExpt.NotesNotInstalled
	{
		// First looks up the product's Path value with flag 0, and a hit means the product matches
		// the JVM's bitness. If the result is empty, a 64-bit JVM retries with flag 512 and a hit
		// means arch 0, while a 32-bit JVM retries with flag 256 and a hit means arch 1. An empty
		// second result throws the product's not-installed exception.
		int arch = 0; 
		WindowsRegistryUtil util = new WindowsRegistryUtil();
		
		String key = "HKEY_LOCAL_MACHINE\\Software\\Lotus\\Notes\\Path";
		if("Domino".equals(product))
			key = "HKEY_LOCAL_MACHINE\\Software\\Lotus\\Domino\\Path";
		if ("".equals(util.getRegistryValue(key, 0, 1)) )
		{
			if( SystemFlags.IS_64BIT_JVM )
			{
				if ("".equals(util.getRegistryValue(key, 512, 1)) )
				{
					if("Domino".equals(product))
						throw new LotusExpt.DominoNotInstalled();
					else
						throw new LotusExpt.NotesNotInstalled();
				}				
				else
					arch = 0;	
			}
			else
			{
				if("".equals(util.getRegistryValue(key, 256, 1)) )
				{
					if("Domino".equals(product))
						throw new LotusExpt.DominoNotInstalled();
					else
						throw new LotusExpt.NotesNotInstalled();
				}
				else
					arch = 1;
			}
		}
		else
		{
			if( SystemFlags.IS_64BIT_JVM )
				arch = 1;
			else
				arch = 0;
		}
		
		return arch;
	}
	
	public static boolean isDatabase(LotusFile fileObj){
		return isDatabase(fileObj.getFileExtension());
	}
	
	public static boolean isDatabase(String ext){
		// Lower-cases the extension before lookup, so NSF and nsf both match.
		return databaseExtensions.contains(ext.toLowerCase());
	}
	
	public static boolean isTransLogFile(LotusFile fileObj){
		return isTransLogFile(fileObj.getFullPath());
	}
	
	public static boolean isTransLogFile(String absolutePath){
		// For example, a path ending in S0000001.TXN gives TXN, which matches txn after
		// lower-casing.
		String ext = getExtention(absolutePath);
		return Arrays.asList(transLogExtensions).contains(ext.toLowerCase());
	}

	public boolean isTransLogEnabled(){
		String translogPath = getTransactionLogDir();
		return translogPath != null && translogPath.length() > 0;
	}

	public static String getExtention(String path){
		if(path == null)
			return "";
		// With no dot, index is -1, so the whole path is returned; a trailing dot yields an empty
		// string.
		int index = path.lastIndexOf('.');
		if(index == path.length())
			return "";
		return path.substring(index + 1, path.length());
	}

	/**
	 * Set by startDominoRestore; restoreTransLog uses its own local variable of the same name
	 * instead.
	 */
	String transLogDir;

	/**
	 * Deletes nlogctrl.lfh from the log directory. Only if that succeeds does it write
	 * TRANSLOG_Recreate_Logctrl as 1 into the given ini through the native Domino setter. It then
	 * writes TRANSLOG_MEDIAONLY with value 0.
	 */
	public void startDominoRestore(String notesIni){
		
		transLogDir = getTransactionLogDir();
		
		File file = new File(transLogDir, "nlogctrl.lfh");
		if(file.delete() && setDominoEnvironmentInt("TRANSLOG_Recreate_Logctrl", 1, notesIni)){
			System.out.println("TRANSLOG_Recreate_Logctrl=1 is written into " + notesIni);
		}else{
			System.out.println(file.getPath() + " is removed");
		}
		if(setDominoEnvironmentInt("TRANSLOG_MEDIAONLY", 0, notesIni)){
			System.out.println("TRANSLOG_MEDIAONLY=1 is written into " + notesIni);
		}
	}

	/**
	 * Recurses through listDBFiles. Directories are created under destDir and then listed by file
	 * name. Databases go through backupDB with their last-modified time. Other files, and
	 * databases whose result is not AFC_LOTUS_SUCCESS, are copied to destDir plus the relative
	 * path.
	 */
	public void backup(String relPath, String destDir){
		String tarDir = "";
		LotusFile[] files = listDBFiles(relPath);
		LotusFile fileObj = null;
		for(int i = 0; i < files.length; i++){
			fileObj = files[i];
			tarDir = destDir + File.separator + fileObj.getRelativeFilePath();
			
			if (fileObj.getFileName().startsWith("webadmin.ntf"))
			{
			} 
			
			if(fileObj.isDir()){		
				File dir = new File(destDir, fileObj.getRelativeFilePath());
				if(!FileOps.exists(dir)){
					// A directory that cannot be created is skipped along with everything beneath
					// it.
					if(!FileOps.mkdirs(dir, true)){
						System.out.println("fail to create " + dir.getPath());
						continue;
					}
				}
				// The recursion passes the entry's file name as the next relative path, while
				// tarDir is built from getRelativeFilePath.
				backup(fileObj.getFileName(), destDir);
			}
			else{
				if(isDatabase(fileObj.getFileExtension())){
					String res = backupDB(fileObj.getFullPath(), tarDir, fileObj.getLastModified());	
					System.out.println("backup:" + res + ", " + fileObj.getFileName());	
					// A failed native backup falls back to a plain file copy, so the destination
					// still receives the file.
					if(!res.equals("AFC_LOTUS_SUCCESS")){
						FileOps.copyFile(fileObj.getFullPath(), tarDir);
					}
				}
				else{
					FileOps.copyFile(fileObj.getFullPath(), tarDir);
				}
			}
		}
	}

	/**
	 * Copies every entry of srcDir except nlogctrl.lfh into the transaction log directory,
	 * creating that directory if needed. Nothing is copied when the directory can neither be found
	 * nor created.
	 */
	public void restoreTransLog(String srcDir){
		String transLogDir = getTransactionLogDir();
		File src = new File(srcDir);
		File dest = new File(transLogDir);
		if(FileOps.exists(dest) || FileOps.mkdirs(dest, true)){
			System.out.println("Restore trans log " + srcDir + ":" + transLogDir);
			File[] files = src.listFiles();
			String srcFile;
			String destFile;
			String file;
			for(int i = 0; files != null && i < files.length; i++){
				srcFile = files[i].getAbsolutePath();
				file = files[i].getName();
				destFile = transLogDir + File.separator + file;
				if(!file.equals("nlogctrl.lfh")){
					System.out.println(srcFile + " => " + destFile);
					FileOps.copyFile(srcFile, destFile);
				}
			}
		}
	}

	/**
	 * Mirrors the tree at srcDir/relPath into destDir, recursing into subdirectories; relative
	 * paths are relPath, separator and name, or just the name at top level. Databases are restored
	 * over an existing destination with restoreDB, or copied when none exists, then recovered if
	 * recoverDatabase is set. Transaction log files are skipped and other files are copied.
	 */
	public void restoreAll(String srcDir, String relPath, String destDir, String recoveryPassword, boolean reuseLog, boolean overwriteLog, boolean verifyDBLinks, boolean recoverDatabase){
		String src = srcDir + File.separator + relPath;
		File fileObj = null;
		String backupDir = "";
		String absolutePath, fileName, destFile;
		File[] files = new File(src).listFiles();
		String relativeFilePath = "";
		// src must be an existing directory, because listFiles returns null otherwise and
		// files.length throws.
		for(int i = 0; i < files.length; i++){
			// An IOException on one entry is logged, and the loop continues with the next entry.
			try{
				fileObj = files[i];	
				absolutePath = fileObj.getPath();
				fileName = FileOps.getFileName(absolutePath); //get file name
				relativeFilePath = (relPath.length() > 0 ? relPath + File.separator : "") + fileName;
				destFile = destDir + File.separator + relativeFilePath;

				if(fileObj.isDirectory()){
					File dir = new File(destFile) ;//create dir if the dir does not exist
					
					if(!FileOps.exists(dir)){
						if(!FileOps.mkdirs(dir, true))
						{
							System.out.println("fail to create " + dir.getPath());
							continue;
						}
					}
					
					restoreAll(srcDir, relativeFilePath, destDir, recoveryPassword, reuseLog, overwriteLog, verifyDBLinks, recoverDatabase);
				}
				else {
					String result = "";
					if(isDatabase(getExtention(fileObj.getPath()))){
						
						if (fileName.equals("log.nsf"))
						{
						}
						else if (fileName.equals("names.nsf"))
						{
						}
						
						System.out.println("++++ start restore: " + absolutePath);
						// restoreDB works against an existing destination; when there is none, the
						// backup file is copied into place.
						if(FileOps.exists(new File(destFile)))
						{
							String restoreResult = restoreDB(absolutePath, destFile, getTransactionLogDir());
							if(!restoreResult.equals("AFC_LOTUS_SUCCESS"))
							{
								System.out.println("* restore:" + restoreResult + ", " + fileName);
							}
						}
						else
						{
							FileOps.copyFile(absolutePath, destFile);
						}
						System.out.println("++++ end restore: " + absolutePath);
						if(recoverDatabase)
						{
							System.out.println("@@@@ start recover " + destFile + " " + reuseLog);
							result = recoverBackupFile(destFile, recoveryPassword, reuseLog, overwriteLog, verifyDBLinks);
							// Both AFC_LOTUS_SUCCESS and AFC_LOTUS_ERR_DB_NOT_LOGGED are reported
							// as successful recovery, and any other result is printed as a
							// failure.
							if(result.equals("AFC_LOTUS_SUCCESS") || result.equals("AFC_LOTUS_ERR_DB_NOT_LOGGED"))
								System.out.println("@@@@ end recover successfully " + destFile);
							else
								System.out.println("@@@@ fail recover: " + result);
						}
						
					}
					else if(!isTransLogFile(fileName)) {
						System.out.println(absolutePath + " => " + destFile);
						FileOps.copyFile(absolutePath, destFile);
					}
				}
			}
			catch(IOException ex){
				System.err.println("restoration of " + fileObj.getName() + " failed. Reason: " + ex.getMessage());
			}
		}
	}

    /**
     * Command-line driver that needs at least two arguments. args[0] "notes" selects the Notes
     * manager and anything else selects Domino. args[1] "1" backs up notes.ini, the data tree and
     * archive logs, and "2" restores. With more than three arguments, args[2] and args[3] are
     * joined with a space as the recovery password.
     */
    public static void main(String[] args) throws LotusExpt{
	    String backupDir = "D:\\8252\\backupTest";
	    String applicationDir = "C:\\Documents and Settings\\sample.user\\.obm";
	    String logDir = backupDir + File.separator + "logdir";
	    
	    LotusBackupManager man = null;
	    
	    if (args[0].equals( "notes" )) 
	        man = LotusBackupManager.getNotesManager("C:\\Program Files\\lotus\\notes\\notes.ini", applicationDir);
	    else 
	        man = LotusBackupManager.getDominoManager("C:\\Program Files\\IBM\\Lotus\\Domino\\notes.ini", applicationDir);
	    
	    String notesDataDir = man.getDataDir();
	    if (args[1].equals( "1" ))
	    {
		    	// backup
	    	    FileOps.copyFile(man.getNotesIniPath(),  backupDir + File.separator + "notes.ini");
		    	man.backup("", backupDir + File.separator + "data");		  
			man.spoolArchiveLogs(backupDir + File.separator + "logdir");
	    }
	    if(args[1].equals("2")) 
	    {
		
	    		String emailPassword = null;
	    		if(args.length > 3) {
	    			emailPassword = args[2] + " " + args[3]; 
	    		}
	    		man.restore(backupDir, "", notesDataDir, logDir, emailPassword, true, false, true);       
	    }
    }
}
