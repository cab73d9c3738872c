package com.ixdaria.obc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * A rule selects files under a root path by name patterns. getStatus returns 1 on a match, 0 on an
 * inverted match, the default result (1 if inverted, else 0) when nothing matched, and -1 when the
 * rule does not decide.
 */
public class FilterRule {
 private String id;
 private String name;
 private String path;
 private String matchType;
 private boolean inverted;
 private boolean defaultResult;
 private boolean applyToDirs;
 private boolean applyToFiles;
 private ArrayList patterns;
 /**
  * Shared by every FilterRule instance.
  */
 static private PatternCompiler compiler = new Perl5Compiler();
 static private PatternMatcher matcher = new Perl5Matcher();
 // Compiled CUSTOM patterns, built on first use
 private ArrayList compiledPatterns = new ArrayList(5);
 /**
  * Filled once by getRootFolders and reused after that.
  */
 private ArrayList rootFolders = new ArrayList();
 private boolean noParentCheck = false;

 public FilterRule() {
  // The default rule applies to neither dirs nor files and has no patterns, so isUnderRoot rejects
  // every file until the flags are set.
  this("-1", "Filter", "C:\\", "START_WITH", false, false, false, false, new ArrayList());
 }

 public FilterRule(String id, String name, String path, String matchType, boolean inverted, boolean defaultResult, boolean applyToDirs, boolean applyToFiles, ArrayList patterns) {
  this(id, name, path, matchType, inverted, defaultResult, applyToDirs, applyToFiles, patterns, false);
 }

 public FilterRule(String id, String name, String path, String matchType, boolean inverted, boolean defaultResult, boolean applyToDirs, boolean applyToFiles, ArrayList patterns, boolean noParentCheck) {
  this.id = id;
  this.name = name;
  this.path = path;
  this.matchType = matchType;
  this.inverted = inverted;
  this.defaultResult = defaultResult;
  this.applyToDirs = applyToDirs;
  this.applyToFiles = applyToFiles;
  this.patterns = patterns;
  this.noParentCheck = noParentCheck;
 }

 public final String getId() {
  return id;
 }

 public final void setName(String name) {
  this.name = name;
 }

 public final String getName() {
  return name;
 }

 public final void setPath(String path) {
  this.path = path;
 }

 public final String getPath() {
  return path;
 }

 public final void setMatchType(String matchType) {
  this.matchType = matchType;
 }

 public final String getMatchType() {
  return matchType;
 }

 public final void setInverted(boolean inverted) {
  this.inverted = inverted;
 }

 public final boolean isInverted() {
  return inverted;
 }

 public final void setDefaultResult(boolean defaultResult) {
  this.defaultResult = defaultResult;
 }

 public boolean isDefaultResult() {
  return defaultResult;
 }

 public final void setApplyToDirs(boolean applyToDirs) {
  this.applyToDirs = applyToDirs;
 }

 public final boolean isApplyToDirs() {
  return applyToDirs;
 }

 public final void setApplyToFiles(boolean applyToFiles) {
  this.applyToFiles = applyToFiles;
 }

 public final boolean isApplyToFiles() {
  return applyToFiles;
 }

 public final void setPatterns(ArrayList patterns) {
  this.patterns = patterns;
  compiledPatterns.clear();
 }

 public final ArrayList getPatterns() {
  return patterns;
 }

 /**
  * True when the file's path starts with root. On Windows the comparison ignores case; elsewhere
  * it is case-sensitive.
  */
 public final boolean isUnderRoot(File file, String root) {
  // Only the exact drive-root forms of A: and B: are caught here, in either case.
  if (file.toString().equalsIgnoreCase("a:\\")) {
	return false;
  }
  if (file.toString().equalsIgnoreCase("b:\\")) {
	return false;
  }
  if (!applyToDirs && !applyToFiles) {
	// Neither dirs nor files can match
	return false;
  }
  // An empty root is checked before the path comparison, so it covers every file once a dirs or
  // files flag is set.
  if (root.equals("")) {
	// An empty root matches everything
	return true;
  }

  String filePath = file.toString();
  String rootPath = root;
  if (SystemEnvironment.IS_WINDOWS) {
	filePath = filePath.toLowerCase();
	rootPath = root.toLowerCase();
  }
  boolean tmpHasRoot = filePath.startsWith(rootPath) && (rootPath.length() == filePath.length() || rootPath.endsWith(File.separator) || filePath.charAt(rootPath.length()) == File.separatorChar);
  String rootPathParent = null;
  String filePathParent = null;
  // When FileUtil reports the same parent path for root and file, the file names must be equal.
  // This keeps a root such as C:\data from covering its sibling C:\database.
  if (tmpHasRoot) {
	rootPathParent = FileUtil.getParentPath(rootPath);
	filePathParent = FileUtil.getParentPath(filePath);
	if (rootPathParent != null && rootPathParent.equals(filePathParent)) {
	  // We need to match the filename only
	  String rootPathFname = FileUtil.getFileName(rootPath);
	  String filePathFname = FileUtil.getFileName(filePath);
	  if (rootPathFname != null && rootPathFname.equals(filePathFname)) {
	   return true; // We're in business!
	  }
	  else {
	   tmpHasRoot = false;
	  }
	}
  }
  return tmpHasRoot;
 }

