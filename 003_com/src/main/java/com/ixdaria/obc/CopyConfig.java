package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * this class stores the basic information concerning a configuration for
 * restore path.
 */
public class CopyConfig
{
  // the set id, created when the set is constructed.
  protected String setId; // Time Stamp

  // the options applies to all the selected paths
  protected ServerInfo3 options;

  // the string base path
  protected String basePath;

  // the path selected to restore
  protected ArrayList selectedPaths;

  // the user excluded the path from restoring
  protected ArrayList excludedPaths;

  // the file filter system
  protected ArrayList fileEntries;

  // the related App
  protected BackupContext context;

  protected boolean enabled = true;

  // lengths of the suffixes stripped from restore paths
  protected static final int currentLength = "Current".length();
  protected static final int timestampPatternLength = "yyyy-MM-dd-HH-mm-ss".length();

  public CopyConfig(BackupContext c)
  {
    this(c, new ServerInfo3("", "", "", "FILE", ""));
  }

  public CopyConfig(BackupContext c, ServerInfo3 o)
  {
    context = c;
    // The id is the creation time in milliseconds. Two configurations created in the same
    // millisecond share an id, and clone() keeps it.
    setId = Long.toString(System.currentTimeMillis());
    selectedPaths = new ArrayList();
    excludedPaths = new ArrayList();
    fileEntries = new ArrayList();
    // The caller's options object is shared, not copied.
    options = o;
  }

  /**
   * returns the set id, notice that there is no set method for
   * the set id. This is defined in the construct method.
   */
  final public String getSetId()
  {
    return setId;
  }

  /**
   * set the selected paths, this replaces any previous selection
   */
  final public void setSelectedPaths(ArrayList selectedPaths)
  {
    this.selectedPaths = selectedPaths;
  }

  /**
   * get the selected paths, returns the internal list itself.
   */
  final public ArrayList getSelectedPaths()
  {
    return selectedPaths;
  }

  /**
   * set the excluded paths, this replaces any previous exclusion
   */
  final public void setExcludedPaths(ArrayList excludedPaths)
  {
    this.excludedPaths = excludedPaths;
  }

  /**
   * get the excluded paths, returns the internal list itself.
   */
  final public ArrayList getExcludedPaths()
  {
    return excludedPaths;
  }

  /**
   * set the filter entries, a list of FilterRule.
   */
  final public void setFileEntries(ArrayList entries)
  {
    fileEntries = entries;
  }

  /**
   * get the filter entries, returns the internal list itself.
   */
  final public ArrayList getFileEntries()
  {
    return fileEntries;
  }

  /**
   * calculate the top level directories of the set from the selected
   * paths and the filter paths.
   */
  final public ArrayList getBackupDirs()
  {
    String path;
    ArrayList dirs = new ArrayList(128);

    for(int i = 0; i < selectedPaths.size(); i++)
    {
      String str = (String) selectedPaths.get(i);
      path = trimPath(str);
      File temp = new File(path);

      path = temp.getParent();
      if (path == null)
      {
        // A selection with no parent, for a set type other than "FILE", makes the whole set a
        // single empty entry. The other selections and all filters are then ignored. For "FILE"
        // such a selection is skipped.
        if(!"FILE".equals(getType()))
        {
          dirs.clear();
          dirs.add("");
          return dirs;
        }
      }
      else
      {
        // The set type is read from options.getPassword(), as in getType(). This type is never
        // canonicalized.
        if(!"Microsoft Exchange Server".equals(options.getPassword()))
        {
          if (LicenseFlags.IS_WINDOWS)
          {
            try
            {
              path = new File(path).getCanonicalPath();
            }
            catch(IOException e)
            {
              // On failure the message is printed and the uncanonicalized parent is kept.
              System.out.println(e.getMessage());
            }
          }
        }
        dirs.add(path);
      }
    }

    for(int i = 0; i < fileEntries.size(); i++)
    {
      String mStr = ( (FilterRule) fileEntries.get(i)).getPath();

      // A trailing separator is removed except on a root, where removing it would change the
      // meaning.
      if (new File(mStr).getParentFile() != null)
      {
        if (mStr.endsWith(File.separator))
        {
          mStr = mStr.substring(0, mStr.length() - 1);
        }
      }

      // Roots, and paths directly under "/" or "\\", are never added.
      if ( (mStr.startsWith("\\\\") || mStr.startsWith("/"))
           && ("\\\\".equals(mStr) || "/".equals(mStr) ||
               new File(mStr).getParent().equals("\\\\") ||
               new File(mStr).getParent().equals("/")))

      {
        ; // UNC roots and the file system root are not added
      }
      else
      {
        File temp = new File(mStr);
        if (LicenseFlags.IS_WINDOWS)
        {
          try
          {
            mStr = temp.getCanonicalPath();
          }
          catch(Exception e)
          {
            // If canonicalization fails, the absolute path is used instead.
            mStr = temp.getAbsolutePath();
          }
        }
        dirs.add(mStr);
      }
    }

    removeRedundant(dirs);

    return dirs;
  }

