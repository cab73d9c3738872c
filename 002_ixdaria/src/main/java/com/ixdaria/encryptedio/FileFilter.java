/*
 * Decides whether a file or folder is included in or excluded from a backup selection, using one
 * rule: a top path ("*" or "" meaning every drive root), a match mode, name patterns, and flags
 * for files, directories and subtrees. getStatus tests one rule against one file: matchesPath
 * first limits it to files under the rule's root, then patterns are tried against the file name
 * and, for directory rules, against folder names up to that root. getCombinedStatus merges several
 * rules so the matching rule with the longest path wins. CUSTOM patterns are compiled lazily and
 * cached until setPatterns replaces them.
 */
package com.ixdaria.encryptedio;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

import com.ixdaria.afc.util.DriveUtil;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;

public class FileFilter {

	private String id;
	private String name;
	private String path;
	private String matchMode;
	private boolean exclude;
	private boolean matchSubtree;
	private boolean matchDirectories;
	private boolean matchFiles;
	private ArrayList patterns;
	/**
	 * The compiler and matcher are static, so every filter instance shares them.
	 */
	private static PatternCompiler compiler = new Perl5Compiler();
	private static PatternMatcher matcher = new Perl5Matcher();
	/**
	 * Compiled CUSTOM patterns, filled on the first CUSTOM check; patterns that fail to compile
	 * are left out, so this can hold fewer entries than patterns.
	 */
	private ArrayList compiledPatterns = new ArrayList(5);

	// Only used for directory regular expressions: when true, parent directory names are not checked against the
	// pattern
	private boolean skipParents = false;

	/**
	 * Filled by getRootDrives on first use and kept for the life of this instance.
	 */
	private ArrayList driveRoots;

	public FileFilter() {
		// Default rule: include, START_WITH under C:\ with no patterns, and it matches nothing
		// because both the file and directory flags are off.
		this(	"-1",
				"Filter",
				"C:\\",
				"START_WITH",
				false,
				false,
				false,
				false,
				new ArrayList());
	}

	public FileFilter(String id, String name, String path, String matchMode, boolean exclude, boolean matchSubtree,
			boolean matchDirectories, boolean matchFiles, ArrayList patterns) {
		this(id, name, path, matchMode, exclude, matchSubtree, matchDirectories, matchFiles, patterns, false);
	}

