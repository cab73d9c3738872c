/*
 * Prepares a stop request for a backup set. The constructor hands the event, set, job, limiter,
 * destination and context to RequestGenerator with the type code "F". It also records the paths
 * and both IDs, and creates the block and files folders under the given block directory.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.RequestGenerator;

import java.io.File;
import java.util.Comparator;

public class BackupSetStop extends RequestGenerator
{  
  
  private String ownerName;
    
	protected File blockDir;
	protected File filesDir;	
	
  protected long lastStopTime = 0;
  
  private File blockFolder;
  
  private String sourcePath;
  
  private String destPath;
  
  private String backupSetId2;

  private String jobId2;
  
  private int count = 0;
  
  public String successMessage = "BS_STOP_SUCCESS";  

  // Sorts directories first, then numbered .dat files
  private static final Comparator datComparator = new DatFileComparator();
  
  public BackupSetStop(String backupSetId2, String jobId2,
  	BackupSet backupSet, String jobId, BackupLimiter limiter, BackupDestination target, String sourcePath,
    String destPath, File srcBlockDir, BackupSetEvent bse, BackupContext context)
  {
    super(bse, backupSet, jobId, limiter, target, context, "F");    
    
    this.jobId = jobId;
    
    this.sourcePath = sourcePath;
    
    this.destPath = destPath;
            
    this.blockFolder = new File(srcBlockDir, "block");
            
    // The owner name is copied when the object is built, so this field keeps that value even if
    // the set later reports a different owner.
    ownerName = backupSet.getOwnerName();
    
    this.backupSetId2 = backupSetId2;
    
    this.jobId2 = jobId2;
    
    this.blockDir = new File(srcBlockDir, "block");
    
    this.filesDir = new File(srcBlockDir, "files");
    
  	// Both folders are ensured here, so they exist once the constructor returns.
  	FileOps.ensureDir(blockDir);
  	FileOps.ensureDir(filesDir);
  } 
  
  public void run()
  {
  }
   
}