  /**
   * A utility method used to remove prefix subpaths, when calculating the backup dirs.
   */
  final public void removeRedundant(List files)
  {
    for (int i = 0; i < files.size(); i++)
    {
      for (int j = i + 1; j < files.size(); j++)
      {
        String iFile = (String) files.get(i);
        String jFile = (String) files.get(j);

        File iFileF = new File(iFile);
        File jFileF = new File(jFile);

        // Duplicates by File.equals drop the earlier entry. If one entry is an ancestor of
        // another, the deeper entry is dropped and the ancestor kept.
        if (iFileF.equals(jFileF))
        {
          files.remove(i);
          // Each removal restarts the scan by recursion, so recursion depth grows with the number
          // of entries removed.
          removeRedundant(files);
          return;
        }

        if (isPrefixPath(iFile, jFile))
        {
          if (jFileF.getParentFile() != null && iFileF.getParentFile() != null &&
              iFileF.getParentFile().equals(jFileF.getParentFile()))
          {
            continue;
          }

          files.remove(i);
          removeRedundant(files);
          return;
        }
        else if (isPrefixPath(jFile, iFile))
        {
          if (jFileF.getParentFile() != null && iFileF.getParentFile() != null &&
              iFileF.getParentFile().equals(jFileF.getParentFile()))
          {
            continue;
          }

          files.remove(j);
          removeRedundant(files);
          return;
        }
      }
    }
  }

  /**
   * returns true if a selected or excluded path lies below the
   * path specified.
   */
  final public boolean isSelected(String path)
  {
    return isUnderSelected(path, true);
  }

  /**
   * returns true if a selected or excluded path lies below the
   * path specified; the path is trimmed first when trimFlag is set
   * and a base path is used.
   */
  final public boolean isUnderSelected(String path, boolean trimFlag)
  {
    File pathfile = null;
    File _file = null;

    // basePath starts out null, which takes this trimming branch. Only an explicitly empty base
    // path compares untrimmed strings.
    if (trimFlag && !"".equals(basePath))
    {
      path = trimPath(path);
    }

    pathfile = new File(path);

    for (int i = 0; i < selectedPaths.size(); i++)
    {
      String selectPath;
      if ("".equals(basePath))
      {
        selectPath = (String) selectedPaths.get(i);
      }
      else
      {
        selectPath = trimPath( (String) selectedPaths.get(i));
      }

      // Counts only entries strictly below path; an entry equal to path itself is not enough,
      // because its length must be greater.
      if (isPrefixPath(selectPath, path) &&
          selectPath.length() > path.length())
      {
        _file = new File(selectPath);
        while (_file != null)
        {
          if (_file.equals(pathfile))
          {
            return true;
          }
          _file = _file.getParentFile();
        }
      }
    }

    for (int i = 0; i < excludedPaths.size(); i++)
    {
      String excludePath;
      if ("".equals(basePath))
      {
        excludePath = (String) excludedPaths.get(i);
      }
      else
      {
        excludePath = trimPath( (String) excludedPaths.get(i));
      }

      if (isPrefixPath(excludePath, path) &&
          excludePath.length() > path.length())
      {
        _file = new File(excludePath);
        while (_file != null)
        {
          if (_file.equals(pathfile))
          {
            return true;
          }
          _file = _file.getParentFile();
        }
      }
    }

    return false;
  }

