package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class BackupFileIndex extends AbstractBackupIndex
{
  private IndexTable currentIndex;
  private IndexTable retentionIndex;
  private IndexTable mapIndex;
  private String lastClientPath = "";
  private String lastClientPathKey = "";
  
  public BackupFileIndex (BackupFileSystem fileSystem, String username, File indexFile, String fileKey) throws BackupException
  {
    super(fileSystem, username, indexFile, fileKey);
    
    loadIndex();
  }

  public final void invalidateIndexes()
  {
    invalidated = true;
    currentIndex.invalidate();
    retentionIndex.invalidate();
    mapIndex.invalidate();
  }

  public final synchronized BackupFileCursor getBackupFilesByFilter(String filterDate, String parentPath,
      MatchRule matcher, String filter)
  {
    if (filter != null && filter.length() > 0)
    {
      r tokLow = r.createLowerBound(filter, "F");
      r tokHigh = r.createUpperBound(filter, "F");

      pa key1 = new pa(filterDate, tokLow);
      pa key2 = new pa(filterDate, tokHigh);

      Iterator it = null;
      if ("Current".equals(filterDate))
        it = currentIndex.range(key1, key2, true);
      else
        // must be retention
        it = retentionIndex.range(key1, key2, true);

      return new BackupFileCursor(parentPath, it, this, matcher, true);
    }
    else
    {
      return listBackupFiles(filterDate, parentPath, matcher);
    }
  }
  
  public final synchronized BackupFileCursor listBackupFiles(String filterDate, String parentPath,
      MatchRule matcher)
  {
    String lookupPath;
    if(parentPath == null)
      parentPath = "";    
    lookupPath = parentPath;
    
    // the default path separator is '\\', taken from the path when it is not empty
    char ps = '\\';
    if (lookupPath.length() > 0)
    {
      ps = FileUtil.getSeparator(lookupPath);
      if (lookupPath.length() == 0
          || lookupPath.charAt(lookupPath.length() - 1) != ps)
        lookupPath += ps;
    }
    
    r tokLow = r.createLowerBound(lookupPath + "\u0000", "T");
    r tokHigh = r.createUpperBound(lookupPath + "\uffff", "T");
    
    Iterator it = null;
    pa key1 = new pa(filterDate, tokLow);
    pa key2 = new pa(filterDate, tokHigh);
    if("Current".equals(filterDate))
      it = currentIndex.range(key1, key2, true);
    else
      it = retentionIndex.range(key1, key2, true);

    BackupFileCursor dirs = new BackupFileCursor(parentPath,
        it, this, matcher, true);
    
    tokLow = r.createLowerBound(lookupPath + "\u0000", "F");
    tokHigh = r.createUpperBound(lookupPath + "\uffff", "F");
    
    it = null;
    key1 = new pa(filterDate, tokLow);
    key2 = new pa(filterDate, tokHigh);
    if("Current".equals(filterDate))
      it = currentIndex.range(key1, key2, true);
    else
      it = retentionIndex.range(key1, key2, true);
    
    BackupFileCursor files = new BackupFileCursor(parentPath,
        it, this, matcher, true);
    
    ArrayList cursors = new ArrayList(2);
    cursors.add(dirs);
    cursors.add(files);

    BackupFileCursor cur = new CompositeBackupCursor(cursors);
    
    //the above cursor does not find any files, maybe we have wrong path separator
    if(!cur.hasNext())
    {
      lookupPath = parentPath;
      
      if(lookupPath.indexOf(ps) < 0)
        ps = '/';

      if (lookupPath.length() > 0)
      {
        if (lookupPath.charAt(lookupPath.length() - 1) != ps)
          lookupPath += ps;
      }
      
      tokLow = r.createLowerBound(lookupPath + "\u0000", "T");
      tokHigh = r.createUpperBound(lookupPath + "\uffff", "T");
      
      it = null;
      key1 = new pa(filterDate, tokLow);
      key2 = new pa(filterDate, tokHigh);
      if("Current".equals(filterDate))
        it = currentIndex.range(key1, key2, true);
      else
        it = retentionIndex.range(key1, key2, true);

      dirs = new BackupFileCursor(parentPath, it, this, matcher, true);
      
      tokLow = r.createLowerBound(lookupPath + "\u0000", "F");
      tokHigh = r.createUpperBound(lookupPath + "\uffff", "F");
      
      it = null;
      key1 = new pa(filterDate, tokLow);
      key2 = new pa(filterDate, tokHigh);
      if("Current".equals(filterDate))
        it = currentIndex.range(key1, key2, true);
      else
        it = retentionIndex.range(key1, key2, true);

      files = new BackupFileCursor(parentPath, it, this, matcher, true);
      
      cursors.add(dirs);
      cursors.add(files);
    }
    
    return cur;
  }

  /**
   * Return SortedList of backup files to caller
   * The results are sorted
   * 
   * @param filterDate
   *          date string or "Current" for the current backup set
   * @param lookupPath
   *          path to get the backup files or backup dirs
   * @return all the backup files, sorted by their client paths
   */
  public final synchronized SortedList getBackupFilesInRange(String filterDate,
      String lookupPath, String fileType)
  {
    fileSystem.setLastAccessTime(System.currentTimeMillis());
    
    // get subList tree
    r tokLow = r.createLowerBound(lookupPath, fileType);
    r tokHigh = r.createUpperBound(lookupPath, fileType);

    SortedList ret = new SortedList(r.comparator);

    pa key1 = new pa(filterDate, tokLow);
    pa key2 = new pa(filterDate, tokHigh);
    Iterator it = null;
    if("Current".equals(filterDate))
    {
      boolean dirFirst = !"T".equals(fileType);
      it = currentIndex.range(key1, key2, dirFirst);
    }
    else
      it = retentionIndex.range(key1, key2, true);

    while(it.hasNext())
    {
      r bf = (r)it.next();
      if(bf.isValid())
      {
        File parentDir = indexFile.getParentFile();
        bf.setRootPath(parentDir.getPath());
        bf.getPhysicalFile();
        ret.add(bf);
      }
    }
    
    return ret;    // ret is now sorted list of backup files
  }
  
  public final synchronized r getBackupFileByPath(String filterDate,
      String parentPath, String fileName, String jobFolder)
  {
    fileSystem.setLastAccessTime(System.currentTimeMillis());
    if(parentPath == null || fileName == null)
      return null;
    
    r t = r.createLowerBound(parentPath, fileName);
    t.setFileName(fileName);
    t.setJobFolder(jobFolder);
    
    r bf = null;
    try
    {
      if("Current".equals(filterDate))
        bf = (r)currentIndex.get(new pa(filterDate, t));
      else
        bf = (r)retentionIndex.get(new pa(filterDate, t));
      
      if (bf == null || bf.isValid() == false)
        return null;
      else
      {
        File parentDir = indexFile.getParentFile();
        bf.setRootPath(parentDir.getPath());
        bf.getPhysicalFile();
        return bf;
      }
    }
    catch(BackupException e)
    {
      BackupFileSystem.getLogger().logError("[getBackupFile] ", e);
      return null;
    }
  }
  
  public final synchronized r getBackupFileByRecord(String filterDate, r record)
  {
    r bf = null;

    try
    {
      if("Current".equals(filterDate))
        bf = (r)currentIndex.get(new pa(filterDate, record));
      else
        bf = (r)retentionIndex.get(new pa(filterDate, record));

      if (bf == null || bf.isValid() == false)
        return null;
      else
      {
        File parentDir = indexFile.getParentFile();
        bf.setRootPath(parentDir.getPath());
        return bf;
      }
    }
    catch(BackupException e)
    {
      BackupFileSystem.getLogger().logError("[getBackupFile] ", e);
      return null;
    }
  }
  
  public final synchronized void updateEntry(String filterDate,
      r bf)
  {
    if("Current".equals(filterDate))
    {
      try
      {
        currentIndex.replace(bf, bf);
      }
      catch(BackupException e)
      {
        BackupFileSystem.getLogger().logMessage("Cannot find " + bf.toString() + " in Current");
        retentionIndex.replace(bf, bf);
      }
    }
    else
    {
      try
      {
        retentionIndex.replace(bf, bf);
      }
      catch(BackupException e)
      {
        BackupFileSystem.getLogger().logMessage("Cannot find " + bf.toString() + " in retention " + filterDate);
        currentIndex.replace(bf, bf);
      }
    }
  }
  
  /**
   * Store a performed backup file to the index
   * 
   * @param filterDate
   *          "Current" for the current backup set, else a retention date
   * @param bf
   *          the backup file to store
   * @param overwriteExisting
   *          true to allow replacing an existing entry
   * @return true if success
   * @throws IndexMissingException
   *          if a file with the same client path already exists under the physical name
   */
  public final synchronized boolean storeBackupFile(String filterDate, r bf,
      boolean overwriteExisting, boolean newerOnly, boolean findUniquePath, 
      boolean physicalDelete) throws IndexMissingException
  {
    if (bf == null || bf.getClientPath() == null)
      return false;

    r bft = null;
    
    try
    {
      if(!bf.isUnchanged() && !bf.isDeferred())
      {
        if("Current".equals(filterDate))
          bft = (r)currentIndex.get(new pa(filterDate, bf));
        else
          bft = (r)retentionIndex.get(new pa(filterDate, bf));
      }

    }
    catch(BackupException e)
    {
      BackupFileSystem.getLogger().logError("[getBackupFile] ", e);
      bft = null;
    }
    
    if (bft != null && bft.isValid()==true)
    {
      bft.setRootPath(fileSystem.getRootDir().getPath());

      int comp = bf.getVersion().compareTo(bft.getVersion());      
     
      // replace the existing entry only if allowed and, for newer only, the new version is not older
      if(overwriteExisting == true && (newerOnly == false || comp >= 0 || bft.isValid() == false))
      {
        if("Current".equals(filterDate))
          currentIndex.remove(new pa(filterDate, bf));
        else
          retentionIndex.remove(new pa(filterDate, bf));

        File f = bft.getPhysicalFile();
        if (BackupFileSystem.fileAccessor != null && physicalDelete)
        {
          if (BackupFileSystem.fileAccessor.exists(f.getAbsolutePath()))
          {
            BackupFileSystem.fileAccessor.delete(f.getAbsolutePath());
          }
        }
        else if (physicalDelete)
        {
          if(f.exists()) f.delete();
        }
      }
      else
      {
        return false; // don't overwrite the existing entry
      }
    }

    String clientPath = bf.getClientPath();
    String filename = BackupFileSystem.toFileName( clientPath, bf.getFileId(), bf.getVersion());
    File physicalDir = BackupFileSystem.getJobDir(fileSystem.getRootDir(), filterDate,
        r.toBucketDir(clientPath));

    boolean isDup = false;
    File f;
        
    if (!findUniquePath)
    {
      // create without adding suffix
      bf.setRootPath(fileSystem.getRootDir().getPath());
      f = new File(physicalDir, FileUtil.getBaseName(
          bf.getPhysicalFile().getAbsolutePath()));
    }
    else
    {
      for (int i = 0;; i++)
      {
        // try the name, then name.1, name.2, ... until a missing or short file is found
        String trialName = filename;
        if (i != 0)
          trialName += "." + Integer.toString(i);

        f = new File(physicalDir, trialName);

        boolean fileIsThere = false;
        if (BackupFileSystem.fileAccessor != null)
        {
          fileIsThere = BackupFileSystem.fileAccessor.exists(f.getPath());
        }
        else
        {
          fileIsThere = f.exists();
        }

        // if no duplicate, leave it
        if (!fileIsThere || f.length() < 1536L)
          break;

        // compare the header of the existing file; a different client path means try the next name
        r other;
        try
        {
          other = new r(new File(f.getAbsolutePath()), fileKey);

          if (other.getClientPath().equals( bf.getClientPath()))
          {
            isDup = true;
            break;
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();

          BackupFileSystem.getLogger().logMessage(e.getMessage() + " Header of file " + f.getAbsoluteFile() 
              + " is corrupted.");          
          isDup = true;
          break;

        }
      }
    }
    
    bf.setPhysicalFile(f);
    bf.setStored(true);

    if ("Current".equals(filterDate))
    {
      currentIndex.put(new pa(filterDate, bf), bf);
    }
    else
    {
      retentionIndex.put(new pa(filterDate, bf), bf);
    }

    if (bf.isDirectory())
      addClientPath(bf.getClientPath(), true);
    else
      addClientPath(FileUtil.getParentPath(bf.getClientPath()), true);

    rowCount++;
    setModified(true); 
    
    if(isDup) throw new IndexMissingException();
    
    return true;
  }

  public final synchronized r reactivateEntry(String filterDate,
      r record)
  {
    if (record == null)
      return null;

    r lastEntry;
    if ("Current".equals(filterDate))
      lastEntry = (r)currentIndex.get(new pa(filterDate, record));
    else
      lastEntry = (r)retentionIndex.get(new pa(filterDate, record));

    if (lastEntry == null)
      return null;

    lastEntry.setStored(false);

    setModified(true);

    if ("Current".equals(filterDate))
      currentIndex.updateRecord(lastEntry);
    else
      retentionIndex.updateRecord(lastEntry);

    return lastEntry;
  }

  
  protected final void onInit() { }

  protected final void clearFiles() throws BackupException
  {
    try
    {
      if (currentIndex != null) currentIndex.clear();
      else
      {
        try
        {
          if (BackupFileSystem.fileAccessor != null)
          {
            BackupFileSystem.fileAccessor.delete(indexFile.getAbsolutePath());
          }
          else
          {
            indexFile.delete();
          }
          File root = indexFile.getParentFile();
          
          if (BackupFileSystem.fileAccessor != null)
          {
            BackupFileSystem.fileAccessor.delete((new File(root, "index.bdb")).getAbsolutePath());
          }
          else
          {
            (new File(root, "index.bdb")).delete();
          }
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();
          throw new BackupException("[clearFiles] Failed to delete index files", ioe);
        }
      }

      if (retentionIndex != null) retentionIndex.clear();
      else
      {
        try
        {
          if (BackupFileSystem.fileAccessor != null)
          {
            BackupFileSystem.fileAccessor.delete(BackupFileSystem.getRetentionFile(indexFile).getAbsolutePath());
          }
          else
          {
            BackupFileSystem.getRetentionFile(indexFile).delete();
          }
          File root = indexFile.getParentFile();

          if (BackupFileSystem.fileAccessor != null)
          {
            BackupFileSystem.fileAccessor.delete(BackupFileSystem.getRetentionFile(new File(root, "index.bdb"))
                .getAbsolutePath());
          }
          else
          {
            BackupFileSystem.getRetentionFile(new File(root, "index.bdb")).delete();
          }
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();
          throw new BackupException("[clearFiles] Failed to delete index files", ioe);
        }
      }

      if (mapIndex != null)
      {
        lastClientPath = "";
        lastClientPathKey = "";
        mapIndex.clear();
      }
      else
      {
        try
        {
          File root = indexFile.getParentFile();

          if (BackupFileSystem.fileAccessor != null)
          {
            BackupFileSystem.fileAccessor.delete((new File(root, "map.bdb")).getAbsolutePath());
          }
          else
          {
            (new File(root, "map.bdb")).delete();
          }
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();
          throw new BackupException("[clearFiles] Failed to delete index files", ioe);
        }
      }
    }
    finally
    {
      final String s;
      final int pos;

      s = "index.bdb";
      pos = s.lastIndexOf('.');

      currentIndex = openIndex(s.substring(0, pos), true);
      retentionIndex = openIndex("r-"
          + s.substring(0, pos), true);

      final String n = "map.bdb";
      final int r = n.lastIndexOf('.');

      mapIndex = openMapIndex(n.substring(0, r), true);
    }
  }

  public final synchronized void writeIndex() throws IndexWriteException
  {
    if (RuntimeSettings.bfsFlushDebug)
    {
      System.out.println("[SFTBackupFileIndex.write] Writing index "
          + indexFile.getAbsolutePath());
    }
    
    String parent = indexFile.getParent();
    if (BackupFileSystem.fileAccessor != null)
    {
      if (!BackupFileSystem.fileAccessor.exists(parent))
        BackupFileSystem.fileAccessor.mkdirs(parent);
      
    }
    else
    {
      if(!indexFile.getParentFile().exists())
        indexFile.getParentFile().mkdirs();
    }

    if ( currentIndex.getChangeCount() != 0 || retentionIndex.getChangeCount() != 0) {
            AbstractFileAttributes configFile = BackupFileSystem.getReplicationConfig();
    
            if (configFile != null && configFile.isDirectory() &&
      !BackupFileSystem.isPriorityPath(indexFile.getAbsolutePath())) {
                try {
        if(RuntimeSettings.slowResponseDebug)
        {
          System.out.println("Freezing index " + indexFile.getAbsolutePath() + ", replicating file " + configFile.getName());
        }

        currentIndex.freeze();
        retentionIndex.freeze();
        mapIndex.freeze();
        
        if(RuntimeSettings.slowResponseDebug) {
          BackupFileSystem.getLogger().logMessage("Freezing current, retention and map of index file " + indexFile.getAbsolutePath() + " size of index file = " + indexFile.length());
        }
      }
      catch(Exception e)
      {
        BackupFileSystem.getLogger().logError("[sftFiles.freeze] ", e);
        e.printStackTrace();
      }
    }

    currentIndex.flush();
    retentionIndex.flush();
    mapIndex.flush();
  }
    }

  public final synchronized boolean saveIfDirty() throws IndexWriteException
  {
    if (!isDirty())
      return true;

    // if it has been modified recently, don't write yet
    if ( isModifiedRecently() ) {
            return false;
        }

        writeIndex();
        
        setDirty(false);
        return true;
    }
    
  /**
   * Called from the constructor.
   */
  private synchronized final void loadIndex() throws BackupException
  {    
    try 
    {
      // if the index files are empty, remove them and rebuild the index
      if ((indexFile.exists()) && (indexFile.length() == 0L) && 
          (BackupFileSystem.getRetentionFile(indexFile).exists()) && 
          (BackupFileSystem.getRetentionFile(indexFile).length() == 0L))
      {
        try
        {
          if (BackupFileSystem.fileAccessor != null)
          {
            BackupFileSystem.fileAccessor.delete(indexFile.getAbsolutePath());
          }
          else
          {
            indexFile.delete();
          }
        }
        catch (IOException ioe)
        {
          BackupFileSystem.getLogger().logError("[bsfs.load] ", ioe);
        }
        
        File indexb = new File(indexFile.getParentFile(),"index.bdb");
        
        try
        {
          if (BackupFileSystem.fileAccessor != null)
          {
            BackupFileSystem.fileAccessor.delete(indexb.getAbsolutePath());
          }
          else
          {
            indexb.delete();
          }
        }
        catch (IOException ioe)
        {
          BackupFileSystem.getLogger().logError("[bsfs.load] ", ioe);
        }

        try
        {
          if (BackupFileSystem.fileAccessor != null)
          {
            BackupFileSystem.fileAccessor.delete(BackupFileSystem.getRetentionFile(indexFile).getAbsolutePath());
          }
          else
          {
            BackupFileSystem.getRetentionFile(indexFile).delete();
          }
        }
        catch (IOException ioe)
        {
          BackupFileSystem.getLogger().logError("[bsfs.load] ", ioe);
        }

        try
        {
          if (BackupFileSystem.fileAccessor != null)
          {
	    BackupFileSystem.fileAccessor.delete(
                BackupFileSystem.getRetentionFile(indexb).getAbsolutePath());
          }
          else
          {
	    BackupFileSystem.getRetentionFile(indexb).delete();
          }
        }
        catch (IOException ioe)
        {
          BackupFileSystem.getLogger().logError("[bsfs.load] ", ioe);
        }
        
        throw new BackupException("index file is empty");
      }
      
      final String s;
      int pos;

      s = "index.bdb";
      pos = s.lastIndexOf('.');
      
      currentIndex = openIndex(s.substring(0, pos), false);
      retentionIndex = openIndex("r-" + s.substring(0, pos), false);

      final String q = "map.bdb";
      pos = q.lastIndexOf('.');
      
      // remove an empty map index
      File mapdb = new File(indexFile.getParentFile(),"map.bdb");
      if (mapdb.exists()) {
        if (mapdb.length() == 0L) {
        try
        {
            if (BackupFileSystem.fileAccessor != null)
          {
                  BackupFileSystem.fileAccessor.delete(mapdb
                      .getAbsolutePath());
          }
          else
            {
                  mapdb.delete();
            }
          }
          catch (IOException ioe)
          {
            ioe.printStackTrace();
          }
        }
      
      }
      
      mapIndex = openMapIndex(q.substring(0, pos), false);
    }
    catch(BackupException ex)
    {
      BackupFileSystem.getLogger().logError("Exception when opening SFT index " + indexFile.getAbsolutePath() + ": ", ex);
      ex.printStackTrace();
      
      try
      { 
      // rebuild the index from the backup files
      rebuild();
    }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        throw new BackupException(ioe.getMessage());
      }
    }
  }

  protected final boolean isIndexEmpty()
  {
    return (currentIndex.isEmpty() && retentionIndex.isEmpty());
  }
  
  public final boolean addToIndex(String jobName, r bf)
  {
    try
    {
      if(jobName.equals("Current"))
      {
        currentIndex.put(new pa(jobName, bf),
            bf);
      }
      else
      {
        retentionIndex.put(new pa(jobName, bf),
            bf);
      }
      
      if(bf.isDirectory())
      {
        addClientPath( bf.getClientPath(), true);
      }
      
      String parentPath = FileUtil.getParentPath(bf.getClientPath());
      for(boolean firstBranch = true ; parentPath != null;
          parentPath = FileUtil.getParentPath(parentPath))
      {
        addClientPath(parentPath, firstBranch);
        firstBranch = false;
      }

      return true;
    }
    catch(BackupException e)
    {
      e.printStackTrace();
      BackupFileSystem.getLogger().logError("[addToIndex] ", e);
      return false;
    }
  }

  // Adds every backup file below dir to the index, reading the client path from the file header.
  // Files that cannot be read are removed together with their .att file.
  private final void rebuildDirectory(String dir) throws IndexWriteException
  {
    File dirname = new File(dir);
    if (dirname.isDirectory())
    {
      if (BackupFileSystem.fileAccessor != null)
      {
        Iterator files = BackupFileSystem.fileAccessor.list(dirname.getPath()).iterator();
        while (files.hasNext())
        {
          Identifiable iid = (Identifiable)files.next();
          rebuildDirectory(iid.getAlias());
        }
      }
      else
      {
        File[] files = dirname.listFiles();
        for (int i=0; i<files.length; i++)
        {
          rebuildDirectory(files[i].getAbsolutePath());
        }
      }

      // remove any index.dat file
      File fl = new File(dirname, "index.dat");
      if (fl.exists())
      {
        fl.delete();
      }

      return;
    }
    
    String name = dirname.getName();

    if (BackupFileSystem.isIndexFile(name))
      return;
    if ("rebuild.checked".equals(name))
      return; // ignore the rebuild.checked file
    if (name.indexOf(".att") > -1)
      return;

    File parentDir = dirname.getParentFile();
    String parentName = parentDir.getName();
    if (!(parentName.equals("root") || (parentName.startsWith("0x") && parentName.length() == 4)))
      return;
    
    r bf = null;
    try
    {
  
      bf = new r(dirname, fileKey);
      bf.setPhysicalFile(dirname);

      addToIndex(BackupFileSystem.parseJobName(dirname.getParentFile()), bf);
      BackupFileSystem.getLogger().logMessage("[rebuildDir] Backup file " + dirname.getAbsolutePath()
          + " is created from file header. Client path = " + bf.getClientPath());
      rowCount++;
    } 
    catch(Throwable ex)
    {
      ex.printStackTrace();
      
      String file = dirname.getPath();
      BackupFileSystem.deleteFile(BackupFileSystem.fileAccessor, file, "[BackupSetFileSystem.BackupFileIndex.rebuild]");
      
      // also remove the residual .att file
      String attStr = dirname.getPath() + ".att";
      File att = new File(attStr);
      boolean hasAtt = false;
      if (BackupFileSystem.fileAccessor != null)
      {
        hasAtt = BackupFileSystem.fileAccessor.exists(att.getPath()); 
      }
      else
      {
        hasAtt = att.exists();
      }
      if (hasAtt)
      {
      file = att.getPath();
      BackupFileSystem.deleteFile(BackupFileSystem.fileAccessor, 
      file, "[BackupSetFileSystem.BackupFileIndex.rebuild] if "
                + file + "exists");
      }
          
      String str = "[BackupFileIndex.rebuild] Removed corrupted backup file '" + file
          + "'" + " Exception=" + ex.getMessage();

      BackupFileSystem.getLogger().logMessage(str);
    }
    finally
    {
      if ((rowCount & 1023) == 0)
      {
        fileSystem.setLastAccessTime(System.currentTimeMillis());
        setModified(true);
        try {
                    currentIndex.flush();
                    retentionIndex.flush();
                    mapIndex.flush();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
      }

      // log one progress message every 16384 rows
      if ((rowCount & 16383) == 0)
      {
        String str = ("[BFS.rebuild](@" + Integer.toHexString(fileSystem.hashCode()) + ")"
          + " There are more than " + rowCount + " rows in '" + indexFile.getAbsolutePath() + "'" + " for client directory '" + getClientDirectory() + "'");
        
        BackupFileSystem.getLogger().logMessage(str);
      }
    }
  }

  public final synchronized void rebuild() throws IndexWriteException, BackupException
  {
    if (!isModifiedRecently())
    {
      clearFiles(); // remove the index first
      rowCount = 0;

      File root = indexFile.getParentFile();

      if (BackupFileSystem.fileAccessor != null)
      {
        Iterator files = BackupFileSystem.fileAccessor.list(root.getPath()).iterator();
        while (files.hasNext()) {
          Identifiable iid = (Identifiable)files.next();
          String name = iid.getDisplayId();
          if (name.matches("\\d{4}(-\\d{2}){5}") || name.equals("Current"))
          {
            rebuildDirectory(iid.getAlias());
          }
        } 
      }
      else
      {
        File[] files = root.listFiles();
        for (int i = 0; i < files.length; i++)
        {
          String name = files[i].getName();
          if (name.matches("\\d{4}(-\\d{2}){5}") || name.equals("Current"))
            rebuildDirectory(files[i].getAbsolutePath());
        }
      }

      if (isIndexEmpty())
      {
        return;
      }

      setModified(true);
      saveIfDirty(); // save any changes
    }
    else
    {
      final String s;
      int pos;

      s = "index.bdb";
      pos = s.lastIndexOf('.');

      if (currentIndex == null) // the index has not opened yet.
        currentIndex = openIndex(s.substring(0, pos), true);

      if (retentionIndex == null)
        retentionIndex = openIndex("r-" + s.substring(0, pos), true);
      
      if(mapIndex == null)
      {
        final String n = "map.bdb";
        final int r = n.lastIndexOf('.');

        mapIndex = openMapIndex(n.substring(0, r), true);
      }
    }
  }


  protected final void addClientPath(String path, boolean flush)
  {        
    if(path == null || path.length() <= 0)
      return;

    if (lastClientPath.equals(path))
      return;
      
    String pathkey = BackupFileSystem.toHexCrc(path);
    nq k = new nq(pathkey);

    cq e = (cq) mapIndex.get(k);

    if (e != null)
    {
      // skip paths that are already stored
      if (e.containsPath(path))  return; // did not add
    }
    
    if (e == null)
    {
      e = new cq();
      e.addPath(path);
      mapIndex.put(k, e);
    }
    else
    {
      e.addPath(path);
      mapIndex.replace(e, e);
    }

    // cache the last added key
    if (flush)
    {
      lastClientPath = path;
      lastClientPathKey = pathkey;      
    }
  }
  
  
  private final BlockDatabase openMapIndex(String indexName, boolean create)
  {
    return new BlockDatabase(BackupFileSystem.fileAccessor, indexFile
        .getParentFile(), indexName, nq.class, cq.class, create, true, "rw", 128, 64, (short)32, 18, (byte)8, 4, 1);
  }
  
  private final BlockDatabase openIndex(String indexName, boolean create)
  {
    int pageSize = 18;
    int branchFactor = 32;
    int keySize = 64;
    int valSize = 8;
    int cacheSize = 64;
    int cacheType = 4;
    int setType = 1;
    
    // the retention index uses the same settings as the current index
    if (indexName.startsWith("r-")) {
    } else {
    }
    
    return new BlockDatabase(BackupFileSystem.fileAccessor, indexFile
        .getParentFile(), indexName, pa.class, r.class, create, true, "rw", 128, cacheSize, (short)branchFactor, pageSize, (byte)valSize, cacheType, setType);
  }
}
