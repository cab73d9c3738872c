/*
 * Expands ${...} placeholders in backup-set settings into concrete strings, drawing on Windows
 * environment variables and registry values, Java system properties, folders under the user's
 * home, a MySQL install's bin folder and the Notes ini path. resolve scans a string once, copying
 * literal characters into every partial result; each placeholder multiplies the partial results by
 * the values it resolves to, so one input can yield several paths. resolvePlaceholder picks a
 * branch by the type index from the static prefix table and calls helpers that append candidates
 * to a list and report whether they succeeded. When a lookup fails, an empty string stands in.
 * expandConfigPaths rewrites a BackupSet in place: single-valued fields keep the first result, and
 * list fields are replaced by every result. The one shared state is the static windowsUtil,
 * created once when the class loads.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.util.WinRegistryList;
import com.ixdaria.afc.util.WindowsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Resolves placeholders within paths into one or more values.
 *
 * Supported placeholders:
 *   ${winenv.NAME}   Windows environment variable NAME
 *   ${winreg.PATH}   Windows registry value at PATH
 *   ${sys.PROP}      value of System property PROP
 *   ${mac.FOLDER}    folder under the user's home folder (desktop, documents, movies, music, pictures)
 *   ${win.FOLDER}    Windows folders (desktop, favorites, mydocuments, outlook, mail, systemdrive)
 *   ${mysql.mysqldump} folder containing the mysqldump executable
 *   ${lotus.notesini}  path of the Notes ini file
 *
 * A placeholder that cannot be resolved is replaced by an empty string.
 */
public class PathResolver {

	/**
	 * Stays null when WindowsUtil.IS_AVAILABLE is false, and every Windows-backed placeholder and
	 * helper checks for null and falls back to an empty value or false.
	 */
	public static WindowsUtil windowsUtil = null;

	/**
	 * Each TYPE_ constant takes the next counter value, 0 through 6, and the value doubles as an
	 * index into prefixes and suffixes.
	 */
	private static int typeCounter = 0;
	private static final int TYPE_WINENV = typeCounter++;
	private static final int TYPE_WINREG = typeCounter++;
	private static final int TYPE_SYS = typeCounter++;
	private static final int TYPE_MAC = typeCounter++;
	private static final int TYPE_WIN = typeCounter++;
	private static final int TYPE_MYSQL = typeCounter++;
	private static final int TYPE_LOTUS = typeCounter++;

	/** prefixes and its suffixes in parallel */
	private static String[] prefixes = new String[typeCounter];
	/**
	 * Both arrays are declared after the constants, so by static-initialization order typeCounter
	 * is already 7 when they are sized.
	 */
	private static String[] suffixes = new String[typeCounter];

	static {
		if (WindowsUtil.IS_AVAILABLE) {
			windowsUtil = new WindowsUtil();
		}
		
		// Prefixes are lower case because resolve matches them against a lower-cased copy of the
		// path, which makes placeholder names case-insensitive.
		prefixes[TYPE_WINENV] = "${winenv."; 
		suffixes[TYPE_WINENV] = "}"; 	
				
		prefixes[TYPE_WINREG] = "${winreg."; 
		suffixes[TYPE_WINREG] = "}"; 	
	
		prefixes[TYPE_SYS] = "${sys."; 
		suffixes[TYPE_SYS] = "}"; 	
	
		prefixes[TYPE_MAC] = "${mac."; 
		suffixes[TYPE_MAC] = "}";

		prefixes[TYPE_WIN] = "${win.";
		suffixes[TYPE_WIN] = "}";

		prefixes[TYPE_MYSQL] = "${mysql.";
		suffixes[TYPE_MYSQL] = "}";

		prefixes[TYPE_LOTUS] = "${lotus.";
		suffixes[TYPE_LOTUS] = "}";

	}

	/**
	 * Normalizes every resolved value, so separators are rewritten and doubled separators
	 * collapsed.
	 */
	public static String[] resolve(String path, BackupSet backupSet) {
	    return resolve(path, backupSet, true);
	}
	