  /**
   * returns true if the path specified is covered by the selection.
   */
  final public boolean isExcluded(String path)
  {
    return isExcludedPath(path, true);
  }

  /**
   * returns true if the path specified is covered by the selection: the
   * filter entries decide first, otherwise the nearest enclosing selected
   * or excluded path does.
   */
  final public boolean isExcludedPath(String path, boolean trimFlag)

  {
    String parentPath = "";
    boolean excludedFlag = false;
    File pathfile = null;
    File _file = null;

    if (trimFlag && !"".equals(basePath))
    {
      path = trimPath(path);
    }
    pathfile = new File(path);

    // Filter rules decide first: status 0 means covered and 1 means not covered. Any other status
    // falls through to the selection lists.
    int filter = FilterRule.getFilterStatus(fileEntries, pathfile);
    if (filter == 0)
    {
      return true;
    }
    else if(filter == 1)
    {
      return false;
    }

    for (int i = 0; i < selectedPaths.size(); i++)
    {
      String selectPath;
      if ("".equals(basePath))
      {
        selectPath = (String) selectedPaths.get(i);
      }
      else
      {
        selectPath = trimPath( (String) selectedPaths.get(i));
      }

      // An empty selected path covers everything and returns before any exclusion is consulted.
      if ("".equals(selectPath))
      {
        return true;
      }

      // The deepest matching ancestor wins, and parentPath holds the longest match so far. With an
      // empty base path, selected "/a" and excluded "/a/b", the path "/a/b/c" is first covered by
      // "/a" (length 2), then uncovered by "/a/b" (length 4).
      if (isPrefixPath(path, selectPath) &&
          path.length() >= selectPath.length() &&
          parentPath.length() < selectPath.length())
      {
        File selectFile = new File(selectPath);
        _file = pathfile;

        while (_file != null)
        {
          if (_file.equals(selectFile))
          {
            parentPath = selectPath;
            excludedFlag = true;
            break;
          }
          _file = _file.getParentFile();
        }
      }
    }

    for (int i = 0; i < excludedPaths.size(); i++)
    {
      String excludePath;
      if ("".equals(basePath))
      {
        excludePath = (String) excludedPaths.get(i);
      }
      else
      {
        excludePath = trimPath( (String) excludedPaths.get(i));
      }

      // An exclusion overrides only when strictly longer, so a path that is both selected and
      // excluded stays covered.
      if (isPrefixPath(path, excludePath) &&
          path.length() >= excludePath.length() &&
          parentPath.length() < excludePath.length())
      {
        File excludeFile = new File(excludePath);
        _file = pathfile;

        while (_file != null)
        {
          if (_file.equals(excludeFile))
          {
            parentPath = excludePath;
            excludedFlag = false;
            break;
          }
          _file = _file.getParentFile();
        }
      }
    }
    return excludedFlag;
  }

  // Apply a selection on a tree entry, this can be a select, select+exclude
  // et al. This should respect the toggle states.
  final public void applySelection(String path) throws
      UnspecifiedException, CommandException, IOException
  {
    // isSelected means something is marked below the path, and isExcluded means the path is
    // covered. The number of toggles is the number of steps from the current state to "covered,
    // nothing marked below".
    boolean isExcludeFlag = this.isExcluded(path);
    boolean isSelectFlag = this.isSelected(path);

    if (!isSelectFlag && isExcludeFlag)
    {
      // already in the wanted state
    }
    else if (!isSelectFlag && !isExcludeFlag)
    {
      // select, do 1 toggle
      this.toggle(path);
    }
    else if (isSelectFlag && !isExcludeFlag)
    {
      // select + exclude, do 2 toggle
      this.toggle(path);
      this.toggle(path);
    }
    else if (isSelectFlag && isExcludeFlag)
    {
      // do 3 toggle
      this.toggle(path);
      this.toggle(path);
      this.toggle(path);
    }
  }

