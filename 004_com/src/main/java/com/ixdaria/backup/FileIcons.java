/*
 * Supplies Swing icons and display names for files, folders and bare names. It asks a lazily
 * created JFileChooser for the system icon of an existing file and falls back to icons bundled as
 * classpath images. When a name has no file on disk, it creates an empty placeholder such as
 * a.<ext> in a temp directory, marked for deletion at exit, and uses that file's system icon
 * instead. The temp directory icon and the icon of an extensionless placeholder are computed once
 * and kept in static fields.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.ui.FontDefaults;

import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

/**
 * A utility class for retrieving file system icons.
 */
public class FileIcons
{
	/**
	 * Builds the shared chooser on first use; every system icon and display name lookup goes
	 * through it.
	 */
	private static final JFileChooser getFileChooser(){
		if (fileChooser == null){
			fileChooser = new JFileChooser();
		}
		return fileChooser;
	}
	private static JFileChooser fileChooser = null;
	
	public static final Icon computerIcon = new ImageIcon(FileIcons.class.getResource("/images/fs16_computer.png"));

	/**
	 * Failures are swallowed; the later icon lookup then returns null for the missing file and the
	 * caller uses its fallback.
	 */
	private static final void createFileIfMissing(File file){
		try{
			if (file != null && ! file.exists()){
				file.createNewFile();
				file.deleteOnExit();
			}
		}catch(Exception e){}
	}

	public static final Icon fileIcon = new ImageIcon(FileIcons.class.getResource("/images/fs16_file.png"));

	public static final Icon dirIcon = new ImageIcon(FileIcons.class.getResource("/images/fs16_dir.gif"));

	public static final Icon openDirIcon = new ImageIcon(FileIcons.class.getResource("/images/fs16_dir-open.png"));

	public static final Icon networkDirIcon = new ImageIcon(FileIcons.class.getResource("/images/fs16_netdir.png"));

	public static final Icon rootIcon = new ImageIcon(FileIcons.class.getResource("/images/fs16_root.png"));

	public static final Icon serverIcon = new ImageIcon(FileIcons.class.getResource("/images/fs16_server.png"));

	private static FileSystemView fileSystemView = null;
	public static final FileSystemView getFileSystemView(){
		if( fileSystemView == null){
			fileSystemView = FileSystemView.getFileSystemView();
		}
		return fileSystemView;
	}
	/**
	 * Takes the text after the last '/' and then after the last '\\', then the text after the last
	 * dot; e.g. "C:\\docs/x.tar.gz" gives "gz". No dot, a trailing dot, or a name that is only a
	 * dot plus suffix (".profile") gives "".
	 */
	private static final String getExtension(String name){
		if(name == null || "".equals(name)){
			return "";
		}
		String temp;
		String ext = "";
		if (! "".equals( temp = substringAfterLast(name, "/"))){
			name = temp;
		}
		if (! "".equals( temp = substringAfterLast(name, "\\"))){
			name = temp;
		}
		ext = substringAfterLast(name, ".");
		if ("".equals(ext) || name.length() <= (ext.length() + 1)){
			return "";
		}
		return ext;
	}
	
	private static File tempDir = null;
	private static boolean homeInitialized = false;
	public static final File getTempDir(){
		if (tempDir != null){
			return tempDir;
		}
		// The default user.home/.temp directory is tried only once; if it cannot be created,
		// tempDir stays null and later calls return null until setTempDir succeeds.
		if (!homeInitialized){
			setTempDir(new File(System.getProperty("user.home"), ".temp"));
			homeInitialized = true;
		}
		return tempDir;
	}

		
	/**
	 * Creates the directory tree when absent; if creation fails or throws, including for a null
	 * argument, the previous tempDir is kept.
	 */
	public static final void setTempDir(File t){
		try{
			if( ! t.exists()){
				if( ! t.mkdirs()){
					return;
				}
			}
		}catch( Exception e){
			return;
		}
		tempDir = t;
	}
	
	/**
	 * Returns "" when sep is absent or ends the string, and the whole string when sep is null or
	 * empty; e.g. ("a/b", "/") gives "b" and ("a/", "/") gives "".
	 */
	private static final String substringAfterLast(String string, String sep){
		if (string == null || "".equals(string)){
			return "";
		}
		if (sep == null || "".equals(sep)){
			return string;
		}
		int index;
		if ((index = string.lastIndexOf(sep)) == -1){
			return "";
		}else if ((index = index + sep.length() ) >= string.length()){
			return "";
		}else{
			return string.substring(index);
		}
	}


	private static Icon homeDirIcon = null;
	/**
	 * Once set, the cached icon is never recomputed; dirIcon stands in when no temp directory or
	 * system icon is available.
	 */
	private static final Icon getHomeDirIcon(){
		if (homeDirIcon != null){
			return homeDirIcon;
		}else {
			File homeDir = getTempDir();
			if (homeDir != null){
				homeDirIcon = getFileIcon(homeDir);
			}
			if( homeDirIcon == null){
				homeDirIcon = dirIcon;
			}
			return homeDirIcon;
		}
		
	}
	/**
	 * Returns null for a null or absent file or when the chooser throws, so each caller supplies
	 * its own fallback.
	 */
	private static final Icon getFileIcon(File f){
		try{
			if (f == null || !f.exists() ) {
				return null;
			}
			return getFileChooser().getIcon(f);
		}catch(Throwable e){
			return null;
		}
	}
	
