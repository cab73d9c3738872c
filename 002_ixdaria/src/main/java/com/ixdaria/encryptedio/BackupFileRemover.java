package com.ixdaria.encryptedio;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Thread that removes either a whole backup set or the selected entries, and collects the affected
 * files and dirs.
 */
public class BackupFileRemover extends Thread
{
	  // Log prefix
	  private final String logPrefix = "[Thread][Job][BackupFileRemover]";	
	
  private String name;
  
  private DeleteParams target;
  
  private ArrayList files;

  private ArrayList dirs;
  
  public BackupFileRemover(DeleteParams target, String name)
  {
  	// A null or empty name falls back to the target's own name.
  	if(name != null && !"".equals(name))
  	{	
  		this.name = name;
  	}
  	else
  	{	
  		this.name = target.getName();
  	}	
  	
    this.target = target;
    files = new ArrayList();
    dirs = new ArrayList();
  }

  public ArrayList getFiles()
  {
    return files;
  }
  
  public ArrayList getDirs()
  {
  	return dirs;
  }
  
  public boolean isReady()
  {
    return target.isReady();
  }
  
  public void setBusy(boolean ready)
  {
    target.setReady(ready);
  }  

  public void run()
  {
  	execute();
  }

  private void execute()
  {
    try
    {
      doRemove();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      
      // The target is marked ready even on failure, so whoever waits on isReady() is released.
      target.setReady(true);
    }
    catch(Throwable e)
    {
      e.printStackTrace();
      
      target.setReady(true);
    }
  }

  private void doRemove()
    throws IOException
  {
    // Null or empty entries mean the whole backup set is removed.
    if (target.getEntries() == null || target.getEntries().size() == 0)
    {
      removeBackupSet();
    }
    else
    {   	
    	BackupFileList2 backupSet3 = new BackupFileList2();
    	
    	// A null or empty sub-set removes from the main set. Otherwise only the sub-set is
    	// removed.
    	if (target.getSubSet() == null || "".equals(target.getSubSet()))
        target.remove(backupSet3, files, dirs);
      else
        target.removeSubSet(backupSet3, files, dirs);
    }
  }

  private void removeBackupSet()
    throws IOException
  {
    target.clear();
    // Whole-set removal is recorded as a single "BSET" entry.
    files.add(new BackupSetEntry(0L, name, "", "", "BSET"));
    target.setReady(true);
  }
  
}