  // Apply a selection on a tree entry, this can be a select, select+exclude
  // et al. This should respect the toggle states.
  final public void toggleSelection(String path) throws
      UnspecifiedException, CommandException, IOException
  {
    // Drives the path to "not covered"; a path that is neither covered nor has anything marked
    // below is left as it is.
    boolean isExcludeFlag = this.isExcluded(path);
    boolean isSelectFlag = this.isSelected(path);

    if (!isSelectFlag && !isExcludeFlag)
    {
      // ignore-directly return
      return;
    }
    else
    if (!isSelectFlag && isExcludeFlag)
    {
      // unselected, do 1 toggle
      this.toggle(path);
    }
    else
    if (isSelectFlag && !isExcludeFlag)
    {
      // select + included, do 1 toggle
      this.toggle(path);
    }
    else
    if (isSelectFlag && isExcludeFlag)
    {
      // do 1 toggle
      this.toggle(path);

      boolean isExcludeFlag2 = this.isExcluded(path);
      boolean isSelectFlag2 = this.isSelected(path);

      // One toggle can leave the path marked below but uncovered, so a second toggle is needed.
      if(isSelectFlag2 && !isExcludeFlag2)
        this.toggle(path);
    }
  }

  // Toggles the selection state of a path. When a base path is set, the
  // trimmed form of the path is compared with the selections.
  final public void toggle(String path) throws UnspecifiedException,
      CommandException, IOException
  {
    // A null base path also takes the trimmed branch.
    if ("".equals(basePath))
    {
      toggleFile(path);
    }
    else
    {
      toggleFileWithBase(path);
    }

  }

  private final void toggleFile(String path) throws UnspecifiedException,
      CommandException, IOException
  {
    File pathfile = null;
    File _file = null;

    // Do not toggle new directories.
    if (isNewPath(path) == false)
    {
      return;
    }

    pathfile = new File(path);
    String fullPath;
    if (BackupContext.ignoreCase)
    {
      fullPath = path.toLowerCase();
    }
    else
    {
      fullPath = path;
    }

    boolean isExcludeFlag = isExcluded(path);
    boolean isSelectFlag = isSelected(path);

    if (!isSelectFlag && !isExcludeFlag)
    {
      // Case (a). adding data
      // first, check any exclusion
      for (int i = 0; i < excludedPaths.size(); i++)
      {
        String excludePath = (String) excludedPaths.get(i);
        if (BackupContext.ignoreCase)
        {
          excludePath = excludePath.toLowerCase();
        }

        // If the path is exactly an exclusion entry (case-folded when ignoreCase is set), removing
        // that entry is the whole toggle.
        if (fullPath.equals(excludePath))
        {
          excludedPaths.remove(i);
          return;
        }
      }
      //second add to selection
      selectedPaths.add(path);
    }
    else if (!isSelectFlag && isExcludeFlag)
    {
      // Case (b). removing exclusion
      // first find exist
      int pos = selectedPaths.indexOf(path);
      if (pos != -1)
      {
        selectedPaths.remove(pos);
      }
      else
      {
        excludedPaths.add(path);
      }
    }
    else if (isSelectFlag && !isExcludeFlag)
    {
      // Only need to clean up inner list, since adding a exclude.
      for (int i = 0; i < selectedPaths.size(); i++)
      {
        String selectPath = (String) selectedPaths.get(i);

        // only clean inner paths
        if (isPrefixPath(selectPath, fullPath) &&
            selectPath.length() >= fullPath.length())
        {
          _file = new File(selectPath);
          if (pathfile.equals(_file) != true &&
              pathfile.getParentFile() != null &&
              _file.getParentFile() != null &&
              pathfile.getParentFile().equals(_file.getParentFile()) == true)
          {
            continue;
          }

          // remove any selected paths
          selectedPaths.remove(i);
          i--;
        }
      }

      // clean excluded list
      for (int i = 0; i < excludedPaths.size(); i++)
      {
        String excludePath = (String) excludedPaths.get(i);

        // clean inner paths
        if (isPrefixPath(excludePath, fullPath) &&
            excludePath.length() >= fullPath.length())
        {
          _file = new File(excludePath);
          if (pathfile.equals(_file) != true &&
              pathfile.getParentFile() != null &&
              _file.getParentFile() != null &&
              pathfile.getParentFile().equals(_file.getParentFile()) == true)
          {
            continue;
          }
          // remove any excluded paths
          excludedPaths.remove(i);
          i--;
        }
      }

      // Try to add any non-selected data to the exclusion list.
      if (isExcluded(path))
      {
        excludedPaths.add(path);
      }
    }
    else if (isSelectFlag && isExcludeFlag)
    {
      Vector v = new Vector(10, 100);
      listFiles(v, path, 0, -1, "ALL");
      Iterator it = v.iterator();
      while (it.hasNext())
      {
        BackupFile bfile = (BackupFile) it.next();

        String path2 = bfile.getClientPath();
        String owner = bfile.getClientId();
        String typeName = bfile.getTypeName();
        String backupJob = bfile.getBackupJob();

        // Entries are keyed by client path + backup job + client id + type name. Each listed file
        // flips between a matching exclusion and a new selection.
        int pos = excludedPaths.indexOf(
            path2 + backupJob + owner + typeName);
        if (pos != -1)
        {
          excludedPaths.remove(pos);
        }
        else
        {
          selectedPaths.add(
              path2 + backupJob + owner +
              typeName);
        }
      }

      // drop the path if it is its own nearest selection, otherwise exclude it
      if (findNearestSelection(path).length() == path.length())
      {
        selectedPaths.remove(path);
      }
      else
      {
        excludedPaths.add(path);
      }
    }
  }