	/**
	 * If the normalize paths flag is specified, every resolved path is normalized.
	 */
	@SuppressWarnings("unchecked")
	public static String[] resolve(String path, BackupSet backupSet, boolean normalizePaths) {
		// A null, empty or all-blank path returns a single empty string rather than an empty
		// array, so callers that index [0] always get a value.
		path = path != null? path.trim(): null;

		if (path == null || "".equals(path)) {
			return new String[] { "" };
		}

		List retList = null;
		int length = path.length();
		int pathIndex = 0;

		int prefixIndex = -1;
		int start = -1, end = -1;

		// for debugging only
		String types = "";
		String tags = "";

		// using lower case for case-insensitive pattern matching
		String lcasePath = path.toLowerCase();

		retList = new LinkedList();
		// pathIndex advances either past a whole placeholder or by one literal character, and each
		// pass first ensures retList holds at least one buffer.
		while (pathIndex < length) {

			boolean found = false;
			// Tries each prefix at the current position; a prefix with no closing suffix later in
			// the string is skipped, and if no prefix qualifies the '$' is copied as a literal.
			for (int type = 0; type < prefixes.length; type++ ) {
				String prefix = prefixes[type];

				// match the prefix of this type
				if (!lcasePath.startsWith(prefix, pathIndex)) {
					continue;
				}

				// search from first char after prefix
				start = lcasePath.indexOf(suffixes[type], pathIndex + prefix.length());
				if (start > -1) {
					prefixIndex = type;
					found = true;
					start = pathIndex + prefix.length();
					// end works out to the index just before the suffix, so the tag excludes both
					// delimiters; e.g. in "${sys.a}b" the prefix ends at 6, the brace is at 7, end
					// is 6, the tag is "a" and pathIndex moves to 8.
					end = start + lcasePath.indexOf(suffixes[type], start) - start - 1;
					pathIndex = end + suffixes[type].length() + 1;
					types = types + prefix + ", ";
					break;
				}
			}

			String tag = "";
			if (found) {
				// extract current tag (place holder) from filter in
				// exact case and then resolve it
				tag = path.substring(start, end + 1);
				tags = tags + "|=>" + tag + "<=|" + ", ";

				// resolve a map/place holder to get a single or multiple
				// resolved values
				List values = resolvePlaceholder(prefixIndex, tag, backupSet);

				int size = 1;
				if (retList.size() == 0) {
					// Capacity is twice the input length, leaving room for values longer than
					// their placeholders.
					retList.add(new StringBuffer(length << 1));
				}

				// duplicate every partial result once per resolved value
				int dupSize = retList.size()*values.size();
				if (retList.size() < dupSize) {

					int rsize = retList.size();
					// Each partial result is copied once per value and the copies stay adjacent,
					// so result i is followed by its siblings for every value.
					List newList = new LinkedList();
					for (int i = 0; i < rsize; i++) {
						String result = ((StringBuffer) retList.get(i)).toString();
						for (int k = 0; k < values.size(); k++) {
							newList.add(new StringBuffer(result));
						}
					}
					retList = newList;
				}

				// append values into result
				int copy = 0;
				// Walks the copies in groups of values.size() and appends value 0, 1, 2… to each
				// group in turn, giving every prefix/value pairing; partials "a","b" and values
				// "x","y" become "ax","ay","bx","by".
				for (int j = 0;  values.size() > 0 && j < dupSize/values.size(); j++) {
					for (int i = 0; i < values.size(); i++) {
						String value = values.get(i).toString();
						// append and increase counter
						((StringBuffer) retList.get(copy++)).append(value);
					}
				}
			}
			else {

				int size = 1;
				if (retList.size() == 0) {
					retList.add( new StringBuffer(length << 1) );
				}

				// Literal characters go onto every partial result, so text after a multi-valued
				// placeholder is shared by all variants.
				for (int i = 0; i < retList.size(); i++) {
					StringBuffer buff = (StringBuffer)retList.get(i);
					String result = buff.toString() + path.charAt(pathIndex);
					buff.append(path.charAt(pathIndex));
				}

				// don't replace placeholders (just append normal path),
				pathIndex++;
			}
		}
		
		if (retList.size() > 0) {
			String[] ret = new String[retList.size()];
			for (int i = 0; i<ret.length; i++) {
				ret[i] = ((StringBuffer) retList.get(i)).toString();
			}
			
			if (normalizePaths) {
			    normalizePaths(ret);
			}
			
			return ret;
		}

		// Returns the trimmed input itself, normalized when asked.
		if ((path != null) && (normalizePaths)) {
		    return new String[] {normalizePath(path)};
		}
		else {
	        return new String[] {path};
		}
		
	}

	/**
	 * Normalize paths
	 * 
	 * @param paths array of paths needed to normalized
	 */
	private static void normalizePaths(String[] paths) {
	    for (int i = 0; i < paths.length; i++) {
	        paths[i] = normalizePath(paths[i]);
	    }
	}