	private static final Icon getIconForPath(String related){
		if (related == null || "".equals(related)){
			return null;
		}
		return getFileIcon(new File(related));
	}
	
	private static Icon defaultFileIcon = null;
	private static final Icon getDefaultFileIcon(){
		if (defaultFileIcon != null){
			return defaultFileIcon;
		}else {
			File homeDir = getTempDir();
			if (homeDir != null ) {
				// An extensionless placeholder stands for the generic file icon and is created
				// under the temp directory if missing.
				File doubleYou = new File(homeDir, "a");
				createFileIfMissing(doubleYou);
				
				defaultFileIcon = getFileIcon( doubleYou);
				}

			if (defaultFileIcon == null){
				defaultFileIcon = fileIcon;
			}
			return defaultFileIcon;
		}
	}
	
	private static final Icon getFileIconOr(File f, Icon ifFail){
		Icon icon = getFileIcon(f);
		return icon != null ? icon : ifFail;
	}
	
	/**
	 * An empty or null path gives null rather than the fallback icon.
	 */
	private static final Icon getIconOrPath(String path, Icon failDefault){
		if(path == null || "".equals(path)){
			return null;
		}else{
			return getFileIconOr( new File(path), failDefault);
		}
	}
	
	private static final Icon getIconForExtension(String realName){
		File homeDir = getTempDir();
		if (homeDir == null || realName == null || "".equals(realName)){
			return getDefaultFileIcon();
		}
		String extension = getExtension(realName);
		if (extension == null || "".equals(extension)){
			return getDefaultFileIcon();
		}
		File doubleYou = null;
		// E.g. "report.pdf" yields the placeholder <temp>/a.pdf, whose system icon then stands for
		// every .pdf name.
		doubleYou = new File( homeDir, new StringBuffer().append("a.").append(extension).toString());
		createFileIfMissing(doubleYou);
		
		Icon myIcon = getFileIcon( doubleYou);
		if (myIcon == null){
			return getDefaultFileIcon();
		}else {
			return myIcon;
		}
	}
	//<*> EXTERNALLY AVALIABLE API 
	public static final Icon getFolderIcon(String name){
		// Uses the icon of the named path when it exists, else the cached temp directory icon.
		Icon folderIcon;
		if ( (folderIcon = getIconForPath( name)) != null){
			return folderIcon;
		}else{
			return getHomeDirIcon();
		}
	}

	public static final Icon getIconForName(String name){
		Icon nameIcon;
		// A name that exists on disk gets its own icon; otherwise the icon comes from its
		// extension.
		if ( (nameIcon = getIconForPath(name)) != null ){
			return nameIcon;
		}else{
			return getIconForExtension(name);
		}
	}
	public static final Icon getIconForFile(File file){
		if (file == null ){
			return getDefaultFileIcon();
		}
		Icon fromSystem = getFileIcon(file);
		if ( fromSystem != null) {
			return fromSystem;
		}
		// Reached only when the system lookup failed: directories get the temp directory icon,
		// anything else an icon by extension.
		if ( file.isDirectory()){
			return getHomeDirIcon();
		} 
		return getIconForExtension( file.getPath());
	}
	public static final long getFileSize(File file){
		if ( file == null) {
			return 0L;
		} else{
			return file.length();
		}
	}
	public static final String getDisplayName(File file){
		if (file == null){
			return "";
		}
		String path = file.getPath();
		// Root paths are returned as they are without asking the chooser; a chooser failure gives
		// "".
		if ("\\\\".equals(path) || "/".equals(path)) {
			return path;
		}

		try{
			
			return getFileChooser().getName(file);
		}catch(Throwable e){
			return "";
		}
	}
	public static final Icon getNetworkIcon( String fName){ 
		return getIconOrPath(fName, networkDirIcon);
		}

	public static final Icon getFileIconOrRoot(File f){
		return getFileIconOr(f, rootIcon);
	}
	public static final Icon getRootIconForPath( String path){
		return getIconOrPath(path, rootIcon);
	}
	public static final File[] filterByType(File[] fileArray)
	{
		JFileChooser fc = getFileChooser();
		// Null or empty input yields null, as does a result in which nothing was kept.
		if( fileArray == null || fileArray.length <= 0){
			return null;
		}
		if (fc == null){
			return null;
		}
		WindowsUtil util = FontDefaults.getWindowsUtil();
		File zz = new File("C:\\");
		String dbp = "";
		// Without WindowsUtil the type description of C:\ is the reference and files with a
		// matching description are kept; if C:\ is absent or has no description, the array comes
		// back unfiltered.
		if (util == null) {
		  try{
			if (!zz.exists()){
				return fileArray;
			}
		  }catch( Throwable e){
		  	return fileArray;
		  }
		  dbp = fc.getTypeDescription( zz);
		  if( dbp == null || "".equals( dbp)){
		  	return fileArray;
		  }
		}
		ArrayList keptList = new ArrayList();
		for( int i = 0; i < fileArray.length; i++){
			if (util == null){
				if ( dbp.equals( fc.getTypeDescription( 
					fileArray[i]))){
						keptList.add( fileArray[i]);
				}
			// Drive type 3: fixed drive
			} else if (3 == util.getDriveType(fileArray[i].getPath())){
				keptList.add( fileArray[i]);
			}
		}
		if( keptList.size() <= 0){
			return null;
		}
		File[] ret = new File[keptList.size()];
		for( int i = 0; i < ret.length; i++){
			ret[i] = (File) keptList.get( i);
		}
		return ret;
	}
}