  private final void toggleFileWithBase(String path) throws
      UnspecifiedException, CommandException, IOException
  {
    File pathfile = null;
    File _file = null;

    if (path == null || "".equals(path))
    {
      return;
    }

    String path2 = trimPath(path);
    pathfile = new File(path2);
    String fullPath;
    if (BackupContext.ignoreCase)
    {
      fullPath = path2.toLowerCase();
    }
    else
    {
      fullPath = path2;
    }

    boolean isExcludeFlag = isExcluded(path);
    boolean isSelectFlag = isSelected(path);

    if (!isSelectFlag && !isExcludeFlag)
    {
      // not included & not excluded
      for (int i = 0; i < excludedPaths.size(); i++)
      {
        String excludePath = trimPath( (String) excludedPaths.get(i));
        if (BackupContext.ignoreCase)
        {
          excludePath = excludePath.toLowerCase();
        }

        if (fullPath.equals(excludePath))
        {
          excludedPaths.remove(i);
          return;
        }
      }
      //second add to selection
      selectedPaths.add(path);
    }
    else if (!isSelectFlag && isExcludeFlag)
    {
      // not included but excluded, removing exclusion
      // first find exist
      int pos = selectedPaths.indexOf(path);
      if (pos != -1)
      {
        selectedPaths.remove(pos);
      }
      else
      {
        excludedPaths.add(path);
      }
    }
    else if (isSelectFlag && !isExcludeFlag)
    {
      // included & not excluded
      for (int i = 0; i < selectedPaths.size(); i++)
      {
        String selectPath = trimPath( (String) selectedPaths.get(i));

        // only clean inner paths
        if (isPrefixPath(selectPath, fullPath) &&
            selectPath.length() >= fullPath.length())
        {
          _file = new File(selectPath);
          if (pathfile.equals(_file) != true &&
              pathfile.getParentFile() != null &&
              _file.getParentFile() != null &&
              pathfile.getParentFile().equals(_file.getParentFile()) == true)
          {
            continue;
          }

          // remove any selected paths
          selectedPaths.remove(i);
          i--;
        }
      }

      for (int i = 0; i < excludedPaths.size(); i++)
      {
        String excludePath = trimPath( (String) excludedPaths.get(i));

        // clean inner paths
        if (isPrefixPath(excludePath, fullPath) &&
            excludePath.length() >= fullPath.length())
        {
          _file = new File(excludePath);
          if (pathfile.equals(_file) != true &&
              pathfile.getParentFile() != null &&
              _file.getParentFile() != null &&
              pathfile.getParentFile().equals(_file.getParentFile()) == true)
          {
            continue;
          }
          // remove any excluded paths
          excludedPaths.remove(i);
          i--;
        }
      }

      if (isExcluded(path))
      {
        excludedPaths.add(path);
      }

    }
    else if (isSelectFlag && isExcludeFlag)
    {
      Vector v = new Vector(10, 100);
      listFiles(v, path2, 0, -1, "ALL");
      Iterator it = v.iterator();
      while (it.hasNext())
      {
        BackupFile bfile = (BackupFile) it.next();

        String path2bfile = bfile.getClientPath();
        String owner = bfile.getClientId();
        String typeName = bfile.getTypeName();
        String backupJob = bfile.getBackupJob();

        int pos = excludedPaths.indexOf(
            path2bfile + backupJob + owner +
            typeName);
        if (pos != -1)
        {
          excludedPaths.remove(pos);
        }
        else
        {
          selectedPaths.add(
              path2bfile + backupJob + owner +
              typeName);
        }
      }

      // drop the path if it is its own nearest selection, otherwise exclude it
      if (findParentSelection(path).length() == path2.length())
      {
        selectedPaths.remove(path);
      }
      else
      {
        excludedPaths.add(path);
      }
    }
  }