 /**
  * Checks if a file matches the criteria of the filter rule
  * @param file The file to be checked
  * @return 0 or 1 when this rule decides on the file, otherwise -1
  */
 public final int getStatus(File file) {
  // If the absolute path of the current file is given as the value of path
  // of FilterRule, we need to match the real items and not children of that location
  if (file != null && file.equals(new File(path))) {
   // When the file is the rule's own path, only a "*" pattern decides here, and only if that
   // file's type is applied. Otherwise the normal checks below run.
   for (int i = 0; i < patterns.size(); i++) {
    if ("*".equals((String) patterns.get(i))) {
     if (applyToFiles && file.isFile()) {
      return inverted ? 0 : 1;
     }
     else if (applyToDirs && file.isDirectory()) {
      return inverted ? 0 : 1;
     }
    }
   }
  }

  ArrayList itemsList = new ArrayList();
  // == Support for All Volumes ==
  // we check if the path of the filter is "*" (i.e. it is all volumes checked
  // in the location tree). In this case we also have to filter the selected items
  // for the file to be filtered in relation to the logical drives we have on the system.
  // So we follow the logic of keeping the path as it is set but in order to apply the rule
  // we'll have to check the file against a list containing all the file system roots we
  // have on the system.
  if ("*".equals(path)) {
   itemsList = getRootFolders();
  }
  else {
   itemsList.add(path);
  }
  int result = -1;
  for (int k = 0; k < itemsList.size(); k++) {
  String selectedItem = (String) itemsList.get(k);
  // = end of All volumes =
  // We must first check if the file belong to anything selected
  if (file == null || !isUnderRoot(file, selectedItem)) {
   continue;
  }
  else {
   // First we check the name
   boolean isFile = file.isFile();
   String name = file.getName();
   // CUSTOM patterns are Perl5 regexes, and matches() needs the whole string to match, not just a
   // substring.
   if (matchType.equals("CUSTOM")) {
	// Malformed patterns are dropped. If none compile, the cache stays empty, compiling is retried
	// on every call, and the default result decides.
	if (compiledPatterns.size() == 0) {
	 for (int i = 0; i < patterns.size(); i++) {
	  String sPattern = (String) patterns.get(i);
	  try {
	   Pattern pattern = compiler.compile(sPattern);
	   compiledPatterns.add(pattern);
	  }
	  catch (MalformedPatternException ex) {
	   // Silently ignore
	  }
	 }
	}
	for (int i = 0; i < compiledPatterns.size(); i++) {
	 Pattern pattern = (Pattern) compiledPatterns.get(i);
	 IdMapping.writeDebugLog("[Filter.getStatus] RegExp checking.... Pattern='" + pattern.getPattern() + "'");
	 // Files are matched by their name only, e.g. "report.txt", not by their full path.
	 if (applyToFiles && isFile) {
	  if (matcher.matches(name, pattern) == true) {
	   return inverted ? 0 : 1;
	  }
	  IdMapping.writeDebugLog("[Filter.getStatus] RegExp not matched. Pattern='" + pattern.getPattern() + "'");
	 }
	 if (applyToDirs) {
	  // Try and match the current folder.
	  String checkPath = file.isDirectory() ? file.getAbsolutePath() : file.getParent();
	  if (checkPath != null) {
	   if (matcher.matches(checkPath, pattern) == true) {
		return inverted ? 0 : 1;
	   }
	  }

	  // Walks up from the file, testing each directory's own name and stopping before the root. If
	  // the root is never reached by File.equals, the walk goes to the top of the filesystem.
	  if (!noParentCheck) {
	   // Not found so use the parent folders as well
	   File rootFile = new File(selectedItem);
	   File parentFile = file;
	   while (parentFile != null) {
		if (!parentFile.isFile()) {
		 if (parentFile.equals(rootFile)) {
		  break;
		 }
		 String parentName = parentFile.getName();
		 if (parentName != null) {
		  if (matcher.matches(parentName, pattern) == true) {
		   return inverted ? 0 : 1;
		  }
		 }
		}
		parentFile = parentFile.getParentFile();
	   }
	  }
	 }
	 // Not matched so check the next pattern
	}
	// No pattern matched, so the default result applies if set; otherwise the rule does not
	// decide.
	if (this.defaultResult) {
	 return inverted ? 1 : 0;
	}
	else {
	 // Not matching any rule
	 return result;
	}
   }
   else {
	// The other match types test file names and then ancestor directory names. There is no
	// full-path test, and noParentCheck is ignored.
	for (int i = 0; i < patterns.size(); i++) {
	 String sPattern = (String) patterns.get(i);
	 if (applyToFiles && isFile) {
	  if (matchesName(name, sPattern)) {
	   return inverted ? 0 : 1;
	  }
	 }
	 if (applyToDirs) {
	  // Not found so use the parent folders as well
	  File rootFile = new File(selectedItem);
	  File parentFile = file;
	  while (parentFile != null) {
	   if (!parentFile.isFile()) {
		if (parentFile.equals(rootFile)) {
		 break;
		}
		String parentName = parentFile.getName();
		if (parentName != null) {
		 if (matchesName(parentName, sPattern)) {
		  return inverted ? 0 : 1;
		 }
		}
	   }
	   parentFile = parentFile.getParentFile();
	  }
	 }
	}
	// Without a default result, the loop goes on with the next selected root.
	if (this.defaultResult) {
	 return inverted ? 1 : 0;
	}
	// Not matching any rule, so go on with the next selected item
   }
  }
 }
 return result;
}

