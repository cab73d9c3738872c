/*
 * Collects, on its own thread, the files and directories to remove for a FileDeletionScanner
 * target. It fills two lists that callers read through the getters, while the target's completed
 * flag signals readiness. With no include list, the whole set is represented by one marker entry.
 * Otherwise the target scans either its own files or the source files into the lists.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.vmhost.BackupFileInfo;
import com.ixdaria.vmhost.FileDeletionScanner;
import com.ixdaria.vmhost.FileLists;

import java.io.IOException;
import java.util.ArrayList;

public class BackupFileRemover extends Thread
{
	  // Log prefix
	  private final String logPrefix = "[Thread][Job][BackupFileRemover]";	
	
  private String name;
  
  private FileDeletionScanner target;
  
  private ArrayList files;

  private ArrayList dirs;
  
  public BackupFileRemover(FileDeletionScanner target, String name)
  {
  	// A null or empty name falls back to the target's path, which then becomes the marker entry's
  	// name.
  	if(name != null && !"".equals(name))
  	{	
  		this.name = name;
  	}
  	else
  	{	
  		this.name = target.getTargetPath();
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
    return target.isCompleted();
  }
  
  public void setBusy(boolean ready)
  {
    target.setCompleted(ready);
  }  

  public void run()
  {
  	execute();
  }

  /**
   * Any failure still marks the target completed, so isReady turns true and the lists keep
   * whatever was added before the error.
   */
  private void execute()
  {
    try
    {
      doRemove();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      
      target.setCompleted(true);
    }
    catch(Throwable e)
    {
      e.printStackTrace();
      
      target.setCompleted(true);
    }
  }

  private void doRemove()
    throws IOException
  {
    if (target.getIncludeList() == null || target.getIncludeList().size() == 0)
    {
      removeBackupSet();
    }
    else
    {   	
    	FileLists fileLists = new FileLists();
    	
    	if (target.getSourcePath() == null || "".equals(target.getSourcePath()))
        target.scanTargetFiles(fileLists, files, dirs);
      else
        target.scanSourceFiles(fileLists, files, dirs);
    }
  }

  private void removeBackupSet()
    throws IOException
  {
    target.closeIndex();
    files.add(new BackupFileInfo(0L, name, "", "", "BSET"));
    target.setCompleted(true);
  }
  
}