  /**
   * strips the trailing character and a "Current" or timestamp suffix
   * from the path.
   */
  private final String trimPath(String path)
  {
    IdMapping.debugMethod("RestoreSet", "Trim", "InputPath: " + path);

    // Drops the last character whatever it is, then strips a "Current" or timestamp suffix up to
    // twice, then trims. With "/data/Current\" this gives "/data/Current", then "/data/"; the
    // second pass leaves "/data/" alone because it is shorter than 19 characters.
    path = stripTrailingChar(path);
    path = stripTimestampSuffix(path);
    path = stripTimestampSuffix(path);

    return path.trim();
  }

  private final String stripTrailingChar(String path)
  {
    if (path == null)
    {
      return null;
    }

    path = path.trim();

    if (path.length() < 1)
    {
      return path;
    }

    // Removes the final character unconditionally. An empty path stays empty and null passes
    // through.
    return path.substring(0, path.length() - 1);
  }

  private final String stripTimestampSuffix(String path)
  {
    if (path == null)
    {
      return null;
    }

    path.trim();

    if (path.endsWith("Current") == true)
    {
      return path.substring(0, path.length() - currentLength);
    }

    int len = path.length();
    len -= timestampPatternLength;

    // A path exactly 19 characters long that parses as a timestamp becomes empty here.
    if (len == 0 && DateUtil.parse(path, "yyyy-MM-dd-HH-mm-ss") != null)
    {
      return "";
    }

    if (len < 0)
    {
      return path;
    }

    String pattern = path.substring(len);

    // Strips the last 19 characters only if they are the literal pattern text or parse as a date
    // in that pattern.
    if ("yyyy-MM-dd-HH-mm-ss".equals(pattern) == true ||
        DateUtil.parse(pattern, "yyyy-MM-dd-HH-mm-ss") != null)
    {
      /*
       * pattern matches or parses as a timestamp. Strip out the suffix
       */

      return path.substring(0, len);
    }

    return path;
  }

  /**
   * go up the sub selection tree to find out who the parent is
   * to the current selection. The comparison is done on the
   * trimmed paths.
   *
   * @param    path                the untrimmed path
   */
  private final String findParentSelection(String path)
  {
    String path2 = trimPath(path);
    String parentPath = "";
    File pathfile = null;
    File _file = null;

    pathfile = new File(path2);

    // Returns "" when the path is not covered. Otherwise it returns the longest trimmed selection
    // that is the path or one of its ancestors.
    if (isExcluded(path) == false)
    {
      return "";
    }

    for (int i = 0; i < selectedPaths.size(); i++)
    {
      String path3 = trimPath( (String) selectedPaths.get(i));

      if (isPrefixPath(path2, path3) &&
          path2.length() >= path3.length() &&
          parentPath.length() < path3.length())
      {
        _file = new File(path3);
        if (pathfile.equals(_file) == true ||
            pathfile.getParentFile() == null ||
            _file.getParentFile() == null ||
            pathfile.getParentFile().equals(_file.getParentFile()) == false)
        {
          parentPath = path3;
        }
      }
    }
    return parentPath;
  }