	/**
	 * Normalize a path
	 * 
	 * @param path path needed to normalize
	 */
	private static String normalizePath(String path) {
        // Converts both slash kinds to the platform separator, so on Windows "C:/data/" becomes
        // "C:\data\" before the trailing separator is handled.
        String p = path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
 
        if (p.endsWith(File.separator)) {
            // A trailing separator is dropped except on a drive root such as "C:\" (three
            // characters with a colon second) or a path that is only the separator, so "C:\data\"
            // becomes "C:\data".
            if (!((p.length() == 3) && (p.charAt(1) == ':')) && !p.equals(File.separator)) {
                p = p.substring(0, p.length() - 1);
            }
        }
 
        // Control the length of the buffer
        StringBuffer result = new StringBuffer(p.length());
 
        boolean isLastCharSeparator = false;
 
        // To Eliminate duplicate separator
        for (int i = 0, l = p.length(); i < l;) {
            char c = p.charAt(i++);
 
            // A separator is appended only when the previous character was not one, so any run of
            // separators collapses to one.
            if (c == File.separatorChar) {
                if (isLastCharSeparator) {
                    isLastCharSeparator = true;
                }
                else {
                    result.append(c);
                    isLastCharSeparator = true;
                }
            }
            else {
                result.append(c);
                isLastCharSeparator = false;
            }
        }

        return result.toString();
    }
	
	
	/**
	 * Resolve the path with given type and tag content;
	 */
	@SuppressWarnings("unchecked")
	private static List resolvePlaceholder(int type, String value, BackupSet backupSet) {
		List result = new LinkedList();
		if (type == TYPE_WINENV) {
			if (windowsUtil != null) {
				// The name is upper-cased and wrapped in percent signs, so ${winenv.appdata} is
				// handed over as %APPDATA% for expansion.
				String tmp = windowsUtil.CovertEnvPathToFilePath("%" + value.toUpperCase() + "%");
				if (tmp != null) {
					result.add(tmp);
				}
				else {
					result.add("");
				}
				return result;
			}
			else {
				result.add("");
				return result;
			}

		}
		else if (type == TYPE_WINREG) {
			if (windowsUtil != null) {
				// The tag is used as the full registry path; the string read from it is then
				// passed through environment expansion as well.
				String tmp = windowsUtil.getRegistryString(value);
				if (tmp != null) {
					result.add(windowsUtil.CovertEnvPathToFilePath(tmp));
				}
				else {
					result.add("");
				}
				return result;
			}
			else {
				result.add("");
				return result;
			}
		}
		else if (type == TYPE_SYS) {
			// Looks up the exact-case tag; a property that is not set gives an empty string.
			String tmp = System.getProperty(value);
			if (tmp != null) {
				result.add(tmp);
			}
			else {
				result.add("");
			}
			return result;
		}
		else if (type == TYPE_LOTUS) {
			boolean inserted = false;

			// Only the name notesini is recognised, compared without case; any other lotus tag
			// gives an empty string.
			if (value.toLowerCase().equals("notesini")) {
				inserted = PathResolver.addNotesIniPath(result, backupSet);
			}
			if (inserted == false) {
				result.add("");
			}
			return result;
		}
		else if (type == TYPE_MYSQL) {
			boolean inserted = false;

			value = value.toLowerCase();
			// Resolves only for backup sets whose type is exactly "MySQL"; with a null backup set
			// it gives an empty string.
			if (value.equals("mysqldump")
					&& backupSet != null
					&& backupSet.getBackupType().equals("MySQL")) {
				inserted = PathResolver.addMysqlDumpPath(backupSet, result);
			}
			if (inserted == false) {
				result.add("");
			}
			return result;
		}
		else if (type == TYPE_MAC) {
			String userHome = System.getProperty("user.home");
			File file = null;
			// The home folder must be non-empty and exist on disk, or every mac placeholder gives
			// an empty string.
			if (userHome != null && !"".equals(userHome)) {
				File userHomeFolder = new File(userHome);
				if (userHomeFolder.exists()) {
					file = new File(userHome);
				}
			}
			if (file == null) {
				result.add("");
				return result;
			}
			boolean inserted = false;
			value = value.toLowerCase();
			if (value.equals("desktop")) {
				inserted = PathResolver.addDesktopFolder(file, result);
			} else if (value.equals("documents")) {
				inserted = PathResolver.addDocumentsFolder(file, result);
			} else if (value.equals("movies")) {
				inserted = PathResolver.addMoviesFolder(file, result);
			} else if (value.equals("music")) {
				inserted = PathResolver.addMusicFolder(file, result);
			} else if (value.equals("pictures")) {
				inserted = PathResolver.addPicturesFolder(file, result);
			}
			
			if (inserted == false) {
				result.add("");
			}

			return result;
			
		} else if (type == TYPE_WIN) {
			result = new LinkedList();
			
			value = value.toLowerCase();
			// Windows lookups use the backup set's login name and password to find the user's SID;
			// with no backup set both are empty strings.
			String winUsername = (backupSet == null) ? "" : backupSet.getLoginName();
			String winPassword = (backupSet == null) ? "" : backupSet.getLoginPassword();
			
			if (value.equals("desktop")) {
				if (!PathResolver.addDesktopPaths(result, winUsername, winPassword)) {
					result.add("");
				}
				return result;
				
			} else if (value.equals("favorites")) {
				if (!PathResolver.addFavoritesPaths(result, winUsername, winPassword)) {
					result.add("");
				}
				return result;
				
			} else if (value.equals("mydocuments")) {
				if (!PathResolver.addMyDocumentsPaths(result, winUsername, winPassword)) {
					result.add("");
				}
				return result;
				
			} else if (value.equals("outlook")) {
				if (!PathResolver.addOutlookPaths(result, winUsername, winPassword)) {
					result.add("");
				}
				return result;

			} else if (value.equals("mail")) {
				if (!PathResolver.addMailPaths(result, winUsername, winPassword)) {
					result.add("");
				}
				return result;

			} else if (value.equals("systemdrive")) {
				if (!PathResolver.addSystemDrivePath(result)) {
					result.add("");
				}
				return result;

			}
		}
		
		// Reached by a Windows folder name that is not in the list above.
		result.add(""); return result;
	}
	
