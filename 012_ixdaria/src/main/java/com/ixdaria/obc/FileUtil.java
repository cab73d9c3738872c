/*
 * Static file operations that prefer a native helper for the current platform and fall back to
 * java.io.File. The static initializer tries to load at most one helper (Windows, else Unix, else
 * Mac) and leaves it null if loading throws, so every method checks for null before using one.
 * exists, isDirectory and delete ask the Windows helper only for paths not ending in a backslash.
 * mkdirs climbs to the first existing ancestor, then creates each level downward through
 * makeDirectory.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.afc.util.nix.NixUtil;

import java.io.File;
import java.io.IOException;

public class FileUtil extends com.ixdaria.afc.util.FileOps
{
  /**
   * Debug lines go to standard output only when this system property is "true", in any letter
   * case.
   */
  private static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.FileUtil.debug"));

  /**
   * The text comparison alone would reject later releases: "10.10".compareTo("10.2") is negative
   * because '1' sorts before '2', so the regex accepts any version starting 10.1 followed by a
   * digit.
   */
  protected static boolean macOs = (AppFlags.isMac) && (System.getProperty("os.version").compareTo("10.2") >= 0 || System.getProperty("os.version").matches("10\\.1\\d.*"));
  private static NixUtil nixUtil = null;
  private static WindowsUtil windowsUtil = null;
  private static MacUtil macUtil = null;

  /**
   * Deletes depth-first, children before their directory, and sums only the lengths of files that
   * were actually deleted. Returns 0 for null or missing input. A directory's own removal adds
   * nothing, and a failed removal is ignored.
   */
  public static final long deleteAndGetSize(File f)
  {
    long size = 0L;
    if ((f == null) || (!f.exists())) {
      return size;
    }
    if (f.isFile()) {
      long fileSize = f.length();
      if (delete(f))
        return fileSize;
      return 0L;
    }
    // list() returns null when the directory cannot be read; the loop guard then treats it as
    // having no children.
    String[] subfiles = f.list();
    for (int i = 0; (subfiles != null) && (i < subfiles.length); i++) {
      size += deleteAndGetSize(new File(f, subfiles[i]));
    }
    delete(f);
    return size;
  }

  /**
   * Asks a native helper first. Without one, compares the absolute and canonical paths, and
   * returns false if the canonical path cannot be resolved.
   */
  public static final boolean isSymbolicLink(File file)
  {
    try
    {
      if (windowsUtil != null)
        return windowsUtil.isLink(file.getAbsolutePath());
      // An UnsatisfiedLinkError from the Unix helper is swallowed, so the check falls through to
      // the path comparison.
      if (nixUtil != null) {
        try {
          return nixUtil.isLink(file.getAbsolutePath());
        }catch(UnsatisfiedLinkError e){

        }
      }

      String absPath = file.getAbsolutePath();
      String canPath = file.getCanonicalPath();

      // On Windows the comparison ignores letter case and a single trailing backslash. For
      // example, C:\data against C:\data\ is not reported as a link.
      if(AppFlags.isWindows) {
        boolean isLink = absPath.equalsIgnoreCase(canPath) ? false : true;
        return isLink && !canPath.equalsIgnoreCase(absPath + "\\") && !absPath.equalsIgnoreCase(canPath + "\\");
      }
      else{
        return !absPath.equals(canPath);
      }
    }
    catch (IOException e) {
    }
    return false;
  }

  /**
   * The Windows helper's answer replaces File.exists() for paths without a trailing backslash. A
   * drive root such as C:\ keeps the java.io result.
   */
  public static final boolean exists(File file) {
    if (file == null)
        return false;
    boolean f = false;
    f = file.exists();

    if ((AppFlags.isWindowsFileSystem) && (!file.getAbsolutePath().endsWith("\\")) && (windowsUtil != null)) {
        f = windowsUtil.exists(file.getAbsolutePath());
    }
    return f;
  }

  /**
   * Outside a Windows file system this is plain File.isDirectory(). Drive roots ending in ":\"
   * skip the helper as well.
   */
  public static final boolean isDirectory(File file) {
      if (!AppFlags.isWindowsFileSystem)
          return file.isDirectory();
      if (!file.getAbsolutePath().endsWith(":\\")) {
          // A UNC path, which starts with two backslashes, that splits into four or fewer pieces
          // on the separator is reported as a directory without any further check.
          if (file.getAbsolutePath().startsWith("\\\\")) {
              String[] paths = StringUtil.split(file.getAbsolutePath(), File.separator);
              if (paths.length <= 4)
                  return true;
          }
          if (windowsUtil != null) {
              return windowsUtil.isDir(file.getAbsolutePath());
          }
      }
      return file.isDirectory();
  }

  public static final boolean isNotDirectory(File file)
  {
    return !isDirectory(file);
  }

  /**
   * Tries File.delete() first and turns to a native helper only when that fails.
   */
  public static final boolean delete(File file)
  {
    boolean deleted = false;

    deleted = file.delete();
    if (!deleted) {
      // The Windows helper is used only for an existing entry that is not a directory, so
      // directories are left to File.delete() alone.
      if ((AppFlags.isWindowsFileSystem) && (windowsUtil != null) && (!file.getAbsolutePath().endsWith("\\")))
      {
        boolean isDir = false;
        boolean exists = exists(file);
        if (exists) isDir = !isNotDirectory(file);

        if (exists && !isDir) {
          String absPath = file.getAbsolutePath();
          deleted = windowsUtil.delete(absPath);
        }
      }
      // This branch calls the static MacUtil.delete, while the instance held in macUtil serves
      // only as a sign that loading succeeded.
      if ((macOs) && (macUtil != null)) {
        boolean exists = exists(file);
        if (exists) {
          deleted = MacUtil.delete(file.getAbsolutePath());
        }
      }
    }

    return deleted;
  }

  /**
   * Returns false when the file is null or already exists, so false does not mean that the
   * directory is absent. Chooses the first loaded helper in the order Windows, Unix, Mac,
   * otherwise File.mkdir().
   */
  public static final boolean makeDirectory(File file, boolean strictMode)
  {
    if ((file == null) || (exists(file)))
        return false;
    String absPath = file.getAbsolutePath();
    boolean mkdir = false;
    if (windowsUtil != null) {
        // A Windows path ending in "." is never passed to the helper, so mkdir stays false. A
        // trailing backslash is stripped before the call.
        if (!absPath.endsWith(".")) {
            if (absPath.endsWith("\\")) {
                absPath = absPath.substring(0, absPath.length() - 1);
            }
            mkdir = windowsUtil.mkdir(absPath);
        }
    } else if (nixUtil != null) {
        mkdir = nixUtil.mkdir(absPath, strictMode);
    } else if(macUtil != null) {
        mkdir = macUtil.mkdir(absPath, strictMode);
    } else {
        mkdir = file.mkdir();
    }
    if (mkdir) {
        if (DEBUG)
            System.out.println(new StringBuffer().append("[mkdir] \"").append(absPath).append("\" was created successfully.").toString());
        return true;
    }
    if (DEBUG)
        System.out.println(new StringBuffer().append("[mkdir] Failed to create \"").append(absPath).append("\".").toString());
    return false;
  }

  /**
   * Recursive. For /a/b/c where only /a exists, the recursion creates /a/b and then /a/b/c, and
   * returns false if any level fails.
   */
  public static final boolean mkdirs(File file, boolean strictMode)
  {
      if((file == null) || (exists(file)))
          return false;
      String absPath = file.getAbsolutePath();
      if(DEBUG)
          System.out.println(new StringBuffer().append("[mkdirs] \"").append(absPath).append("\"").toString());
      File parent = file.getParentFile();
      // A path with no parent, such as a root, cannot be created here and yields false.
      if(parent == null)
      {
          if(DEBUG)
              System.out.println(new StringBuffer().append("[mkdirs] Parent path of \"").append(absPath).append("\" is null.").toString());
          return false;
      }
      String parentPath = parent.getAbsolutePath();
      boolean parentCreated = true;
      if(!exists(parent)) {
          parentCreated = mkdirs(parent, strictMode);
      } else {
          if(DEBUG)
              System.out.println(new StringBuffer().append("[mkdirs] Parent path \"").append(parentPath).append("\" exists.").toString());
      }
      // Reached only after the parent exists, either already or because the recursive call just
      // created it.
      return parentCreated ? makeDirectory(file, strictMode) : false;
  }

  /**
   * Throwable is caught, so a missing native library or link failure leaves the helper null
   * instead of failing class loading.
   */
  static
  {
    if (AppFlags.isWin32)
      try {
        windowsUtil = new WindowsUtil();
      }
      catch (Throwable e)
      {
        if (DEBUG) {
          System.out.println("[info][FileUtil.init] Unable to load WindowsUtil.dll");
          e.printStackTrace();
        }
      }
    else if (AppFlags.isUnix)
      try {
        nixUtil = NixUtil.getInstance();
      }
      catch(Throwable e){
        if (DEBUG) {
          System.out.println("[info][FileUtil.init] NixUtil.getInstance() failed");
          e.printStackTrace();
        }
      }
    else if (macOs)
      try {
        macUtil = new MacUtil();
      }
      catch (Throwable e)
      {
        if (DEBUG) {
          System.out.println("[info][FileUtil.init] Unable to load MacUtil");
          e.printStackTrace();
        }
      }
  }
}