  /**
   * go up the sub selection tree to find out who is selected
   * in the current selection. The comparison is done by string
   * conversion
   *
   * @param    path
   */
  private final String findNearestSelection(String path)
  {
    String parentPath = "";

    File pathfile = new File(path);
    File _file = null;

    // Same search as findParentSelection, but on untrimmed strings.
    if (isExcluded(path) == false)
    {
      return "";
    }

    for (int i = 0; i < selectedPaths.size(); i++)
    {
      String path2 = (String) selectedPaths.get(i);
      if (isPrefixPath(path, path2) &&
          path.length() >= path2.length() &&
          parentPath.length() < path2.length())
      {
        _file = new File(path2);

        if (pathfile.equals(_file) == true ||
            pathfile.getParentFile() == null ||
            _file.getParentFile() == null ||
            pathfile.getParentFile().equals(_file.getParentFile()) == false)
        {
          parentPath = path2;
        }
      }
    }
    return parentPath;
  }

  /**
   * get a string representation of the configuration.
   */
  public final String toString()
  {
    return options.getServerName();
  }

  /**
   * An internal function used to determine if the path is
   * a prefix path. this is used to clean up our selection for
   * inclusions and exclusions.
   *
   * @param test2 the largest path
   * @param target2 the suspected prefix path
   *
   * @return true if prefix, false otherwise.
   */
  private final boolean isPrefixPath(String test2, String target2)
  {
    char test[];
    char target[];

    if (test2 == null || target2 == null)
    {
      return false;
    }

    if (target2.length() > test2.length())
    {
      return false;
    }

    test = test2.toCharArray();
    target = target2.toCharArray();
    int testlen = test2.length();
    int targetlen = target2.length();

    // On Windows only ASCII letters compare without case, so an upper-case letter matches its
    // lower-case form 32 code points above. Other characters must match exactly.
    for (int i = 0; i < testlen && i < targetlen; i++)
    {
      char t = test[i];
      char st = target[i];

      // hack, windows OS is case insensitive.
      if (t == st ||
          ( (LicenseFlags.IS_WINDOWS) && ( (t + 32 == st &&
                                            ('A' <= t && t <= 'Z') &&
                                            ('a' <= st && st <= 'z') ||
                                            (st + 32 == t && ('A' <= st &&
              st <= 'Z') && ('a' <= t && t <= 'z')))))
          )
      {
        ; //same char, move on and try to find a different char.
      }
      else
      {
        // test[i] is different from target[i]
        return false;
      }
    }

    // arrive here, test.substring( 0, target.length()) == target
    // the algorithm need to ensure that the test parent is valid.
    if (isSubPath(test2, target2) == true)
    {
      return true;
    }
    else
    {
      return false;
    }
  } //isPrefixPath()

  /**
   * lists the backup files below dir into files.
   */
  protected final int listFiles(List files, String dir, int start, int end,
                                String filter) throws
      UnspecifiedException, CommandException, IOException
  {
    // Files are listed for the options' user name, relative to basePath. start and end bound the
    // range passed through.
    return BackupOwner.listFiles(context, files, dir,
                          options.getUserName(), basePath, start, end, filter);
  }

  /**
   * returns false if the path is empty, or if a selected path differs
   * from it but trims to the same path; true otherwise.
   */
  final public boolean isNewPath(String path)
  {
    if (path == null || "".equals(path) == true)
    {
      return false;
    }

    String trimmedPath = trimPath(path);
    File pathfile = new File(trimmedPath);

    for (int i = 0; i < selectedPaths.size(); i++)
    {
      String path2 = (String) selectedPaths.get(i);

      // The order of these checks matters. An exact match returns true at once, but an earlier
      // entry that differs yet trims to the same string returns false. For example, "/a/x1" and
      // "/a/x2" both trim to "/a/x".
      if (path2.equals(path))
      {
        return true;
      }

      if (trimPath(path2).equals(trimmedPath))
      {
        return false;
      }
    }
    return true;
  } //isNewPath()