	/**
	 * Adds the all-users desktop first and then the user's own, both read from Shell Folders and
	 * expanded. Returns false with no usable SID, after the common path may already be in the
	 * list, so the caller's empty string is added alongside it.
	 */
	private static boolean addDesktopPaths(List result, String winUsername, String winPassword) {
		
		if (windowsUtil == null) {
			return false;
		}
		
		String allDesktopsPath = null;
		String desktopPath = null;
		
		// Get common desktop path
		allDesktopsPath = windowsUtil.getRegistryString("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Common Desktop");
		
		if ((allDesktopsPath != null) && (!"".equals(allDesktopsPath))) {			
			result.add(windowsUtil.CovertEnvPathToFilePath(allDesktopsPath));
		}
		
		// Get current user desktop path
		
		String sid = windowsUtil.getSIDForUser(winUsername, winPassword);
		
		if ("".equals(sid)) {
			sid = windowsUtil.getSID();
		}
		
		if ("".equals(sid)) {
			return false;
		}
		
		// S-1-5-18 is the LocalSystem account
		if ("S-1-5-18".equals(sid)) {
			return false;
		}
	
		String userDesktop = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Desktop";
		
		String regExpr = "HKEY_USERS\\" + sid + "\\" + userDesktop;
				
		// Get current user desktop path
		desktopPath = windowsUtil.getRegistryString(regExpr);
		
		if ((desktopPath != null) && (!"".equals(desktopPath))) {			
			result.add(windowsUtil.CovertEnvPathToFilePath(desktopPath));
		}
				
		return true;
	}
	
	/**
	 * Same SID rules as addDesktopPaths, but the user's Favorites comes before the common one, and
	 * without a usable SID nothing is added.
	 */
	private static boolean addFavoritesPaths(List result, String winUsername, String winPassword) {
		
		if (windowsUtil == null) {
			return false;
		}
		
		String favoritesPath = null;

		String sid = windowsUtil.getSIDForUser(winUsername, winPassword);
		
		if ("".equals(sid)) {
			sid = windowsUtil.getSID();
		}
		
		if ("".equals(sid)) {
			return false;
		}
		
		if ("S-1-5-18".equals(sid)) {
			return false;
		}

		String userFavorites = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Favorites";
		
		String regExpr = "HKEY_USERS\\" + sid + "\\" + userFavorites;
		
		// Get current user favorites path
		
		favoritesPath = windowsUtil.getRegistryString(regExpr);
		
		if ((favoritesPath != null) && (!"".equals(favoritesPath))) {			
			result.add(windowsUtil.CovertEnvPathToFilePath(favoritesPath));
		}
		
		// Get common favorites path
		favoritesPath = windowsUtil.getRegistryString("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Common Favorites");
		
		if ((favoritesPath != null) && (!"".equals(favoritesPath))) {			
			result.add(windowsUtil.CovertEnvPathToFilePath(favoritesPath));
		}
		
		return true;
	}
	
	/**
	 * Reads the user's Personal shell folder, which holds My Documents; it still returns true when
	 * the value is missing, leaving the list empty.
	 */
	private static boolean addMyDocumentsPaths(List result, String winUsername, String winPassword) {
		
		if (windowsUtil == null) {
			return false;
		}
		
		String myDocumentsPath = null;
		
		String sid = windowsUtil.getSIDForUser(winUsername, winPassword);
		
		if ("".equals(sid)) {
			sid = windowsUtil.getSID();
		}
		
		if ("".equals(sid)) {
			return false;
		}
		
		if ("S-1-5-18".equals(sid)) {
			return false;
		}

		String userMyDocuments = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Personal";
		
		String regExpr = "HKEY_USERS\\" + sid + "\\" + userMyDocuments;
		
		myDocumentsPath = windowsUtil.getRegistryString(regExpr);
		
		if ((myDocumentsPath != null) && (!"".equals(myDocumentsPath))) {			
			result.add(windowsUtil.CovertEnvPathToFilePath(myDocumentsPath));
		}
		
		return true;
	}
	
	
	/**
	 * Builds one Outlook data folder. On Windows 9x it uses the drive letter of user.home under
	 * WINDOWS\Application Data. Otherwise it adds \Microsoft\Outlook to the user's Local AppData,
	 * or falls back to user.home\Local Settings\Application Data\Microsoft\Outlook.
	 */
	private static boolean addOutlookPaths(List result, String winUsername, String winPassword) {
		
		if (windowsUtil == null) {
			return false;
		}
		
		String outlookPath = null;
		
		String userHome = System.getProperty("user.home");
		
		if (Platform.IS_WIN9X) {
			// Only the first character of user.home is kept as the drive letter, so a home of
			// "C:\Users\x" gives "C:\WINDOWS\Application Data\Microsoft\Outlook".
			outlookPath = userHome.substring(0, 1) + ":\\WINDOWS\\" + "Application Data\\Microsoft\\Outlook";		
		}
		else {
			String sid = windowsUtil.getSIDForUser(winUsername, winPassword);
			
			if ("".equals(sid)) {
				sid = windowsUtil.getSID();
			}
			
			if ((!"".equals(sid)) && !("S-1-5-18".equals(sid))) {
			
				String userMyDocuments = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Local AppData";
				
				String regExpr = "HKEY_USERS\\" + sid + "\\" + userMyDocuments;
								
				outlookPath = windowsUtil.getRegistryString(regExpr);
				
				if ((outlookPath != null) && (!"".equals(outlookPath))) {			
					outlookPath = windowsUtil.CovertEnvPathToFilePath(outlookPath);
					// A trailing backslash is removed first so that joining "\Microsoft\Outlook"
					// does not leave a doubled separator.
					if (outlookPath.endsWith("\\")) {
						outlookPath = outlookPath.substring(0, outlookPath.length() - 1);
					}
					
					outlookPath = outlookPath + "\\Microsoft\\Outlook";
				}
				else {
					if (userHome.endsWith("\\")) {
						userHome = userHome.substring(0, userHome.length() - 1);
					}
					
					outlookPath = userHome + "\\Local Settings\\Application Data\\Microsoft\\Outlook";
				}
			}
			else {
				return false;
			}
		}
		
		result.add(outlookPath);
		return true;
	}

