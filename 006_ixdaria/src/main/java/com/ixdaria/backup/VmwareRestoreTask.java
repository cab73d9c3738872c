/*
 * Restores VMware virtual machines from a backup set. The file-set tree is read item by item, and
 * each VM's files are restored to a local staging folder. The files are then copied to the
 * hypervisor over a shell connection, and the VM is registered, or unregistered and registered
 * again, through VmGate. pollNextItem feeds restoreVm items in tree order and drops any relative
 * path it has already returned. Dialog answers for replacing VMs are kept on restoreJob, so "to
 * all" choices carry over to later VMs. The staging folder and both connections are released in a
 * finally block once the main try is entered.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.vmware.VMwareBackupManager;
import com.ixdaria.afc.vmware.VMwareLoadNativeLibraryException;
import com.ixdaria.afc.vmware.VmGate;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VmwareRestoreTask extends RestoreFileSet
{
     /**
      * Restored data written through openOutputStream goes into this pipe buffer.
      */
     private PipeBuffer buffer = new PipeBuffer();
     
     /**
      * Relative paths already handed out by pollNextItem; a path seen again is skipped, so each
      * item is returned at most once.
      */
     private Set processedFiles = new HashSet(); 
     
     public VmwareRestoreTask(RestoreTask parent, BackupInfo file, 
          File targetFile, String saveSetPath)
     {
          super(parent, file, targetFile, saveSetPath);
     }
     
     /**
      * Returns the same pipe buffer on every call, so all streams handed out write into one
      * buffer.
      */
     public OutputStream openOutputStream()
     {
          return buffer;
     }
     
     public void restoreVm(FileSetTreeDownloader tree,  BackupSetConfig set) 
          throws VMwareLoadNativeLibraryException,BackupSetException2,HypervisorException
     {
          tree.setSeparator('/');
     
          // The crypto password is added to restoreJob.pendingSet before the platform check, so it
          // is recorded even when the restore stops there.
          Crypto crypto = restoreJob.source.getCrypto();
          if (crypto != null)
          {
               String password = crypto.getPassword();
               restoreJob.pendingSet.add(password);
          }
          
          if(Platform.isWindows == false)
          {
               String message = restoreJob.res.getMessage("VMWARE_SUPPORTED_ON_WINDOWS_ONLY");
               restoreJob.listener.showError(message);
               return;
          }
          // restoreDir is set here and deleted as a whole in the finally block, so anything placed
          // in it is removed when the restore ends.
          restoreJob.restoreDir = set.getRestoreDir();
          
          
          // The first item is the hypervisor node; it is only checked for presence and is then
          // replaced by the first VM node below. A null result, whether from an empty tree or from
          // a failure inside pollNextItem, ends the restore with an error before any connection is
          // made.
          BackupInfo restoredInfo = (BackupInfo)pollNextItem(tree);
          
          
          if (restoredInfo == null)
          {
               restoreJob.listener.showError(restoreJob.res.getMessage(
                    restoreJob.errorKey, set.getSetName(), "Hypervisor node is missing from server"));
               restoreJob.listener.showProgress(restoreJob.res.getMessage(
                    restoreJob.errorKey, set.getSetName(), "Hypervisor node is missing from server"), "", -1);
               
               return;
          }
          // The four values come back in the order server address, password copy, database host,
          // database user, and are passed to the session lookup by position.
          String[] vmDetails = getVmDetails(set);
          String backupSetPassword = vmDetails[0];
          String backupSetClient = vmDetails[1];
          String backupSetUrl = vmDetails[2];
          String updateHost = vmDetails[3];
          RemoteStorage shellConnection = null;
          VSphereConnection connection0 = null;
          try
          {
               try
               {
                    // The stored details are tried first; a HypervisorException switches to asking
                    // the user for credentials.
                    connection0 = ConnectionCache.getSession(restoreJob.sessionMgr.getClient(), 
                         backupSetPassword, backupSetClient, backupSetUrl,updateHost, VMwareBackupManager.getInstance());
               }
               catch (HypervisorException e)
               {
                    // ask for other credentials until the login works or the user gives up
                    while (true)
                    {
                         // Each failed login asks again. An empty answer, meaning no dialog or a
                         // cancelled one, stops the restore as a user interruption. On retry, the
                         // user name and password take the places of the last two stored values.
                         String[] credentials = promptCredentials();
                         if (credentials.length == 0)
                         {
                              restoreJob.listener.showMessage(restoreJob.res.getMessage("RESTORE_STOP_BY_USER"));
                              restoreJob.listener.showProgress(restoreJob.res.getMessage("RESTORE_STOP_BY_USER"), "", -1);
                              throw new BackupSetException2(restoreJob.res.getMessage("USER_INTERRUPTED"));
                         }
                         String userName = credentials[0];
                         String password = credentials[1];
                         try
                         {
                              connection0 = ConnectionCache.getSession(restoreJob.sessionMgr.getClient(),
                                   backupSetPassword, backupSetClient, userName, password, VMwareBackupManager.getInstance());
                              break;
                         }
                         catch (HypervisorException retryError)
                         {
                         }
                    }
               }
            
               // One shell connection is opened for the whole run and used to copy every VM's
               // files.
               shellConnection = connection0.openShellConnection();
                
               // backedFile holds the next VM node to process. The inner tree loop sets it to the
               // first item outside the current VM, and the outer loop ends when it stays null.
               BackupInfo backedFile = (BackupInfo) pollNextItem(tree);
                
                VmGate _vmGate = null;
                
               while (backedFile != null)
               {             
                    // Cleared so the outer loop ends unless the inner loop below finds an item
                    // that belongs outside this VM.
                    restoredInfo = backedFile;

                    backedFile = null;
                                                 
                    // Every later item whose item path starts with this path is treated as a file
                    // of this VM.
                    String itemPath = restoredInfo.getItemPath();   
                    
                    // The VM node itself is restored into the staging folder under restoreDir
                    // before its metadata is read.
                    File restoreFile = RestoreFileSet.resolveRestorePath(restoredInfo.getRelativePath(), restoreJob.lastMessage, restoreJob.restoreDir);
                    RestoreFileSet fset = new RestoreFileSet(restoreJob, restoredInfo, restoreFile, restoreFile.getAbsolutePath());
                    fset.restore();   
                    
                    // The node's meta supplies the VM name, its uuid and the datastore entries
                    // checked next.
                    Map metaMap = VmMetaUtil.parseMeta(restoredInfo.getMeta());
                    
                    Hypervisor _hypervisor;
                    try 
                    {
                         _hypervisor = connection0;
                         // A datastore missing from the target host, or a hypervisor error while
                         // listing resources, ends the whole restore, not just this VM; the
                         // finally block still cleans up.
                         String missingResource = findMissingDatastore(metaMap, _hypervisor);
                         if (missingResource != null)
                         {                         
                              restoreJob.listener.showError(restoreJob.res.getMessage(                                   
                                   restoreJob.errorKey, set.getSetName(), "Missing " + missingResource + " from " + connection0.getName3()));
                              restoreJob.listener.showProgress(restoreJob.res.getMessage(                                   
                                   restoreJob.errorKey, set.getSetName(), "Missing " + missingResource + " from " + connection0.getName3()), "", -1);
                              
                              return;
                         }
                    } 
                    catch (HypervisorException e)
                    {                    
                         restoreJob.listener.showError(restoreJob.res.getMessage(                              
                              restoreJob.errorKey, set.getSetName(), "Hypervisor error: " + connection0.getName3() + " " + e.getMessage()));
                         restoreJob.listener.showProgress(restoreJob.res.getMessage(                              
                              restoreJob.errorKey, set.getSetName(), "Hypervisor error: " + connection0.getName3() + " " + e.getMessage()), "", -1);
                         return;
                    }
                    
                    String vmName = (String)metaMap.get("vmName");
                    String vmUuid = (String)metaMap.get("uuid");
                    
                    restoreJob.listener.showMessage(restoreJob.res.getMessage(restoreJob.vmStartKey, vmName, new Integer(-1)));
                    restoreJob.listener.showProgress(restoreJob.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", restoreJob.res.getMessage(restoreJob.vmMessageKey)), vmName, -1);

                    // tree iteration
                    List vmFiles = new ArrayList(512);
                    // Restores each file under this VM as it is polled and keeps the first item
                    // outside the VM path in backedFile as the next VM node. For VM path
                    // /host/vm1, /host/vm1/disk.vmdk is added here while /host/vm2 stops the loop.
                    while (true)
                    {
                         BackupInfo file = pollNextItem(tree);
                         if (file == null)
                         {
                              break;
                         }
                         if (file.getItemPath().startsWith(itemPath) == false)
                         {
                              backedFile = file;
                              break;
                         }
                         vmFiles.add(file);
                         File restorePath02 = RestoreFileSet.resolveRestorePath(
                              file.getRelativePath(), restoreJob.lastMessage, restoreJob.restoreDir);
                         RestoreFileSet fset0 = new RestoreFileSet(restoreJob, file, restorePath02, restorePath02.getAbsolutePath());
                         fset0.restore();
                    }
                    
                    // Taken after the loop; it is the number of files to copy and the denominator
                    // shown in progress.
                    int inventoryLength = vmFiles.size();
                    
                    // When hasFeature is false for the uuid, no dialog is shown and the VM goes
                    // straight to plain registration.
                    boolean hasV = connection0.hasFeature(vmUuid);
                    if (hasV)
                    {
                         // An existing VM must be shut down and replaced; otherwise the user is
                         // only asked whether to register.
                         if (connection0.hasVm(vmUuid))
                         {   
                              
                              // Choices 2 and 4 are kept on restoreJob and stop this dialog from
                              // appearing for later VMs; any other stored value, including an
                              // earlier 1 or 3, asks again.
                              if (2 != restoreJob.reregisterChoice && 4 != restoreJob.reregisterChoice)
                              {
                                   restoreJob.reregisterChoice = askReplaceAndPowerOff(vmName);
                              }
                              // Choices 3 and 4 skip this VM; a skip message is logged and the
                              // outer loop moves on to backedFile.
                              if (restoreJob.reregisterChoice == 3 || restoreJob.reregisterChoice == 4)
                              {
                                   askOverwrite(vmName);  
                                   continue;
                              }
                              else if (restoreJob.reregisterChoice == 1 || restoreJob.reregisterChoice == 2) // yes || yes to all
                              {
                                   // success starts negative, and the loop repeats while it stays
                                   // below zero. 20 means the guest was shut down or the VM is
                                   // gone, 10 means the user chose to skip it, and -3 means try
                                   // again.
                                   int flag1 = -3;
                                   int flag2 = 10;
                                   int flag3 = 20;
                                   int success = flag1; 
                                   while (success < 0) 
                                   {
                                        try
                                        {               
                                             //shutdown guest first
                                             if (connection0.hasVm(vmUuid))
                                             {                                                     
                                                  // A VM that has disappeared in the meantime counts
                                                  // as done, the same as a successful shutdown.
                                                  connection0.shutdownGuestOs(vmUuid);
                                                  success = flag3;
                                                  continue;
                                             }
                                             success = flag3;
                                        }                                         
                                        catch (HypervisorException e)
                                        {                                      
                                             // A shutdown failure asks the user. Answer 0, which
                                             // is also returned when no dialog exists, skips the
                                             // VM; 1 or any other answer retries. For example, a
                                             // failure followed by answer 0 sets success to 10,
                                             // the loop ends and the VM is skipped.
                                             int instruction = promptManualShutdown(vmName);
                                             if (0 == instruction) // exit this vm
                                             {
                                                  success = flag2;
                                                  continue;
                                             }  
                                             else if (1 == instruction) //retry for user
                                             {
                                                  success = flag1;
                                                  continue;
                                             }    
                                             else {
                                                  success = flag1;
                                             }
                                             
                                        }
                                   }
                                   
                                   // Only 10 or 20 can end the loop, so a result other than 20
                                   // here means the user chose to skip.
                                   if (success != flag3) 
                                   {
                                        if (success == flag2)
                                        {
                                             askOverwrite(vmName);                                     
                                             continue;
                                        }                                                           
                                   }   
                                   
                              } //end yes / yes to all condition
                              else if (0 == restoreJob.reregisterChoice)  //user aborted
                              {
                                   // Choice 0 stops the entire restore with a user interruption.
                                   throw new BackupSetException2(restoreJob.res.getMessage("USER_INTERRUPTED"));
                              }
                              
                         } //end hasMem
                         else
                         {
                              // Same sticky rule as above, but kept in registerChoice, so answers
                              // for new VMs and for existing VMs are remembered separately.
                              if (4 != restoreJob.registerChoice && 2 != restoreJob.registerChoice) //condition02
                              {
                                   restoreJob.registerChoice = askReplace(vmName); // yes, yes all, no, no all
                              }
                              if (3 == restoreJob.registerChoice || 4 == restoreJob.registerChoice) //no, no all
                              {
                                   askOverwrite(vmName);
                                   continue;
                              }
                              else if (0 == restoreJob.registerChoice) //user aborted
                              {
                                   throw new BackupSetException2(restoreJob.res.getMessage("USER_INTERRUPTED"));
                              }                                                                                            
                            }
                    }//end hasV
                    
                    // ############ copy file starts
                    String itemFolderPhysical = null; 
                    File vmxFile = null;
                    try 
                    {
                         // Copies each restored VM file to the folder named by its
                         // itemFolderPhysical meta entry. The shown count starts at zero, so the
                         // first of three files appears as (0/3).
                         for (int i  = 0; i < inventoryLength; i++)
                         {                        
                              BackupInfo vmFile = (BackupInfo) vmFiles.get(i);
                              Map map = VmMetaUtil.parseMeta(vmFile.getMeta());
                              itemFolderPhysical = (String) map.get("itemFolderPhysical");
                              
                              if (!shellConnection.exists(itemFolderPhysical))
                              {
                                   shellConnection.deleteFile(itemFolderPhysical);
                              }
                              
                              vmxFile = RestoreFileSet.resolveRestorePath(
                                   vmFile.getRelativePath(), restoreJob.lastMessage, restoreJob.restoreDir);
                              
                              restoreJob.listener.showMessage(restoreJob.res.getMessage("VMWARE_COPY_ONE_FILE_TO_HYPERVISOR", vmxFile.getName()));
                              restoreJob.listener.showProgress(restoreJob.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", restoreJob.res.getMessage("VMWARE_COPY_FILES_TO_HYPERVISOR"))
                                        + " ("+ i + "/" + inventoryLength + ")", vmxFile.getName(), 0);                                   
                              
                              // Lets the running copy poll restoreJob.paused and stop early.
                              CancelCheck cancelChecker = new VmwareRestoreCancelCheck(this);
                              try {
                                   shellConnection.getFile(vmxFile.getAbsolutePath(), itemFolderPhysical, cancelChecker);
                              }
                              catch (IOException ex) {
                                   // An IOException raised while the job is paused is treated as
                                   // the cancellation; otherwise it propagates to the Throwable
                                   // handler below.
                                   if(restoreJob.paused) {
                                      ;
                                   }
                                   else
                                   	throw ex;
                              }
                              
                              // Checked after every file, so a pause becomes a user interruption
                              // even if the copy returned normally.
                              if(restoreJob.paused)
                              {
                            	  throw new BackupSetException2(restoreJob.res.getMessage("USER_INTERRUPTED"));
                              }                                                                              
                              
                         }
                    } 
                    catch (BackupSetException2 e1) {
                         // User interruptions are rethrown so they end the restore, instead of
                         // being reported and skipped like other failures.
                         throw e1;
                    }
                    catch (Throwable e)
                    {
                         
                         // Any other failure is reported with its stack trace and only this VM is
                         // skipped, without attempting login or registration.
                         StringWriter writer = new StringWriter();
                         PrintWriter printer = new PrintWriter(writer);
                         e.printStackTrace(printer);
                         
                         restoreJob.listener.showError(
                              restoreJob.res.getMessage(restoreJob.res.getMessage("VMWARE_CANNOT_COPY_FILE_TO_HYPERVISOR", itemFolderPhysical + (vmxFile == null ? "" : vmxFile.getName()))) + 
                              "\n" + e.getClass().getName() + " " + e.getMessage() + "\n" +
                              writer.toString());
                         restoreJob.listener.showProgress(
                              restoreJob.res.getMessage("VMWARE_CANNOT_COPY_FILE_TO_HYPERVISOR", itemFolderPhysical + (vmxFile == null ? "" : vmxFile.getName())) + "\n"  +
                              e.getClass().getName() + " " + e.getMessage() + "\n" +
                              writer.toString(), "", -1);
                         continue;                              
                    }
                    
                    
                    // ############ copy file ends
                    // ############ restore function starts                    
                    _vmGate = new VmGate();
                    // handle receives the session from loginHypervisor and is passed to every
                    // later VmGate call; handle[1] is shown beside return codes in error messages.
                    // A non-zero return code means failure. The login uses the url, userName and
                    // password held by connection0.
                    long[] handle = new long[2];
                    
                    int retCode = _vmGate.loginHypervisor(connection0.url, connection0.userName, connection0.password, handle);
                    if (0 != retCode)
                    {
                         restoreJob.listener.showError(restoreJob.res.getMessage(restoreJob.errorKey, vmName, "Cannot login host (" + retCode + ")", new Long(handle[1])));
                         restoreJob.listener.showProgress(restoreJob.res.getMessage(restoreJob.errorKey, vmName, "Cannot login host (" + retCode + ")", new Long(handle[1])), "", -1);
                         continue;
                    }
                    
                    // The VM node's config path is what gets registered with the host.
                    String configPath = restoredInfo.getConfigPath();
                    // An existing VM is unregistered and then registered again from the copied
                    // files; each failing step logs out before skipping to the next VM.
                    if (hasV)
                    {
                         // re-register vm
                         restoreJob.listener.showMessage(restoreJob.res.getMessage("VMWARE_REREGIST_VM_AGAINST_HYPERVISOR", vmName));
                         restoreJob.listener.showProgress(restoreJob.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", 
                    		 restoreJob.res.getMessage("VMWARE_REREGIST_VM_AGAINST_HYPERVISOR", vmName)), "", 0);
                         
                         retCode = _vmGate.unregisterVm(configPath, handle);
                         if (0 != retCode)
                         {
                              restoreJob.listener.showError(restoreJob.res.getMessage(restoreJob.errorKey, vmName, "(reregist: " + retCode + "/" + handle[1] + ")"));
                              restoreJob.listener.showProgress(restoreJob.res.getMessage("VMWARE_REREGIST_VM_AGAINST_HYPERVISOR_FAILED"), "", -1);
                              _vmGate.logoutHypervisor(handle);
                              continue;
                         }
                         
                         retCode = _vmGate.registerVm(configPath, handle);
                         if (0 != retCode) 
                         {
                              restoreJob.listener.showError(restoreJob.res.getMessage(restoreJob.errorKey, vmName, "(reregist: " + retCode + "/" + handle[1] + ")"));
                              restoreJob.listener.showProgress(restoreJob.res.getMessage("VMWARE_REREGIST_VM_AGAINST_HYPERVISOR_FAILED"), "", -1);
                              _vmGate.logoutHypervisor(handle);
                              continue;
                         }                                   
                    }
                    else
                    {                         
                         // register vm                         
                         restoreJob.listener.showMessage(restoreJob.res.getMessage("VMWARE_REGISTER_VM_AGAINST_HYPERVISOR", vmName));
                         restoreJob.listener.showProgress(restoreJob.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", 
                    		 restoreJob.res.getMessage("VMWARE_REGISTER_VM_AGAINST_HYPERVISOR", vmName)), "", 0);
                         retCode = _vmGate.registerVm(configPath, handle);
                         if (0 != retCode) 
                         {
                              restoreJob.listener.showError(restoreJob.res.getMessage(restoreJob.errorKey, vmName, "(register: " + retCode + "/" + handle[1] + ")"));
                              restoreJob.listener.showProgress(restoreJob.res.getMessage("VMWARE_REGISTER_VM_AGAINST_HYPERVISOR_FAILED"), "", -1);
                              _vmGate.logoutHypervisor(handle);
                              continue;
                         }
                    }                                             
                    // Logout and deletion of this VM's staged files happen only after a successful
                    // registration; skipped VMs leave their files for the final deletion of
                    // restoreDir.
                    _vmGate.logoutHypervisor(handle);
                    // ############ restore function ends
                    FileOps.deleteAll(restoreFile);
               }
                               
               try
               {
                    // Disconnects normally once all VMs are done; nulling the reference keeps the
                    // finally block from disconnecting a second time. Disconnect errors are
                    // ignored.
                    shellConnection.disconnect();
                    shellConnection = null;
               } 
               catch (IOException e) 
               {
               }
        
          } 
          catch (Exception e1) 
          {
               throw e1;
          } 
          finally
          {
               // Runs on every exit from the main try, including the early returns inside it. The
               // session is closed, the shell is disconnected if still open, and the whole staging
               // folder restoreDir is deleted.
               if (connection0 != null)
               {
                    connection0.close();
               }
                try
                {
                    if (shellConnection != null)
                    {
                         shellConnection.disconnect();
                    }
                } 
                catch (IOException e) 
                {
                }
          FileOps.deleteAll(restoreJob.restoreDir);
          }
     }
     
     /**
      * Waits for the tree downloader and returns the next item not already returned. It returns
      * null when the downloader is finished, still reports pending files, and restoreJob.logger
      * has no pending count; otherwise, while files are pending, it sleeps 500 ms and checks
      * again. Any exception is printed and turned into null, which callers treat as the end of the
      * tree.
      */
     private BackupInfo pollNextItem(FileSetTreeDownloader source)
     {
          try 
          {
               while (true)
               {
                    if (source.isFinished() == true && 
                         source.hasPendingFiles() == true && 
                         restoreJob.logger.getPendingCount() <= 0)
                    {                         
                              return null;
                    }
                    
                    if (source.hasPendingFiles())
                    {
                          new Sleeper().sleep(500L);
                          continue;
                    }
                    BackupInfo file = source.nextFileSet();
                    // A relative path that was already returned is skipped, and the loop polls
                    // again.
                    if (processedFiles.contains(file.getRelativePath()) == false)
                    {
                          processedFiles.add(file.getRelativePath());
                          return file;
                    }
               }
          }
          catch (Exception e) 
          {
               e.printStackTrace();
          }
          return null;
     }
     
     /**
      * Asks whether to shut down and replace an existing VM. restoreVm stores the answer in
      * reregisterChoice, where 0 aborts, 1 and 2 replace, and 3 and 4 skip.
      */
     private int askReplaceAndPowerOff(String vmName)
     {       
          return restoreJob.showConfirmDialog(
                    2,
                    restoreJob.res.getMessage("VMWARE_CONFIRM_REPLACE_VM_TITLE"), 
                    "",
                    "",
                    restoreJob.res.getMessage("VMWARE_CONFIRM_POWEROFF_AND_REPLACE_VM", vmName));
     }    
     
     /**
      * Same dialog with the plain replace wording, used when the host does not hold the VM; the
      * result goes into registerChoice.
      */
     private int askReplace(String vmName)
     {  
          return restoreJob.showConfirmDialog(
                    2,
                    restoreJob.res.getMessage("VMWARE_CONFIRM_REPLACE_VM_TITLE"), 
                    "",
                    "",
                    restoreJob.res.getMessage("VMWARE_CONFIRM_REPLACE_VM", vmName));
     }
     
     /**
      * Returns the user name and password from the login dialog, or an empty array when no dialog
      * is set or the dialog returns 0; restoreVm treats the empty array as a stop request.
      */
     private String[] promptCredentials()
     {
          if (restoreJob.VMWARE_LOGIN_DIALOG == null) 
          {
               return new String[0];
          }
          int result = restoreJob.VMWARE_LOGIN_DIALOG.show(
                    restoreJob.res.getMessage("VMWARE_LOGIN_FAILED_TITLE"),
                    restoreJob.res.getMessage("VMWARE_LOGIN_INFO_REQUEST"),
                    restoreJob.res.getMessage("VMWARE_LOGIN_ABORT_OPTIONS"), 
                    restoreJob.res.getMessage("VMWARE_USERNAME"),
                    restoreJob.res.getMessage("VMWARE_PASSWORD"));
          
          if (result == 0)
          {
               return new String[0];
          }
          
          return new String[] 
          {
               restoreJob.VMWARE_LOGIN_DIALOG.getUserName(), 
               restoreJob.VMWARE_LOGIN_DIALOG.getPassword()
          };
     }
     
     /**
      * Returns the user's answer after a failed automatic shutdown. With no dialog set it returns
      * 0, which restoreVm reads as skip this VM.
      */
     private int promptManualShutdown(String vmName) 
     {
          if (restoreJob.VMWARE_MANUAL_SHUTDOWN_DIALOG == null) 
          {
               return 0;
          }
          return restoreJob.VMWARE_MANUAL_SHUTDOWN_DIALOG.showRequest(
                    restoreJob.res.getMessage("VMWARE_VM_AUTO_SHUTDOWN_GUEST_FAILED", vmName), 
                    restoreJob.res.getMessage("VMWARE_VM_MANUAL_SHUTDOWN_INSTRUCTION", vmName));
     }
     
     /**
      * Checks every meta key beginning with datastore against the host's resource paths. It
      * returns a description of the first value with no exact match, or null when all are present.
      * For meta datastore1=/vmfs/volumes/ds1 and resources listing only /vmfs/volumes/ds2, the
      * result is Datastore at path /vmfs/volumes/ds1.
      */
     private String findMissingDatastore(Map map, Hypervisor hypervisor) throws HypervisorException
     {
          VmResource[] resources = hypervisor.getResources();
          Set keySet = map.keySet();
          for (Iterator iter = keySet.iterator(); iter.hasNext();) 
          {
               String metaKey = (String) iter.next();
               if (metaKey.startsWith("datastore"))
               {
                    boolean found = false;
                    String path = (String) map.get(metaKey);
                    for (int j = 0; j < resources.length; j++) 
                    {
                         if (path.equals(resources[j].getPath()))
                         {
                              found = true;
                              break;
                         }
                    }
                    if (found == false)
                    {
                         return "Datastore at path " + path;
                    }
               }
          }
          return null;
     }
     
     /**
      * Write message to log and progress panel.
      */
     protected void askOverwrite(String vmName) 
     {
          // Called on every skip path. The log gets the skip key formatted through BS_GENERAL_MSG,
          // while the progress panel receives the raw key with the VM name.
          restoreJob.listener.logMessage(restoreJob.res.getMessage("BS_GENERAL_MSG", restoreJob.skipMessageKey, vmName));
          restoreJob.listener.showProgress(restoreJob.skipMessageKey, vmName, -1);
     }
     
     /**
      * Looks up the backup set by id through the session manager; the array order is fixed because
      * restoreVm reads it by index.
      */
     protected String[] getVmDetails(BackupSetConfig set) 
     {
          BackupSet backupSet = restoreJob.host.getSessionManager().getBackupSet(set.getBackupSetId());
          String[] ret = 
          {
               backupSet.getServerAddress(),
               backupSet.getPasswordCopy(), 
               backupSet.getDatabaseHost(),
               backupSet.getDatabaseUser()
          };
          return ret;
     }

}