  /**
   * return the file that denotes the save location of the set
   */
  public File getSetDir()
  {
    File rootDir = new File(context.getHomeDir(), "RestoreSet");
    // The save location is the home directory, then "RestoreSet", then setId.
    return new File(rootDir, setId);
  }

  /**
   * returns the description of the set.
   */
  final public String getDescription()
  {
    return options.getServerName();
  }

  final public String getOwnerId()
  {
    return options.getUserName();
  }

  /**
   * set the root path of the backup
   */
  final public void setBasePath(String basePath)
  {
    this.basePath = basePath;
  }

  final public String getBasePath()
  {
    return basePath;
  }

  /**
   * return the type of the backup set.
   */
  final public String getType()
  {
    return options.getPassword();
  }

  /**
   * returns the enabled state of this set.
   */
  final public boolean isEnabled()
  {
    return enabled;
  }

  /**
   * sets the enabled state for this set.
   */
  final public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  /**
   * get the options for this set.
   */
  final public ServerInfo3 getOptions()
  {
    return options;
  }

  final public boolean isSubPath(String path, String base)
  {
    // The string check catches the identical path; otherwise only strict ancestors of path count,
    // compared with File.equals.
    if (path.equals(base))
    {
      return true;
    }

    File pf = new File(path);
    File breakPoint = new File(base);
    pf = pf.getParentFile();

    while (pf != null)
    {
      if (pf.equals(breakPoint))
      {
        return true;
      }

      pf = pf.getParentFile();
    } //while

    return false;
  }

  final public boolean equals(Object object)
  {
    if (object == null || ! (object instanceof CopyConfig))
    {
      return false;
    }

    CopyConfig set = (CopyConfig) object;

    // ArrayList equality is order-sensitive, so the same paths in another order compare unequal.
    return setId.equals(set.getSetId()) &&
        selectedPaths.equals(set.getSelectedPaths()) &&
        excludedPaths.equals(set.getExcludedPaths()) &&
        fileEntries.equals(set.getFileEntries()) &&
        enabled == set.isEnabled() &&
        options.equals(set.getOptions()) &&
        (basePath == null ? set.getBasePath() == null : basePath.equals(set.getBasePath()));
  }

  public Object clone()
  {
    CopyConfig copy = new CopyConfig(context);
    copy.setId = setId;
    // Path strings are copied into new lists, while filter rules and options are cloned, so the
    // copy's lists can be changed independently.
    copy.selectedPaths = copySelectedPaths();
    copy.excludedPaths = copyExcludedPaths();
    copy.fileEntries = copyFileEntries();
    copy.enabled = enabled;
    copy.options = (ServerInfo3) options.clone();
    copy.basePath = basePath;

    return copy;
  }

  final protected ArrayList copySelectedPaths()
  {
    ArrayList allPath = new ArrayList();

    for (int i = 0; i < selectedPaths.size(); i++)
    {
      allPath.add( (String)selectedPaths.get(i));
    }

    return allPath;
  }

  final protected ArrayList copyExcludedPaths()
  {
    ArrayList allPath = new ArrayList();

    for (int i = 0; i < excludedPaths.size(); i++)
    {
      allPath.add( (String)excludedPaths.get(i));
    }

    return allPath;
  }

  final protected ArrayList copyFileEntries()
  {
    ArrayList allPath = new ArrayList();

    for (int i = 0; i < fileEntries.size(); i++)
    {
      allPath.add( ( (FilterRule) fileEntries.get(i)).clone());
    }

    return allPath;
  }

  /**
   * get the user defined label of the set
   */
  final public String getLabel()
  {
    return options.getExtra();
  }

  /**
   * return the restore set folder of the owner of this set.
   */
  public File getSetFolder()
  {
    BackupSet dbStor = context.getBackupSetManager().getBackupSet(options.getUserName());
    // Uses the owner's backup set home when one exists, otherwise the application home.
    File home = dbStor != null ?
        new File(dbStor.getHomePath()) : context.getHomeDir();

    // make the restore set folder.
    File rootDir = new File(home, "RestoreSet");
    return new File(rootDir, options.getUserName());
  }
}