 /**
  * Default simple "pattern" check that just cares about
  * whether the name starts with, ends with or contains the pattern string
  */
 private final boolean matchesName(String name, String pattern) {
  // Short cut if every name is allowed
  if ("*".equals(pattern)) {
   return true;
  }

  // Case-insensitive comparison when required
  if (BackupContext.ignoreCase) {
   pattern = pattern.toLowerCase();
   name = name.toLowerCase();
  }

  if (matchType.equals("START_WITH")) {
   return name.startsWith(StringUtil.removeTrailing(pattern, "*"));
  }
  else if (matchType.equals("END_WITH")) {
   return name.endsWith(StringUtil.removeLeading(pattern, "*"));
  }
  else if (matchType.equals("CONTAIN")) {
	  return name.indexOf(StringUtil.removeLeading(StringUtil.removeTrailing(pattern, "*"), "*")) != -1;
 }
  else {

   // Unknown type
   return false;
  }
 }

 /**
  * Identifies the FilterRule that holds the longest path with non-null status
  * and returns that status
  *
  * @return status 1, 0 or -1 if hit path is not included in the selected items of the filter
  */
 public final static int getFilterStatus(ArrayList rules, File file) {
  // Among the rules that decide, the one with the longest path wins. Example: "C:\" gives 1 and
  // "C:\data" gives 0, so the result is 0 (length 7 beats 3). Ties keep the earlier rule because
  // the comparison is strict. A rule with an empty path can never win, and null rules give -1.
  FilterRule rule = null;
  String path = null;
  int status = -1;
  int hitLen = 0;
  for (int i = 0; rules != null && i < rules.size(); i++) {
   rule = (FilterRule) rules.get(i);
   int tmpStatus = rule.getStatus(file);
   if (tmpStatus != -1) {
	path = rule.getPath();
	int tmpLen = path.length();
	if (tmpStatus == 0 && hitLen < tmpLen) {
	 hitLen = tmpLen;
	 status = 0;
	}
	else if (tmpStatus == 1 && hitLen < tmpLen) {
	 hitLen = tmpLen;
	 status = 1;
	}
   }
  }
  return status;
 }

 /**
  * Checks for a match on a given path
  *
  * @return true if at least one matching rule was found, otherwise false
  */
 public final static boolean matchesAnyPath(ArrayList rules, String path) {
  return matchesAny(rules, new File(path));
 }