	/**
	 * Picks Windows Mail on Vista or later and Outlook Express on older systems; any exception
	 * from either gives false, and success does not depend on whether paths were added.
	 */
	private static boolean addMailPaths(List result, String winUsername, String winPassword) {
	
		if (windowsUtil == null) {
			return false;
		}
		
		try {
			if (Platform.IS_VISTA_OR_LATER) {
				addWindowsMailStore(windowsUtil, result, winUsername, winPassword);
			} else {
				addOutlookExpressPaths(windowsUtil, result, winUsername, winPassword);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Adds the Windows Mail store root only if it exists on disk, and only after that adds the
	 * profile's Contacts folder when it exists.
	 */
	private static void addWindowsMailStore(WindowsUtil windowsUtil, List result, String winUsername, String winPassword) {
		String winStore = null;
		
		String sid = windowsUtil.getSIDForUser(winUsername, winPassword);
		
		if ("".equals(sid)) {
			sid = windowsUtil.getSID();
		}
		
		if ("".equals(sid)) {
			return;
		}
		
		if ("S-1-5-18".equals(sid)) {
			return;
		}
		
		int resultCount = 0;
		
		String emailPath = "Software\\Microsoft\\Windows Mail\\Store Root";
		
		String regExpr = "HKEY_USERS\\" + sid + "\\" + emailPath;
		
		// Get current user email paths
		winStore = windowsUtil.getRegistryString(regExpr);

		if ((winStore != null) && (!"".equals(winStore))) {
			winStore = windowsUtil.CovertEnvPathToFilePath(winStore);
			
			if (new File(winStore).exists()) {
				// The trailing separator is stripped so the stored path matches the form
				// normalizePath produces.
				if (winStore.endsWith(File.separator)) {
					winStore = winStore.substring(0, winStore.length() - 1);
				}
				
				result.add(winStore);
						
				resultCount++;
			}
		}
		
		// Exit if no any email folder
		if (resultCount <= 0) {
			return;
		}
		
		String outlookTempFolder = null;
		
		outlookTempFolder = windowsUtil.CovertEnvPathToFilePath("%USERPROFILE%\\Contacts");
		if (new File(outlookTempFolder).exists()) {
			result.add(outlookTempFolder);
		}	
	}
	
	/**
	 * Finds the first SUB_KEY child under the user's Identities key and reads Outlook Express's
	 * Store Root beneath it. If no such child is found, the Identities path itself is used as the
	 * base. The address-book file is added only after a store was found.
	 */
	private static void addOutlookExpressPaths(WindowsUtil windowsUtil, List result, String winUsername, String winPassword) {
		String mailStore = null;
		String tmpPath = "";
		
		String sid = windowsUtil.getSIDForUser(winUsername, winPassword);
		
		if ("".equals(sid)) {
			sid = windowsUtil.getSID();
		}
		
		if ("".equals(sid)) {
			return;
		}
		
		if ("S-1-5-18".equals(sid)) {
			return;
		}
		
		int resultCount = 0;

		String emailPath = "Identities";
		
		String regExpr = "HKEY_USERS\\" + sid + "\\" + emailPath;
		WinRegistryList tmpList = windowsUtil.getRegistryNodes(regExpr);

		if ((tmpList != null) && (tmpList.size() > 0)) {
			// Only the first identity sub-key is used; later identities are ignored by the break.
			for (int i=0; i<tmpList.size(); i++) {
				Object tmpObj = tmpList.get(i);
				if ((tmpObj instanceof WinRegistryList.WinRegistryNode)
						&& "SUB_KEY".equals(((WinRegistryList.WinRegistryNode) tmpObj).getType())) {

					regExpr = ((WinRegistryList.WinRegistryNode) tmpObj).getPath();
					break;
				}
			}
			
			if (regExpr.endsWith("\\")) {
				regExpr = regExpr.substring(0, regExpr.length() - 1);
			}
			regExpr = regExpr + "\\Software\\Microsoft\\Outlook Express\\5.0\\Store Root";
			
			// Get current user email paths
			mailStore = windowsUtil.getRegistryString(regExpr);

			if ((mailStore != null) && (!"".equals(mailStore))) {
				mailStore = windowsUtil.CovertEnvPathToFilePath(mailStore);
				
				if (mailStore.endsWith(File.separator)) {
					mailStore = mailStore.substring(0, mailStore.length() - 1);
				}
				
				result.add(mailStore);
						
				resultCount++;
			}
		}
		
		// Exit if no any email folder
		if (resultCount <= 0) {
			return;
		}
		
		String wabPath = "Software\\Microsoft\\WAB\\WAB4\\Wab File Name";
		
		regExpr = "HKEY_USERS\\" + sid + "\\" + wabPath;
		// The address-book path is the key's default value, used only when it is a string value.
		WinRegistryList.WinRegistryNode wabNode = windowsUtil.getDefaultRegistryValue(regExpr);
		
		if (wabNode instanceof WinRegistryList.WinRegistryStringNode) {
			tmpPath = windowsUtil.CovertEnvPathToFilePath(((WinRegistryList.WinRegistryStringNode) wabNode).getReg_sz()) ;
			
			result.add(tmpPath);
		}
	}
	
	private static boolean addSystemDrivePath(List result) {
		if (windowsUtil == null) {
			return false;
		}
		
		// Expands %SystemDrive% through the Windows helper, typically a drive such as "C:".
		String systemDrive = windowsUtil.CovertEnvPathToFilePath("%SystemDrive%");
		
		if ((systemDrive != null) || "".equals(systemDrive)) {
			result.add(systemDrive);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Add the "Desktop" folder (under user's home folder).
	 */
	private static boolean addDesktopFolder(File userHomeFolder, List result) {
		// The Desktop child is added whether or not it exists; the mac folder helpers below all
		// work this way with their own folder names.
		File file = new File(userHomeFolder, "Desktop");
		if (file == null) return false;
		result.add(file.getPath());
		return true;
	}

	/**
	 * Add the "Documents" folder (under user's home folder).
	 */
	private static boolean addDocumentsFolder(File userHomeFolder, List result) {
		File file = new File(userHomeFolder, "Documents");
		if (file == null) return false;
		result.add(file.getPath());
		return true;
	}
	
	/**
	 * Add the "Movies" folder (under user's home folder).
	 */
	private static boolean addMoviesFolder(File userHomeFolder, List result) {
		File file = new File(userHomeFolder, "Movies");
		if (file == null) return false;
		result.add(file.getPath());
		return true;
	}

	/**
	 * Add the "Music" folder (under user's home folder).
	 */
	private static boolean addMusicFolder(File userHomeFolder, List result) {
		File file = new File(userHomeFolder, "Music");
		if (file == null) return false;
		result.add(file.getPath());
		return true;
	}

	/**
	 * Add the "Pictures" folder (under user's home folder).
	 */
	private static boolean addPicturesFolder(File userHomeFolder, List result) {
		File file = new File(userHomeFolder, "Pictures");
		if (file == null) return false;
		result.add(file.getPath());
		return true;
	}
	
	/**
	 * Chooses the Domino or the Notes default ini path by backup type. Any exception, including a
	 * null backup set failing on getBackupType, gives false.
	 */
	private static boolean addNotesIniPath(List list, BackupSet backupSet) {
		try {
			String path = null;
			if ("Lotus Domino".equals(backupSet.getBackupType())) { 
				path = LotusBackupManager.getDominoDefaultNotesIniPath();
			}
			else {
				path = LotusBackupManager.getNotesDefaultNotesIniPath();
			}
			list.add(path);
			return true;

		} catch (LotusExpt.ResetEnv re) {
			return false;
		} catch (LotusExpt.InvalidVM iv) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Asks a MySqlDumper built from the backup set's credentials for the server's data directory,
	 * then looks for mysqldump in a bin folder beside it. If getParent gives "C:\mysql" for
	 * "C:\mysql\data", the check is for C:\mysql\bin\mysqldump.exe on Windows, and that folder is
	 * added.
	 */
	private static boolean addMysqlDumpPath(BackupSet backupSet, List list) {
		try {
			String dataDir = new MySqlDumper(
					backupSet.getPassword(),
					backupSet.getDatabaseHost(),
					backupSet.getDatabaseUser(),
					"",
					System.currentTimeMillis(),
					backupSet,
					new com.ixdaria.afc.event.BackupSetEvent()).getDataDir();

			if (dataDir == null || "".equals(dataDir)) {
				return false;
			}
			String binDir = com.ixdaria.afc.util.PathUtil.getParent(dataDir, File.separator) + File.separator + "bin";
			String exeName = "mysqldump";
			if (Platform.IS_WINDOWS) {
				exeName = exeName + ".exe";
			}	
			File exeFile = new File(binDir, exeName);

			// The folder is added only when the executable is really there; otherwise the
			// placeholder gives an empty string.
			if (exeFile.exists()) {
				list.add(binDir);
				return true;
			} else {
				return false;
			}	
		} catch (Exception e) {
			return false;
		}
	}


	// Expands all paths in the configuration with parameters values
	public static void expandConfigPaths(BackupSet backupSet) {
		// Each single-valued field below keeps only element 0 of resolve, so a placeholder with
		// several values contributes just its first.
		backupSet.markInitialized();

		// General nodes
		backupSet.setLabel(PathResolver.resolve(backupSet.getLabel(), backupSet)[0]);
		backupSet.setDatabaseHost(PathResolver.resolve(backupSet.getDatabaseHost(), backupSet)[0]);
		backupSet.setOutputDir(PathResolver.resolve(backupSet.getOutputDir(), backupSet)[0]);
		// Fields resolved after this line see the resolved login name in ${win.*} lookups; the
		// label, database host and output directory above use the stored login name and password.
		backupSet.setLoginName(PathResolver.resolve(backupSet.getLoginName(), backupSet)[0]);
		String loginPassword = backupSet.getLoginPassword();
		// The password is resolved only when it is null or holds a placeholder, and without
		// normalization, so slashes or doubled separators in it stay as they are.
		if (loginPassword == null || loginPassword.indexOf("${") >= 0) {
			loginPassword = PathResolver.resolve(loginPassword, backupSet, false)[0];
		}
		backupSet.setLoginPassword(loginPassword);
		
		// retention node
		FileUtilCheck retention = backupSet.getRetention();
		retention.setValue(PathResolver.resolve(retention.getValue(), backupSet)[0]);

		// selectedPath node
		expandListNormalized(backupSet.getIncludedPaths(), backupSet);

		// excludedPath node
		expandListNormalized(backupSet.getExcludedPaths(), backupSet);

		// filters node
		ArrayList filterRules = backupSet.getFilterRules();
		for (int i = 0; i < filterRules.size(); i++) {
			FilterRule rule = (FilterRule) filterRules.get(i);
			rule.setName(PathResolver.resolve(rule.getName(), backupSet)[0]);
			rule.setPath(PathResolver.resolve(rule.getPath(), backupSet)[0]);
			// Patterns are expanded without separator normalization, since they are matched as
			// patterns rather than used as folders.
			expandList( rule.getPatterns(), backupSet);
		}

		// excludedPatterns node
		expandListNormalized(backupSet.getExcludedPatterns(), backupSet);
		
		// shadowPathList node
		expandListNormalized(backupSet.getShadowPathList(), backupSet);

		// hostAlias
		backupSet.setHostAlias(PathResolver.resolve(backupSet.getHostAlias(), backupSet)[0]);

		// general filters node
		ArrayList selectionRules = backupSet.getSelectionFilters();
		for (int i = 0; i < selectionRules.size(); i++) {
			FilterRule rule = (FilterRule) selectionRules.get(i);
			rule.setName(PathResolver.resolve(rule.getName(), backupSet)[0]);
			rule.setPath(PathResolver.resolve(rule.getPath(), backupSet)[0]);
			expandList( rule.getPatterns(), backupSet);
		}

		// metadata filters node
		ArrayList metaFilterRules = backupSet.getMetadataFilters();
		for (int i = 0; i < metaFilterRules.size(); i++) {
			FileRule rule = (FileRule) metaFilterRules.get(i);
			rule.setName(PathResolver.resolve(rule.getName(), backupSet)[0]);
			rule.setPath(PathResolver.resolve(rule.getPath(), backupSet)[0]);
			rule.setPattern(PathResolver.resolve(rule.getPattern(), backupSet)[0]);
		}

		// data filters node
		ArrayList dataFilterRules = backupSet.getDataFilters();
		for (int i = 0; i < dataFilterRules.size(); i++) {
			FileRule rule = (FileRule) dataFilterRules.get(i);
			rule.setName(PathResolver.resolve(rule.getName(), backupSet)[0]);
			rule.setPath(PathResolver.resolve(rule.getPath(), backupSet)[0]);
			rule.setPattern(PathResolver.resolve(rule.getPattern(), backupSet)[0]);
		}

		backupSet.setSourceHost(PathResolver.resolve(backupSet.getSourceHost(), backupSet)[0]);
		backupSet.setDestHost(PathResolver.resolve(backupSet.getDestHost(), backupSet)[0]);

		// All BackupSet schedule Nodes
		backupSet.setExcludePattern(PathResolver.resolve(backupSet.getExcludePattern(), backupSet)[0]);
		// Null rule lists are skipped; each non-null list's Schedule values are resolved one by
		// one.
		ArrayList[] rulesList = new ArrayList[] {
				backupSet.getPathRules(),
				backupSet.getRetentionRules(),
				backupSet.getSourceRules(),
				backupSet.getDestRules(),
		};
		for (int i = 0; i < rulesList.length; i++) {
			ArrayList rules = rulesList[i];
			if (rules != null) {
				for (int j = 0; j < rules.size(); j++) {
					Schedule rule = (Schedule) rules.get(j);
					rule.setValue(PathResolver.resolve(rule.getValue(), backupSet)[0]);
				}
			}
		}
		
		ArrayList gfsSchedulePolicies = backupSet.getSettings().getGfsSchedulePolicies();
		if (gfsSchedulePolicies != null) {
			for (int i = 0; i < gfsSchedulePolicies.size(); i++) {
				GfsSchedulePolicy gfsSchedulePolicy = (GfsSchedulePolicy) gfsSchedulePolicies.get(i);
				ArrayList gfsRetentionPolicies = gfsSchedulePolicy.getRetentionPolicies();
				if (gfsRetentionPolicies != null) {
					for (int j = 0; j < gfsRetentionPolicies.size(); j++) {
						RetentionPolicy retentionPolicy = (RetentionPolicy) gfsRetentionPolicies.get(j);
						retentionPolicy.setValue(PathResolver.resolve(retentionPolicy.getValue(), backupSet)[0]);
					}
				}
			}
		}
		
		// Encryption flags node
		PolicyFlags encFlags = backupSet.getEncryptionSettings();
		encFlags.setValue(PathResolver.resolve(encFlags.getValue(), backupSet)[0]);

		if (backupSet.getBackupType().equals("MySQL")) {
			// MySQL nodes
			backupSet.setServerName(PathResolver.resolve(backupSet.getServerName(), backupSet)[0]);

			// Get the encoding if set
			String tmpEncoding = backupSet.getEncodingAlias();
			// An empty or null encoding alias is left untouched, and only a non-empty one is
			// resolved.
			if (tmpEncoding == null || tmpEncoding.equals(""))
				;
			else
				backupSet.setEncodingAlias(PathResolver.resolve(tmpEncoding, backupSet)[0]);

		} else if (backupSet.getBackupType().equals("Lotus Notes")
				   || backupSet.getBackupType().equals("Lotus Domino")) {
			
			String tmpEncoding = backupSet.getEncodingName();
			if (tmpEncoding == null || tmpEncoding.equals(""))
				;
			else
				backupSet.setEncodingName(PathResolver.resolve(tmpEncoding, backupSet)[0]);
			
		} else if (backupSet.getBackupType().equals("Microsoft SQL Server")) {
			// Nodes for MsSqlServer
			backupSet.setServerName(PathResolver.resolve(backupSet.getServerName(), backupSet)[0]);

		} else if (backupSet.getBackupType().equals("Oracle Database Server")) {
			// Nodes for Oracle DBMS
			backupSet.setServerName(PathResolver.resolve(backupSet.getServerName(), backupSet)[0]);
			backupSet.setServiceName(PathResolver.resolve(backupSet.getServiceName(), backupSet)[0]);
		} else if (backupSet.getBackupType().equals("ShadowProtect Bare Metal")) {
			String tmpEncoding = backupSet.getEncodingName();
			if (tmpEncoding == null || tmpEncoding.equals("")) {
				tmpEncoding = "";
			}
	
		    // A null or empty encoding name is first turned into "" so resolve always gets a
		    // string.
		    tmpEncoding = PathResolver.resolve(tmpEncoding, backupSet)[0]; 					
            
			if(windowsUtil != null) {
				
			}
			
			// A leading double quote is removed, and the name is stored only if
			// ShadowProtectVolume.isInstalled accepts it; otherwise the backup set keeps its
			// current encoding name.
			if (tmpEncoding != null) {
				// remove quotes if found before checking if exists
                if (tmpEncoding.startsWith("\"")) {
                	tmpEncoding = tmpEncoding.substring(1);
                }
                
			    if (ShadowProtectVolume.isInstalled(tmpEncoding)) {
				    backupSet.setEncodingName(tmpEncoding);
			    }
			}
			
			ArrayList selectList = backupSet.getIncludedPaths();
			
			// Each included path is given a trailing separator, so a volume such as "C:" becomes
			// "C:\" on Windows.
			for (int i = 0; i < selectList.size(); i++) {
				String tmp = (String) selectList.get(i);

				if (!tmp.endsWith(File.separator)) {
					selectList.set(i, tmp + File.separator);
				}
			}
		} else if (backupSet.getBackupType().equals("Microsoft Windows System Backup")) {
			ArrayList selectList = backupSet.getIncludedPaths();
			
			for (int i = 0; i < selectList.size(); i++) {
				String tmp = (String) selectList.get(i);

				// The "[-allCritical]" entry is left as is, and every other included path gets a
				// trailing separator.
				if (!tmp.endsWith(File.separator) 
						&& !"[-allCritical]".equals(tmp)) {
					selectList.set(i, tmp + File.separator);
				}
			}
		}
	}


	/**
	 * Called if the list does not need to be normalized.
	 */
	private static void expandList( ArrayList list, BackupSet backupSet) {
	   expandListEntries(list, false, backupSet);
	}

    /**
     * Called if the paths need to be normalized.
     */
    private static void expandListNormalized(ArrayList list, BackupSet backupSet) {
        expandListEntries(list, true, backupSet);
    }

    /**
     * Resolves each original String entry and appends its results to the end, then removes the
     * first origSize entries. For ["${win.desktop}", "D:\x"] with two desktops the list ends as
     * [A, B, D:\x]; non-String entries are removed without replacement.
     */
    private static void expandListEntries(ArrayList list, boolean normalizePaths, BackupSet backupSet) {
       int origSize = list.size();
       // The loop bound is the original size, so appended results are not resolved a second time.
       for (int i = 0; i < origSize; i++) {
          Object obj = list.get(i);
          if (obj instanceof String) {
              String[] result = PathResolver.resolve((String)obj, backupSet, normalizePaths);
             for (int j = 0; j < result.length; j++) {
                 if (normalizePaths) {
                     list.add(normalizePath(result[j]));
                 }
                 else {
                     list.add(result[j]);
                 }
             }
          }
       }
       for (int i = 0; i < origSize; i++) {
          // Removing index 0 origSize times drops exactly the original entries, because every
          // result was appended after them.
          list.remove(0);
       }
    }
	
}