	public FileFilter(String id, String name, String path, String matchMode, boolean exclude, boolean matchSubtree,
			boolean matchDirectories, boolean matchFiles, ArrayList patterns, boolean skipParents) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.matchMode = matchMode;
		this.exclude = exclude;
		this.matchSubtree = matchSubtree;
		this.matchDirectories = matchDirectories;
		this.matchFiles = matchFiles;
		this.patterns = patterns;
		this.skipParents = skipParents;
	}

	public String getId() {
		return this.id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return this.path;
	}

	public void setMatchMode(String matchMode) {
		this.matchMode = matchMode;
	}

	public String getMatchMode() {
		return this.matchMode;
	}

	public void setExclude(boolean exclude) {
		this.exclude = exclude;
	}

	public boolean getExclude() {
		return this.exclude;
	}

	public boolean isExcludeFilter() {
		return this.exclude;
	}

	public boolean isIncludeFilter() {
		return !this.exclude;
	}

	/** The folder the filter applies under; "" when it applies to every drive root (path "*" or ""). */
	public String getTopDir() {
		return "*".equals(path) ? "" : path;
	}

	/** The drive roots a filter without a top folder applies to. */
	public ArrayList getPaths() {
		return getRootDrives();
	}

	public void setMatchSubtree(boolean matchSubtree) {
		this.matchSubtree = matchSubtree;
	}

	public boolean getMatchSubtree() {
		return this.matchSubtree;
	}

	public void setMatchDirectories(boolean matchDirectories) {
		this.matchDirectories = matchDirectories;
	}

	public boolean getMatchDirectories() {
		return this.matchDirectories;
	}

	public void setMatchFiles(boolean matchFiles) {
		this.matchFiles = matchFiles;
	}

	public boolean getMatchFiles() {
		return this.matchFiles;
	}

	public void setPatterns(ArrayList patterns) {
		this.patterns = patterns;
		// Clearing makes the next CUSTOM check recompile from the new list; the cache is reset
		// only here.
		this.compiledPatterns.clear();
	}

	public ArrayList getPatterns() {
		return this.patterns;
	}

	/**
	 * Tells whether the file lies at or under driveRoot. A:\ and B:\ themselves never match, a
	 * rule with neither files nor directories enabled matches nothing, and an empty root accepts
	 * everything. When the root's drive part equals the file's drive part, their share parts must
	 * also be equal; in every other case ancestry alone decides.
	 */
	public boolean matchesPath(File files, String driveRoot) {
		if (files.toString().equalsIgnoreCase("a:\\")) {
			return false;
		}

		if (files.toString().equalsIgnoreCase("b:\\")) {
			return false;
		}

		if (!matchFiles && !matchDirectories) {
			// Not match files and directories
			// by right , do nothing
			return false;
		}

		if (driveRoot.equals("")) {
			return true;
		}

		String f = files.toString();
		String r = driveRoot;

		if (AppConfig.isWindows) {
			f = f.toLowerCase();
			r = driveRoot.toLowerCase();
		}

		// A root longer than the file path cannot be its ancestor, so the parent walk is skipped.
		boolean k = (r.length() <= f.length()) && isAncestorOrSelf(files, new File(r));

		if (k) {
			String k1 = FileOps.getDrivePart(r);
			String k2 = FileOps.getDrivePart(f);

			if ((k1 != null) && k1.equals(k2)) {
				k1 = FileOps.getSharePart(r);
				k2 = FileOps.getSharePart(f);
				if ((k1 != null) && k1.equals(k2)) {
					return true;
				}

				return false;
			}

			return true;
		}

		return false;
	}

	// Returns -1 when the filter does not apply, 0 when excluded, 1 when included and 2 when only the filter path
	// matches
	public int getStatus(File files) {
		String driveRoot = "";
		ArrayList driveRoots = new ArrayList();

		if (files != null) {
			// Shortcut: when the file is the rule path itself and a "*" pattern is present, the
			// file and directory flags give 0 or 1 at once, before any root check.
			if (files.equals(new File(path))) {
				for (int x = 0; x < patterns.size(); x++) {
					String pattern = (String) patterns.get(x);
					if ("*".equals(pattern)) {
						if (matchFiles && files.isFile()) {
							if (exclude) {
								return 0;
							}
							else {
								return 1;
							}
						}

						if (matchDirectories && files.isDirectory()) {
							if (exclude) {
								return 0;
							}
							else {
								return 1;
							}
						}
					}
				}
			}
		}

		if ("*".equals(path) || "".equals(path)) {
			driveRoots = getRootDrives();
		}
		else {
			driveRoots.add(path);
		}

		// A null file skips the shortcut above and ends here with -1.
		if (files == null) {
			return -1;
		}

		int statusLevel = -1;
		for (int q = 0; q < driveRoots.size(); q++) {
			driveRoot = (String) driveRoots.get(q);
			if (!matchesPath(files, driveRoot)) {
				continue;
			}

			// Once the path matches, exclude and subtree rules fall back to 2 if no pattern hits;
			// plain include rules stay at -1.
			if (exclude || matchSubtree) {
				statusLevel = 2;
			}

			boolean isFile = files.isFile();
			String fileName = files.getName();
			// CUSTOM treats each pattern as a Perl5 regular expression that must match the whole
			// string: first the file name for files, then, for directory rules, the directory's
			// absolute path (or a file's parent path), then each folder name up to the root.
			if (matchMode.equals("CUSTOM")) {
				// Versions for RegExp pattern
				String regExp;
				Pattern pattern;

				if (compiledPatterns.size() == 0) {
					for (int x = 0; x < patterns.size(); x++) {
						regExp = (String) patterns.get(x);
						try {
							pattern = compiler.compile(regExp);
							compiledPatterns.add(pattern);
						}
						catch (MalformedPatternException mpe) {
							// Invalid Rexp pattern, no need to match
						}
					}
				}
				for (int x = 0; x < compiledPatterns.size(); x++) {
					pattern = (Pattern) compiledPatterns.get(x);

					ObcLog.log("[Filter.getStatus] RegExp checking.... Pattern='" + pattern.getPattern() + "'");

					if (matchFiles && isFile) {
						if (matcher.matches(fileName, pattern)) {
							if (exclude) {
								return 0;
							}
							else {
								return 1;
							}
						}
						else {
							ObcLog.log("[Filter.getStatus] RegExp not matched. Pattern='" + pattern.getPattern()
									+ "'");
						}
					}

					if (matchDirectories) {
						String checkPath = "";
						if (files.isDirectory()) {
							checkPath = files.getAbsolutePath();
						}
						else {
							checkPath = files.getParent();
						}

						// the directory itself
						if (checkPath != null && matcher.matches(checkPath, pattern)) {
							if (exclude) {
								return 0;
							}
							else {
								return 1;
							}
						}

						// Walks from the file up through its parents and stops at the drive root;
						// entries that are files are skipped, so only folder names are tried. With
						// skipParents set, only the directory path checked above counts.
						if (!this.skipParents) {
							File driveRootFile = new File(driveRoot);
							File file = files;
							while (file != null) {
								if (!file.isFile()) {
									if (file.equals(driveRootFile)) {
										break;
									}
									else {
										String folder = file.getName();
										if (folder != null && matcher.matches(folder, pattern)) {
											// the all parent directories
											if (exclude) {
												return 0;
											}
											else {
												return 1;
											}
										}
									}
								}
								file = file.getParentFile();
							}
						}
					}
				}
			}
			else {
				// Version for * wildcard pattern
				String pattern;
				// Other modes compare names through matchesName. For directory rules the walk up
				// to the root tests the file's own name too when it is a folder, then each
				// parent's name.
				for (int x = 0; x < patterns.size(); x++) {
					pattern = (String) patterns.get(x);

					if (matchFiles && isFile && matchesName(fileName, pattern)) {
						if (exclude) {
							return 0;
						}
						else {
							return 1;
						}
					}

					if (matchDirectories) {
						File driveRootFile = new File(driveRoot);
						File file = files;
						while (file != null) {
							if (!file.isFile()) {
								if (file.equals(driveRootFile)) {
									break;
								}
								else {
									String folder = file.getName();
									if (folder != null && matchesName(folder, pattern)) {
										if (exclude) {
											return 0;
										}
										else {
											return 1;
										}
									}
								}
							}
							file = file.getParentFile();
						}
					}
				}
			}
		}

		// No pattern hit. A path outside every root gives -1; a directory under a rule that does
		// not match directories, or anything that is neither a plain file nor covered by the file
		// case, gives statusLevel.
		if (statusLevel == -1) {
			return -1;
		}
		else if (files.isDirectory() && !matchDirectories) {
			return statusLevel;
		}
		else if (files.isFile()) {
			// Example: an exclude subtree rule on C:\Temp with END_WITH "*.log" and only files
			// enabled, checked against C:\Temp\a.txt: the path matches, statusLevel becomes 2,
			// ".log" is not a suffix, so this branch returns 1 and the file is kept.
			if (matchSubtree) {
				if (exclude) {
					return 1;
				}
				else {
					return 0;
				}
			}
			else {
				return -1;
			}
		}
		else {
			return statusLevel;
		}
	}

	/**
	 * A "*" pattern matches everything. Otherwise START_WITH tests a prefix, END_WITH a suffix and
	 * CONTAIN a substring, using the pattern after StringUtil strips stars from the relevant end;
	 * both strings are lowercased first when BackupContext.caseInsensitive is set. Any other mode
	 * matches nothing.
	 */
	private boolean matchesName(String fileName, String pattern) {
		if ("*".equals(pattern)) {
			return true;
		}

		if (BackupContext.caseInsensitive) {
			pattern = pattern.toLowerCase();
			fileName = fileName.toLowerCase();
		}

		if (matchMode.equals("START_WITH")) {
			String startWith = StringUtil.stripTrailing(pattern, "*");
			return fileName.startsWith(startWith);
		}
		else if (matchMode.equals("END_WITH")) {
			String endsWith = StringUtil.stripLeading(pattern, "*");
			return fileName.endsWith(endsWith);
		}
		else if (matchMode.equals("CONTAIN")) {
			pattern = StringUtil.stripTrailing(pattern, "*");
			pattern = StringUtil.stripLeading(pattern, "*");
			return fileName.indexOf(pattern) != -1;
		}

		return false;
	}

	/**
	 * Among rules returning 0 or 1, the one with the longest path string wins, and at equal length
	 * the earlier one stays. A 2 is kept only while no 0 or 1 has been seen, and -1 results are
	 * ignored. Example: an include rule on C:\ (length 3) and an exclude rule on C:\Temp (length
	 * 7) both hitting C:\Temp\x give 0; a "*" rule has length 1. A null list returns -1.
	 */
	public static int getCombinedStatus(ArrayList filters, File files) {
		int r = -1;
		int deepestMatch = -1;

		for (int x = 0; filters != null && x < filters.size(); x++) {
			FileFilter filter = (FileFilter) filters.get(x);
			int status = filter.getStatus(files);

			int pathLength = filter.getPath().length();

			if (status == -1) {
				continue;
			}
			else if (status == 2) {
				if (!((r == 0) || (r == 1))) {
					r = 2;
				}
				continue;
			}
			else if ((status == 0) && (deepestMatch < pathLength)) {
				r = 0;
				deepestMatch = pathLength;
				continue;
			}
			else if ((status == 1) && (deepestMatch < pathLength)) {
				r = 1;
				deepestMatch = pathLength;
				continue;
			}
		}
		return r;
	}

	public static boolean matchesAny(ArrayList filters, String path) {
		return matchesAnyFile(filters, new File(path));
	}

	/**
	 * Returns true as soon as one rule's matchesFile accepts the file.
	 */
	public static boolean matchesAnyFile(ArrayList filters, File files) {
		for (int x = 0; x < filters.size(); x++) {
			FileFilter filter = (FileFilter) filters.get(x);
			if (filter.matchesFile(files)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks directories only: true when the directory path and the rule path are one a string
	 * prefix of the other and the rule excludes or covers subtrees. So a rule on C:\Data matches
	 * C:\, C:\Data\Sub and also C:\Database, since the test is on strings. Existing files and, on
	 * Windows, the A:\ and B:\ roots return false.
	 */
	public boolean matchesFile(File files) {
		String filePath = files.getAbsolutePath();
		if (AppConfig.isWindows) {
			if (filePath.length() == 3) {
				char[] tokens = filePath.toCharArray();
				if ((tokens[1] == ':')
						&& (tokens[2] == '\\')
						&& ((tokens[0] == 'a') || (tokens[0] == 'A') || (tokens[0] == 'b') || (tokens[0] == 'B'))) {
					return false;
				}
			}
		}

		if (files.isFile()) {
			// This method only checks directories
			return false;
		}

		String filterPath = this.path;
		if (BackupContext.caseInsensitive) {
			filePath = filePath.toLowerCase();
			filterPath = filterPath.toLowerCase();
		}

		if ((filePath.startsWith(filterPath) || filterPath.startsWith(filePath)) && (exclude || matchSubtree)) {
			return true;
		}

		return false;
	}

	public String toString() {
		return name;
	}

	/**
	 * Returns the prefix followed by the smallest non-negative number not already used as a name;
	 * for example prefix "Filter" with names Filter0 and Filter1 gives Filter2.
	 */
	public static String uniqueName(ArrayList filters, String prefix) {
		HashMap nameMap = new HashMap(filters.size());
		for (int x = 0; x < filters.size(); x++) {
			nameMap.put(((FileFilter) filters.get(x)).getName(), "");
		}

		int y = 0;
		while (nameMap.containsKey(prefix + y)) {
			y++;
		}

		return prefix + y;
	}

	/**
	 * Lists the drives, converts each to its UNC form, keeps those whose type code is 3, and
	 * stores the first three characters of each as a root.
	 */
	public ArrayList getRootDrives() {
		if (driveRoots != null) {
			return driveRoots;
		}

		driveRoots = new ArrayList();
		String[] drives = DriveUtil.listDrives();
		String drive = null;
		for (int i = 0; i < drives.length; i++) {
			drive = DriveUtil.getUncPath(drives[i]);
			if (DriveUtil.getDriveType(drive) == 3) {
				String dr = drive.substring(0, 3);
				driveRoots.add(dr);
			}
		}
		return driveRoots;
	}

	/**
	 * The pattern list is copied into a new list, so the copy's patterns can change on their own;
	 * the compile cache and drive roots start empty and are rebuilt on demand.
	 */
	public Object clone() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < patterns.size(); i++) {
			list.add((String) patterns.get(i));
		}
		FileFilter filter = new FileFilter(id, name, path, matchMode, exclude, matchSubtree, matchDirectories,
				matchFiles, list, skipParents);
		return filter;
	}

	public boolean equals(Object obj) {
		if ((obj == null) || !(obj instanceof FileFilter)) {
			return false;
		}

		FileFilter filters2 = (FileFilter) obj;
		// Compares every configured field, including id and the pattern list contents; the caches
		// are ignored.
		return (id.equals(filters2.getId()))
				&& (name.equals(filters2.getName()))
				&& (path.equals(filters2.getPath()))
				&& (matchMode.equals(filters2.getMatchMode()))
				&& (exclude == filters2.getExclude())
				&& (matchSubtree == filters2.getMatchSubtree())
				&& (matchDirectories == filters2.getMatchDirectories())
				&& (matchFiles == filters2.getMatchFiles())
				&& patterns.equals(filters2.getPatterns())
				&& (skipParents == filters2.getSkipParents());
	}

	public boolean getSkipParents() {
		return this.skipParents;
	}

	/**
	 * Walks up child's parents until one equals comparatorFile or none remain; File.equals
	 * compares the path strings, case-insensitively on Windows.
	 */
	private boolean isAncestorOrSelf(File child, File comparatorFile) {
		if ((child == null) || (comparatorFile == null)) {
			return false;
		}

		if (child.equals(comparatorFile)) {
			return true;
		}

		return isAncestorOrSelf(child.getParentFile(), comparatorFile);
	}
}