 /**
  * Checks for a match on a given dir
  *
  * @return true if at least one matching rule was found,
  * otherwise false
  */
 public final static boolean matchesAny(ArrayList rules, File dir) {
  for (int i = 0; i < rules.size(); i++) {
   FilterRule rule = (FilterRule) rules.get(i);
   if (rule.matchesDirectory(dir)) {
	return true;
   }
  }
  return false;
 }

 /**
  * Checks, using only the path, whether a directory is selected by this rule
  */
 public final boolean matchesDirectory(File file) {
  String tmpPath = file.getAbsolutePath();
  // On Windows a three-character absolute path like "A:\" is a drive root.
  if (SystemEnvironment.IS_WINDOWS && tmpPath.length() == 3) {
  	// The A: and B: drive roots never match
   char[] arr = tmpPath.toCharArray();
   if (arr[1] == ':' && arr[2] == '\\') {
   	if (arr[0] == 'a' || arr[0] == 'A' || arr[0] == 'b' || arr[0] == 'B') {
    	return false;
   	}
   }
  }
  // Existing files never match. A path that does not exist is treated as a directory.
  if (file.isFile()) {
   return false;
  }
  else {
   String pathTmp = this.path;
   // Case-insensitive comparison when required
   if (BackupContext.ignoreCase) {
    tmpPath = tmpPath.toLowerCase();
    pathTmp = this.path.toLowerCase();
   }

   // The prefix test works both ways, so both ancestors and descendants of the rule path count.
   // Only inverted or default-result rules report true.
   if (tmpPath.startsWith(pathTmp) || pathTmp.startsWith(tmpPath)) {
    if (inverted || defaultResult) {
     return true;
    }
   }
   return false;
  }
 }


 public final String toString() {
  return name;
 }

 /**
  * @param prefix Prefix of the generated name
  */
 public final static String nextUniqueName(ArrayList rules, String prefix) {
  // We insert all existing names and check on that hashmap
  HashMap namesTable = new HashMap(rules.size());
  for (int i = 0; i < rules.size(); i++) {
   String tmpName = ((FilterRule) rules.get(i)).getName();
   namesTable.put(tmpName, "");
  }
  // Returns the lowest free suffix from 0. Example: prefix "Filter" with Filter0 and Filter1 taken
  // gives "Filter2".
  int counter = 0;
  while (namesTable.containsKey(prefix + counter)) {
   counter++;
  }
  return prefix + counter;
 }

 /**
  * Get all logical drives that are File System Roots in the system
  * for the All Volumes support on Windows
  * @return ArrayList holding all logical drives as Strings
  *
  */
 public final ArrayList getRootFolders() {
  // A non-empty result is cached for the life of this rule. An empty result is recomputed on every
  // call.
  if (!rootFolders.isEmpty()) {
   return rootFolders;
  }
  String[] drives = DriveUtil.getLogicalDrives();
  String drv = null;
  int driveType = -1;

  for (int i = 0; i < drives.length; i++) {
   drv = DriveUtil.getUNC(drives[i]);
   driveType = DriveUtil.getDriveType(drv);
   // Only drives of type 3 are kept, cut to their first two characters.
   if (driveType == 3) {
    drv = drv.substring(0, 2);
    rootFolders.add(drv);
   }
  }
  return rootFolders;
 }

 public final Object clone() {
  // The pattern list is copied so edits to the clone's list leave the original alone. The compiled
  // patterns and root folders are not copied and are rebuilt on first use.
  ArrayList tmpPatterns = new ArrayList();
  for (int i = 0; i < patterns.size(); i++) {
   tmpPatterns.add((String) patterns.get(i));
  }
  return new FilterRule(id, name, path, matchType, inverted, defaultResult, applyToDirs, applyToFiles, tmpPatterns, noParentCheck);
 }

 public final boolean equals(Object obj) {
  if (obj != null && obj instanceof FilterRule) {
   FilterRule compareFilterRule = (FilterRule) obj;
   return (
    id.equals(compareFilterRule.getId())
     && name.equals(compareFilterRule.getName())
     && path.equals(compareFilterRule.getPath())
     && matchType.equals(compareFilterRule.getMatchType())
     && inverted == compareFilterRule.isInverted()
     && defaultResult == compareFilterRule.isDefaultResult()
     && applyToDirs == compareFilterRule.isApplyToDirs()
     && applyToFiles == compareFilterRule.isApplyToFiles()
     && patterns.equals(compareFilterRule.getPatterns())
     && noParentCheck == compareFilterRule.isNoParentCheck());
  }
  return false;
 }

 public final boolean isNoParentCheck() {
  return this.noParentCheck;
 }

}
