/*
 * Backs up one VMware virtual machine by walking its files on a datastore and handing each one to
 * handler objects that the caller supplies. copyVmFiles does the core work: it finds the VM's
 * configuration directory and passes the .vmx, .vmxf, .nvram, .vmsd and .vmsn files to handlers.
 * It can also replace the snapshot named __snapshot_for_backup__, and it reads each
 * non-independent disk's descriptor to follow its parent chain. backupVm and backupVmWithEvents
 * pick the handlers and flags for two modes. The second mode also passes independentDisks to
 * deleteFiles, flags duplicate file names and starts a RemoteCopyTask thread. The session field is
 * shared by copyVmFiles and the descriptor download helpers, so readVmdkHeader works only while
 * copyVmFiles holds a session.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.vmware.VMwareBackupManager;
import com.ixdaria.afc.vmware.VmGate;
import com.ixdaria.obc.core.ObcRes;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import com.ixdaria.backup.CancelCheck;

public class VMwareVmBackupTask
extends ExplorerItem
{
  /**
   * Hypervisor settings and handles: they supply the VmGate credentials, the datastores, the
   * sessions and the VirtualMachine lookup.
   */
  VmwareHypervisor sourceConfig; 
  /**
   * The bare VM id from the constructor, passed to getVirtualMachine after a refresh.
   */
  String vmName;
  /**
   * copyVmFiles replaces this session several times and sets it to null after each connect call,
   * so the finally block calls connect only on one still set. backupVmWithEvents hands its last
   * value to RemoteCopyTask.
   */
  RemoteAccess session = null;
  /**
   * Formats the current time into the description of each snapshot that copyVmFiles takes.
   */
  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  
  /**
   * Paths passed to session.deleteFiles and to RemoteCopyTask in backupVmWithEvents, which clears
   * this list at its start; it is also the input of markDuplicateNames. The 50 is an initial
   * capacity, not a limit.
   */
  List<String> independentDisks = new ArrayList<>(50);
  /**
   * Maps each path in independentDisks to whether another entry shares its file name;
   * markDuplicateNames rebuilds it and isDuplicateName reads it.
   */
  Map<String, Boolean> duplicateFlags = new LinkedHashMap<>(50);
  /**
   * Set by backupVmWithEvents to the task it runs on a background thread; null before that.
   */
  RemoteCopyTask copyRunner;
  /**
   * Options object handed on to RemoteCopyTask; null unless setListener was called first.
   */
  HypervisorOptions listener;
  
  /**
   * The fifth super argument joins the hypervisor name and the id with a backslash, while vmName
   * keeps the bare id.
   */
  public VMwareVmBackupTask(VmwareHypervisor sourceConfig, String bsetName, String dpid, String id, String name, boolean isSelected)
  {
    super(bsetName, dpid, id, name, sourceConfig.getName() + "\\" + id, isSelected);
    this.sourceConfig = sourceConfig;
    this.vmName = id;
  }

  public void setListener(HypervisorOptions listener)
  {
    this.listener = listener;
  }

  /**
   * Visits the VM's files in a fixed order and reports each one to a handler. After most steps it
   * checks cancelCallback and returns quietly when cancellation is set. The order is: remove old
   * backup snapshots, locate vmPath's datastore and directory, handle .vmx then .vmxf, take a new
   * snapshot, and handle .nvram, .vmsd and .vmsn. Only when processVmdk is true does it then walk
   * every disk's descriptor chain. Every failure is rethrown with its class name and stack trace
   * in the message.
   */
  public void copyVmFiles(
      RemoteCopyHandler whenVmxCopied, 
      RemoteCopyCallback whenVmxfCopied, 
      boolean takeSnapshot, 
      PathHandler whenFinished, 
      boolean processVmdk, 
      boolean forNewVm, 
      PairHandler newVmListener, 
      String rootPath, 
      List<String> downloadedFiles, 
      ResultHandler resultHandler, 
      MessageHandler messageHandler, 
      CancelCheck cancelCallback)
  throws AbortException, IOException
  {
    // gate is non-null only between a new VmGate and its logout, so the finally block logs out
    // whenever a step in between threw or returned, including a failed login.
    VmGate gate = null;
    int handle = -1;
    // Out-parameter array filled by VmGate calls; the abort messages report its index 1.
    long[] errorCode = new long[2];
    
    try { 
      // Before anything else, removeSnapshot is repeated until it returns a negative value, so
      // every earlier snapshot named __snapshot_for_backup__ is gone before a new one is taken.
      if (takeSnapshot)
      {     
        gate = new VmGate();        
        if (gate.loginHypervisor(this.sourceConfig.apiUrl, this.sourceConfig.user, this.sourceConfig.password, errorCode) != 0) 
        {
          throw new AbortException("Cannot take snapshot of VM (code 7017). internal error code:" + errorCode[1]);
        }
  
        while (0 <= gate.removeSnapshot(this.vmPath, "__snapshot_for_backup__", errorCode));
        gate.logoutHypervisor(errorCode);
        gate = null;
      }
      
      if (cancelCallback.isCancelled()) { return; }
     
      Datastore2[] stores = null;
      try{
        stores = this.sourceConfig.getDatastores();
      } catch(HypervisorException e) {
        throw new AbortException("Failed to take snapshot of VM during examining datastores (code 7024). Detail reason: " + e.getMessage());
      }            
      String dir = null;
      String localPath = null;
      boolean found = false;
      String srcPath = this.vmPath;
      
      // Takes the first datastore whose isOwnPath accepts vmPath. Its local form supplies the .vmx
      // file name and dir, the directory that is listed for the companion files. When no store
      // matches, the method aborts with 7027.
      for (int i = 0; i < stores.length; i++) {
        DatastoreVolume vol = (DatastoreVolume)stores[i];        
        if (vol.isOwnPath(srcPath))
        {
          found = true;
          localPath = toLocalPath(srcPath, vol);
          dir = PathUtil.getParentPath(localPath);          
          break;
        }
      }
      if (!found) {
        throw new AbortException("Failed to take snapshot of VM during examining datastore path (code 7027).");
      }
      
      try {
        // First session: used only for the .vmx and .vmxf handlers and for the directory listing.
        this.session = this.sourceConfig.createHypervisorSession();
      } catch (HypervisorException e) {
        throw new AbortException(e.getMessage());
      }      
     
      if (cancelCallback.isCancelled()) return;
    
      String vmFileName = new File(localPath).getName();
      whenVmxCopied.handleCopy(this.session, dir, vmFileName);
      if (cancelCallback.isCancelled()) return;
      
      // Listed once here, and the .nvram, .vmsd and .vmsn passes below reuse this list, so a file
      // that appears in dir after this call is not picked up.
      List allGuestFiles = this.session.listFiles(dir);
      
      List resultGuestFiles = new LinkedList();
      
      // collectFilesWithSuffix returns false when nothing matches, which skips the loop;
      // resultGuestFiles is reused and cleared before each later suffix.
      if (collectFilesWithSuffix(allGuestFiles, ".vmxf", resultGuestFiles)) {
        for (int i = 0; i < resultGuestFiles.size(); i++) {
          String guestPath = (String)resultGuestFiles.get(i);
          String vmxfFileName = new File(guestPath).getName();
          
          // Each .vmxf path is split back into its parent directory and file name for the copy
          // handler.
          whenVmxfCopied.handleCopy(this.session, PathUtil.getParentPath(guestPath), vmxfFileName);
                    
          if (cancelCallback.isCancelled()) return;
        }
      }
      
      // connect is called on the finished session and the field is cleared, so the finally block
      // does not call it again; an IOException from this call is ignored.
      try {
        this.session.connect();
        this.session = null;
      } 
      catch (IOException ignored) {}
      
      // The new snapshot is taken only after the configuration files were handled, and its
      // description carries the current time. If it fails, the method aborts with 7021 and the VM
      // path.
      if (takeSnapshot)
      {
        gate = new VmGate();        
        if (gate.loginHypervisor(this.sourceConfig.apiUrl, this.sourceConfig.user, this.sourceConfig.password, errorCode) != 0) 
        {
          throw new AbortException("Cannot take snapshot of VM (code 7017). internal error code:" + errorCode[1]);
        }
        
        if (cancelCallback.isCancelled()) return;
        
        if (0 != gate.takeSnapshot(this.vmPath, "__snapshot_for_backup__", "Snapshot taken for backup " + this.dateFormat.format(Calendar.getInstance().getTime()), errorCode))
        {
          throw new AbortException("Failed to take snapshot of VM (code 7021). internal error code:" + errorCode[1] + ": " + this.vmPath);
        }
        
        if (cancelCallback.isCancelled()) return;
        
        gate.logoutHypervisor(errorCode);
        gate = null;
      }     
      
      
      // Second session, for the .nvram, .vmsd and .vmsn passes: each file goes to whenFinished in
      // list order, one suffix after another.
      try {
        this.session = this.sourceConfig.createHypervisorSession();
      } catch (HypervisorException e) {
        throw new AbortException(e.getMessage());
      }      
      
      resultGuestFiles.clear();
      if (collectFilesWithSuffix(allGuestFiles, ".nvram", resultGuestFiles)) {
        for (int i = 0; i < resultGuestFiles.size(); i++) {
        	whenFinished.handlePath(this.session, (String)resultGuestFiles.get(i));
                    
        	if (cancelCallback.isCancelled()) return;
        }
      }
      
      resultGuestFiles.clear();
      if (collectFilesWithSuffix(allGuestFiles, ".vmsd", resultGuestFiles)) {
        for (int i = 0; i < resultGuestFiles.size(); i++) {
        	whenFinished.handlePath(this.session, (String)resultGuestFiles.get(i));
                    
        	if (cancelCallback.isCancelled()) return;
        }
      }
      
      resultGuestFiles.clear();
      if (collectFilesWithSuffix(allGuestFiles, ".vmsn", resultGuestFiles)) {
        for (int i = 0; i < resultGuestFiles.size(); i++) {
        	whenFinished.handlePath(this.session, (String)resultGuestFiles.get(i));
          
        	if (cancelCallback.isCancelled()) return;
        }
      }
      
      try {
        this.session.connect();
        this.session = null;
      } 
      catch (IOException ignored) {}
      
      // When processVmdk is false the work ends here, before any disk descriptor is read.
      if (!processVmdk) { return;
      }
      this.sourceConfig.refresh();
      
      VirtualMachine myVm = this.sourceConfig.getVirtualMachine(this.vmName);
      VirtualMachineConfigInfo config = null;
      
      // When forNewVm is false, the disks come from the VM's live configuration; otherwise they
      // come from the configuration of its current snapshot. On ESX or ESXi, if that config's name
      // is not __snapshot_for_backup__, the snapshot tree is searched breadth-first from the root
      // list for a snapshot with that name. A miss aborts with 7029.
      if (!forNewVm)
      {
        config = myVm.getConfig();
      }
      else
      {
        VirtualMachineSnapshot vmSnapshot = (VirtualMachineSnapshot)MorUtil.createExactManagedObject(this.sourceConfig.serviceInstance.getServerConnection(), myVm.getSnapshot().getCurrentSnapshot());
        config = vmSnapshot.getConfig();
      
        if ((this.sourceConfig.isEsxi() || this.sourceConfig.isEsx()) && (!config.name.equals("__snapshot_for_backup__")))
        {
          // treeQueue holds arrays of sibling snapshots, and each non-null child list is appended
          // to it, so the tree is visited level by level.
          List treeQueue = new ArrayList(100);
          treeQueue.add(myVm.getSnapshot().getRootSnapshotList());
          boolean gotSnapshot = false;
                    
          while (treeQueue.size() > 0) {
            VirtualMachineSnapshotTree[] subtree = (VirtualMachineSnapshotTree[])treeQueue.remove(0);
            for (int i = 0; i < subtree.length; i++) {
              VirtualMachineSnapshotTree item = subtree[i];
              if (item.getName().equals("__snapshot_for_backup__")) {
                gotSnapshot = true;
                VirtualMachineSnapshot vmss = (VirtualMachineSnapshot)MorUtil.createExactManagedObject(this.sourceConfig.serviceInstance.getServerConnection(), item.snapshot);
                config = vmss.getConfig();  
                break;                
              }             
              VirtualMachineSnapshotTree[] ctree = item.getChildSnapshotList();
              if (ctree != null) {
                treeQueue.add(ctree);
              }
            }
          } // end of While
          
          if (!gotSnapshot) {
            throw new AbortException("Failed to take snapshot of VM during examining datastore path (code 7029).");
          }
        }
      }
      
      try {
        // Third session: used by resultHandler.handlePath and by readVmdkHeader, which downloads
        // each descriptor through the session field.
        this.session = this.sourceConfig.createHypervisorSession();
      } catch (HypervisorException e) {
        throw new AbortException(e.getMessage());
      }      

      if (cancelCallback.isCancelled()) { return;
      }
      VirtualDevice[] hardwareDevs = config.hardware.device;
      
      for (int i = 0; i < hardwareDevs.length; i++) {
        VirtualDevice device = hardwareDevs[i];        
        // Only VirtualDisk devices are handled; all other hardware is skipped.
        if ((device instanceof VirtualDisk)) {
          VirtualDisk vmdk = (VirtualDisk)device;                 
          VirtualDeviceFileBackingInfo backingInfo = (VirtualDeviceFileBackingInfo)vmdk.backing;
          
          // The disk mode is read by reflection: every public method whose name starts with
          // getDiskMode is invoked, and a result that contains independent, in any letter case,
          // marks the disk. Access or invocation errors are ignored and leave the disk unmarked. A
          // null result throws a NullPointerException, which reaches the outer Throwable handler.
          Method[] allMethods = backingInfo.getClass().getMethods();
          
          boolean isInstantDisk = false;
          for (int j = 0; j < allMethods.length; j++) {
            Method method = allMethods[j]; 
            if (method.getName().startsWith("getDiskMode"))
            {
              try
              {
                if (((String)method.invoke(backingInfo, new Object[0])).toLowerCase().indexOf("independent") > -1)
                {
                  isInstantDisk = true;
                  break;
                }              
              } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ignored) {}
            }          
          } // end of for
         
         
          // An independent disk is only reported to messageHandler by its backing file name; its
          // descriptor is never read.
          if (isInstantDisk)
          {
            messageHandler.handleMessage(backingInfo.getFileName());
          }          
          else
          {
            String backingFileName = backingInfo.getFileName();            
            boolean foundDatastore = false;
            DatastoreVolume vol = null;
            
            // Every datastore whose bracketed name starts the backing file name is reported to
            // resultHandler; for example, [ds1] vm/vm.vmdk matches a store named ds1. vol ends as
            // the last match and gives the local path. When no store matches, the method aborts
            // with 9021.
            for (int j = 0; j < stores.length; j++) {
              if (backingFileName.startsWith("[" + stores[j].getName() + "]")) {
                foundDatastore = true;
                vol = (DatastoreVolume)stores[j]; 
                resultHandler.handleResult(vol);                                
                if (cancelCallback.isCancelled()) return;
              }
            } // end of for
            
            if (!foundDatastore) {
              throw new AbortException("Cannot find the datastore (code 9021) for the virtual harddisk with path: " + backingFileName);
            }
            
            // The descriptor's own path is reported before its extents.
            String vmdkLocalPath = toLocalPath(backingFileName, vol);
            resultHandler.handlePath(this.session, vmdkLocalPath);
            
            if (cancelCallback.isCancelled()) return;
            
            String vmdkLocalDir = PathUtil.getParentPath(vmdkLocalPath);
                                
            ProgressState progress = null;
            try {                        
              // readVmdkHeader downloads the descriptor into rootPath, records it in
              // downloadedFiles and returns its parentCID value, its parent hint and its quoted
              // extent names.
              progress = readVmdkHeader(vmdkLocalPath, rootPath, downloadedFiles, cancelCallback);
            } catch (IOException e) {
              throw new AbortException(e.getMessage());
            }
                        
            // Each extent name is reported relative to the descriptor's directory. An absolute
            // name also has its owning datastore reported: the first store whose isOwnPath accepts
            // it.
            for (int j = 0; j < progress.logLines.size(); j++) { 
              String temp = (String)progress.logLines.get(j);                       
              resultHandler.handlePath(this.session, vmdkLocalDir + temp);
                        
              if (cancelCallback.isCancelled()) return;
                         
              if (PathUtil.isAbsolutePath(temp))
              {                          
                 for (int k = 0; k < stores.length; k++) {       
                   DatastoreVolume temp_vol = (DatastoreVolume)stores[k];
                   if (temp_vol.isOwnPath(temp)) {
                     resultHandler.handleResult(temp_vol);
                     if (cancelCallback.isCancelled()) return;
                     break;
                   }
                 }
              }
            } // end of for
                       
            // Follows the parent chain while the parsed parentCID value is not ffffffff. Each
            // parent hint names the next descriptor, which is reported and read, and whose extents
            // are reported relative to its own directory. chainDir moves to each parent's
            // directory, so a relative hint in the next descriptor is appended directly to that
            // directory.
            String chainDir = vmdkLocalDir;
            while (!progress.currentName.equals("ffffffff"))
            {
              String currentFile = null;
              String ppFile = null;
              
              // An absolute parent hint is used as is and its datastore reported; a relative one
              // is resolved against the current descriptor's directory.
              if (PathUtil.isAbsolutePath(progress.lastMessage))
              {
                ppFile = progress.lastMessage;
                for (int j = 0; j < stores.length; j++) {       
                  DatastoreVolume temp_vol = (DatastoreVolume)stores[j];
                  if (temp_vol.isOwnPath(ppFile)) {
                    resultHandler.handleResult(temp_vol);
                    if (cancelCallback.isCancelled()) return;
                    break;
                  }
                }
              }
              else {
                ppFile = chainDir + progress.lastMessage;
              }
                          
              resultHandler.handlePath(this.session, ppFile);
                      
              if (cancelCallback.isCancelled()) return;
            
              currentFile = ppFile; 
                
              try {                
                progress = readVmdkHeader(currentFile, rootPath, downloadedFiles, cancelCallback);              
              } catch (IOException e) {
                throw new AbortException(e.getMessage());
              }
           
              String newDir = PathUtil.getParentPath(currentFile);
              chainDir = newDir;
              
              for (int j = 0; j < progress.logLines.size(); j++) {
                resultHandler.handlePath(this.session, newDir + progress.logLines.get(j));               
                if (cancelCallback.isCancelled()) return;                
              } // end of for
            
              // Each parent in the chain is paired with a path in rootPath built from its file
              // name alone.
              if (newVmListener != null) {
                String newFileName = PathUtil.getFileName(currentFile);
                String oldFilePath = new File(rootPath, newFileName).getAbsolutePath();
                newVmListener.handlePair(oldFilePath, currentFile);
              }
            }
      
            // The top-level descriptor is paired last, after all of its parents.
            if (newVmListener != null) {
              String newFileName = PathUtil.getFileName(vmdkLocalPath);
              String oldFilePath = new File(rootPath, newFileName).getAbsolutePath();
              newVmListener.handlePair(oldFilePath, vmdkLocalPath);
            }
           
          }
        }
      }
    
      return;
      
    } catch (AbortException ae) {      
      
      // An AbortException keeps its type, but its new message adds the class name and the full
      // stack trace, so a caller that shows only the message still sees where the failure
      // happened.
      if (VMwareBackupManager.DEBUG) {
        ae.printStackTrace();
      }      
      
      StringWriter sw = new StringWriter();
      ae.printStackTrace(new PrintWriter(sw));                              
      
      
      throw new AbortException(ae.getClass().getName()
          +":"+ae.getMessage()
          +"\n"+sw.toString());
      
    } catch (IOException ioe) {           
      
      // IOExceptions are rewrapped the same way, with the class name and stack trace added to the
      // message.
      if (VMwareBackupManager.DEBUG) {
        ioe.printStackTrace();        
      }
      
      StringWriter sw = new StringWriter();
      ioe.printStackTrace(new PrintWriter(sw));  
      
      throw new IOException(ioe.getClass().getName()
              +":"+ioe.getMessage()
              +"\n"+sw.toString());
      
    }
    catch (Throwable t) {
      // Any other Throwable, including runtime errors from the vim25 calls or reflection, becomes
      // an IOException with the same message form.
      if (VMwareBackupManager.DEBUG) {
        t.printStackTrace();        
      }
      
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));  
      
      throw new IOException(t.getClass().getName()
              +":"+t.getMessage()
              +"\n"+sw.toString());
      
    } finally {    
      
      
      // Runs on every exit, including the cancellation returns: it calls connect on whichever
      // session is still set and logs out a gate that was not yet released.
      if (this.session != null)
      {         
         this.session.connect();
      }     
  
      if (gate != null) 
      {
          gate.logoutHypervisor(errorCode);
      }
    }
  }
   
  
  /**
   * Runs copyVmFiles in snapshot-taking mode, with the .vmx and .vmxf handlers built from
   * rootPath, downloadedFiles and cancelCallback, and later files going to NullFileListener. The
   * locals forNewVm and useCurrentSnapshot, both false, fill the processVmdk and forNewVm
   * parameters. So copyVmFiles returns before any disk work, and the null rootPath,
   * downloadedFiles and resultHandler arguments are never reached.
   */
  public void backupVm(String rootPath, List<String> downloadedFiles, CancelCheck cancelCallback) 
    throws AbortException, IOException
  {
    boolean takeSnapshot = true;
    boolean forNewVm = false;
    boolean useCurrentSnapshot = false;
    
    PairHandler newVmListener = null;
    
    FileCopyRecorder copyFileCallback = new FileCopyRecorder(this, rootPath, downloadedFiles, cancelCallback);
    HypervisorCopyRecorder whenVmxfCopied = new HypervisorCopyRecorder(this, rootPath, downloadedFiles, cancelCallback);
    NullFileListener whenNullAt = new NullFileListener(this);
    
    NoOpMessageHandler nullLis = new NoOpMessageHandler(this);
    
    // A refresh failure aborts with 1026 before any snapshot work starts.
    try {
      this.sourceConfig.refresh();
    } catch(HypervisorException e) {
      throw new AbortException("Cannot refresh server connection (code 1026) "+e.getMessage());      
    }
    
    this.copyVmFiles(
            copyFileCallback, 
            whenVmxfCopied, 
            takeSnapshot, 
            whenNullAt, 
            forNewVm, 
            useCurrentSnapshot, 
            newVmListener,
            null,
            null,
            null,
            nullLis,
            cancelCallback);
    
  }
  
  
  /**
   * Runs copyVmFiles without taking a snapshot but with disk processing on, reading the
   * configuration through the current snapshot. It then opens a session, passes independentDisks
   * to deleteFiles, and rebuilds the duplicate-name flags. For each pair newVmListener collected,
   * it removes a local file and a downloadedFiles entry. Finally it starts RemoteCopyTask on a new
   * thread. The copy keeps running after this method returns the result handler's entries.
   */
  public Set backupVmWithEvents(
          String rootPath, 
          List<String> downloadedFiles, 
          BackupSetEvent eventTrigger, 
          ObcRes res, 
          CancelCheck cancelCallback) 
  throws AbortException, IOException
  {    
    // Cleared first, so paths from an earlier run never reach deleteFiles or the new copy task.
    independentDisks.clear();
    
    boolean takeSnapshot = false;
    boolean forNewVm = true;
    boolean useCurrentSnapshot = true;
        
    ListResultCollector afterPathCallback = new ListResultCollector(this);
    DualListCollector newVmListener = new DualListCollector(this);    
    BackupSetMessageNotifier eventNotifier = new BackupSetMessageNotifier(this, eventTrigger, res);
    
    try {
      this.sourceConfig.refresh();
    } catch(HypervisorException e) {
      throw new AbortException("Cannot refresh server connection (code 1026) "+e.getMessage());      
    }
    
    // The locals forNewVm and useCurrentSnapshot, both true, fill the processVmdk and forNewVm
    // parameters.
    copyVmFiles(
        new NoOpFileCopyHandler(this),
        new NoOpHypervisorCopyHandler(this),
        takeSnapshot, 
        new ErrorCollector(this), 
        forNewVm, 
        useCurrentSnapshot, 
        newVmListener,
        rootPath,
        downloadedFiles,
        afterPathCallback,
        eventNotifier,
        cancelCallback);

    // This session is not closed here; it is handed to RemoteCopyTask below.
    try {
      this.session = this.sourceConfig.createHypervisorSession();
    } catch (HypervisorException e) {
      throw new AbortException(e.getMessage());
    }
    
    // delete the Independent Disk files
    this.session.deleteFiles(independentDisks);
    
    markDuplicateNames();
    
    List<String> resultSrcPath = newVmListener.keys;
    List<String> resultLocalPath = newVmListener.values;
    
    // keys and values are read by the same index, so the two lists must have equal length. The
    // file name of each key locates a file in rootPath, which is deleted if present, and the
    // matching value is removed from downloadedFiles.
    for (int i = 0; i < resultSrcPath.size(); i++)
    {
      String temp_srcpath = resultSrcPath.get(i);
      String temp_localpath = resultLocalPath.get(i);
      String newFilename = PathUtil.getFileName(temp_srcpath);
      File tmpfile = new File(rootPath, newFilename);
      
      if (tmpfile.exists())
      {            
        FileOps.deleteFile(tmpfile);
      }        
      
      downloadedFiles.remove(temp_localpath);
    }
    
    // The thread is started and not joined; getCopyRunner exposes the task so callers can follow
    // it.
    copyRunner = new RemoteCopyTask(this.sourceConfig, this, this.session, rootPath, this.vmPath, independentDisks, downloadedFiles, this.listener, cancelCallback);  
    new Thread(copyRunner, "t-RemotelyCopyVmFilesRunner").start();
    
    // LinkedHashSet drops repeated entries but keeps first-seen order, and the unmodifiable
    // wrapper stops callers from changing the result.
    Set copiedAfterSet = new LinkedHashSet();
    copiedAfterSet.addAll(afterPathCallback.entries);
    
    return Collections.unmodifiableSet(copiedAfterSet);
  }
  
  
  /**
   * For each entry in independentDisks, counts how many entries share its file name by comparing
   * all pairs, then maps each full path to count > 1. Example: [a] x/d.vmdk, [b] y/d.vmdk and [a]
   * z/e.vmdk give names d.vmdk, d.vmdk, e.vmdk and flags true, true, false. Repeated full paths
   * collapse into one map key, and names differing only in letter case count as distinct.
   */
  private void markDuplicateNames()
  {    
    List<String> names = new LinkedList<>();
    boolean[] isDuplicateName = new boolean[this.independentDisks.size()];
    
    for (int i = 0; i < this.independentDisks.size(); i++) {
      names.add(PathUtil.getFileName(this.independentDisks.get(i)));
    }
    
    for (int i = 0; i < names.size(); i++) {
      String name = names.get(i);
      int count = 0;
      for (int j = 0; j < names.size(); j++)
      {
        if (name.equals(names.get(j))) {
          count++;
        }
      }
      isDuplicateName[i] = (count > 1);
    }
    
    duplicateFlags.clear();
    for (int i = 0; i < this.independentDisks.size(); i++) {
      String name = this.independentDisks.get(i);
      duplicateFlags.put(name, isDuplicateName[i]);
    }
  }
  
  /**
   * Paths not seen by the last markDuplicateNames, or any path before its first run, give false.
   */
  public boolean isDuplicateName(String filePath) {
    if (!duplicateFlags.containsKey(filePath)) {
      return false;
    }
    return duplicateFlags.get(filePath).booleanValue();
  }
  
  public BackupCursor createCursor()
  {
    return new CopyTarget(this, true, -1, null, null, null, null);
  }
  
  /**
   * Whatever toUrlPath returns has both slash kinds replaced by the volume's separator; for
   * example, a/b\c with separator \ ends as a\b\c.
   */
  private String toLocalPath(String remotePath, DatastoreVolume vol)
  {
    return vol.toUrlPath(remotePath).replace("/", vol.separator).replace("\\", vol.separator);
  }
  
  /**
   * Appends every name that ends with suffix, matched case-sensitively, to result without clearing
   * it first, and returns whether at least one matched; an empty list gives false.
   */
  private boolean collectFilesWithSuffix(List fileNames, String suffix, List result)
  {
    boolean found = false;
    
    for (int i = 0; i < fileNames.size(); i++) {
      String name = (String)fileNames.get(i);
      
      if (name.endsWith(suffix)) {
        found = true;
        result.add(name);
      }
    }
    
    return found;
  }
  
  /**
   * Downloads the descriptor, reads its first 4096 bytes and parses them as text from the marker
   * bytes in toMatch onward. The ProgressState fields totalCount, doneCount, failCount, skipCount,
   * retryCount and warningCount hold the start and end positions of the parentCID, createType and
   * parent hint lines. elapsedTime holds the end of the Extent description heading. A missing key
   * or line end inside that first block throws an IOException with its own code.
   */
  private ProgressState readVmdkHeader(String path, String rootPath, List downloadedFiles, CancelCheck cancelCallback)
  throws IOException
  {
    byte[] buffer = new byte[4096];
    
    ProgressState progress = new ProgressState();
    InputStream in = openCopiedFile(path, rootPath, downloadedFiles, cancelCallback);
    try {
    

    // Only this first read feeds the key searches, so everything up to the extent heading must lie
    // within these bytes.
    in.read(buffer, 0, buffer.length);
    
    byte[] toMatch = { 118, 101, 114, 115, 105, 111, 110, 61 };
    
    int matchIndex = -1;
    int i = 0;
    
    // The search stops before the last toMatch.length positions, so the marker must start no later
    // than byte 4087.
    for (i = 0; i < buffer.length - toMatch.length; i++)
    {     
      boolean matches = true;
      for (int j = 0; j < toMatch.length; j++) {
        if (toMatch[j] != buffer[(i + j)])
        {
          matches = false;
          break;
        }
      }
          
      if (matches)
      {
        matchIndex = i;
                
        break;
      }
    }
    

    if (matchIndex == -1) {
      throw new IOException("Error during reading vmdk file (code 7400: missing marker)");
    }
  
    // ISO-8859-1 maps each byte to one char, so an index in bodyText plus matchIndex points at the
    // same byte in buffer, which the extent scan relies on.
    String bodyText = new String(buffer, matchIndex, buffer.length - matchIndex, "ISO-8859-1");

    int startPos = -1;
  

    startPos = bodyText.indexOf("parentCID=", 0);
    
    if (startPos == -1) {
      throw new IOException("Error during reading vmdk file (code 7401: missing parentCID)");
    }
    
    progress.totalCount = startPos;
    
    int lastPos = bodyText.indexOf("\n", progress.totalCount);
    
    if (lastPos == -1) {
      throw new IOException("Error during reading vmdk file (code 7402: corrupted parentCID)");
    }
    
    progress.doneCount = lastPos;
    // The value runs from after the 10-character key to the newline and is trimmed; for example,
    // parentCID=ffffffff gives ffffffff.
    progress.currentName = bodyText.substring(progress.totalCount + 10, progress.doneCount).trim();
  
    
    // createType is searched from the parentCID key but must start after that line's end, else
    // code 7406; lastName keeps the whole createType line without its newline.
    startPos = bodyText.indexOf("createType", progress.totalCount);
    
    if (startPos == -1) {
      throw new IOException("Error during reading vmdk file (code 7404: missing createType)");
    }
    
    progress.failCount = startPos;
    
    if (progress.failCount < progress.doneCount) {
      throw new IOException("Error during reading vmdk file (code 7406: corrupted createType)");
    }
    
    lastPos = bodyText.indexOf("\n", progress.failCount);
    
    if (lastPos == -1) {
      throw new IOException("Error during reading vmdk file (code 7405: corrupted createType)");
    }
    
    progress.skipCount = lastPos;
    
    progress.lastName = bodyText.substring(progress.failCount, progress.skipCount);
    
    // The hint is read only when parentCID is not ffffffff. The 20-character key includes the
    // opening quote, and the trimmed rest loses its last character, the closing quote, so
    // parentFileNameHint="base.vmdk" gives base.vmdk. A missing hint leaves lastMessage unchanged.
    if (!progress.currentName.equals("ffffffff")) {
      startPos = bodyText.indexOf("parentFileNameHint=\"", progress.skipCount);
      if (startPos > -1) {
        progress.retryCount = startPos;
        lastPos = bodyText.indexOf("\n", progress.retryCount);
        
        if (lastPos == -1) {
          throw new IOException("Error during reading vmdk file (code 7451: corrupted parentFileNameHint)");
        }
        
        progress.warningCount = lastPos;
        progress.lastMessage = bodyText.substring(progress.retryCount + 20, progress.warningCount).trim();
        progress.lastMessage = progress.lastMessage.substring(0, progress.lastMessage.length() - 1);
      }
    }
    

    startPos = bodyText.indexOf("Extent description", progress.skipCount);
    
    if (startPos == -1) {
      throw new IOException("Error during reading vmdk file (code 7421: corrupted Extent-description)");
    }
    
    // Points just past the 18-character heading. Adding matchIndex turns this into a buffer index,
    // and leading whitespace, including the heading's own line end, is then skipped. Reaching the
    // buffer's end while skipping throws 7424.
    progress.elapsedTime = (startPos + 18);
    
    i = progress.elapsedTime + matchIndex;
    while (isWhitespace(buffer[i])) {
      i++;
      if (i >= buffer.length) {
        throw new IOException("Error during reading vmdk file (code 7424: corrupted Extent-description)");
      }
    }
    
    char ch = ' ';
    StringBuffer word = new StringBuffer(128);
    StringBuffer linkSubPath = new StringBuffer(128);
    boolean inQuotation = false;
    // Scans the extent lines byte by byte, building each line in word. A blank line ends the scan,
    // and because it is checked after trim, a lone carriage return also counts as blank. Text
    // between each pair of double quotes is added to logLines; for example, RW 8192 VMFS
    // "disk-flat.vmdk" adds disk-flat.vmdk.
    String line;
    while (true)
    {
      ch = (char)buffer[i];
      
      if (isNewline(ch)) {
        line = word.toString();
        word.setLength(0);
        
        // an empty line ends the extent list
        if (line.trim().equals("")) {
          break;
        }
      } else {
        word.append(ch);
        
        if (ch == '"') {
          if (inQuotation) {
            line = linkSubPath.toString();
            progress.logLines.add(line);
            linkSubPath.setLength(0);
            inQuotation = false;
          } else {
            inQuotation = true;
          }
        } else if (inQuotation) {
          linkSubPath.append(ch);
        }
      }
      
      // At the end of the buffer, the next block is read into it and scanning resumes at index 0,
      // so the extent lines may run past the first 4096 bytes.
      ++i;
      if (i >= buffer.length) {
        in.read(buffer, 0, buffer.length);
        i = 0;
      }
    }
    
    return progress;
    } finally {
      // Closes the downloaded copy on every exit, including parse errors.
      in.close();
    }
  }
  
  /**
   * Only LF ends a line; a CR stays in the line text until trim removes it.
   */
  private boolean isNewline(char ch) {
    return ch == '\n';
  }
  
  private boolean isWhitespace(byte b) {
    char ch = (char)b;
    return (ch == '\n') || (ch == '\r') || (ch == '\t') || (ch == ' ');
  }
  
 
  /**
   * Copies the remote file into rootPath under the same name, then opens that local copy. It uses
   * the session field, which copyVmFiles opens before it reads any descriptor.
   */
  private InputStream openCopiedFile(String srcPath, String rootPath, List downloadedFiles, CancelCheck cancelCallback)
  throws FileNotFoundException
  {
    String dir = PathUtil.getParentPath(srcPath);
    String name = PathUtil.getFileName(srcPath);
    
    copyWithRetry(this.session, dir, name, rootPath, name, downloadedFiles, cancelCallback);
    
    FileInputStream in = new FileInputStream(new File(rootPath, name));
    return new BufferedInputStream(in, 4096);
  }
  
  @SneakyThrows
  private void copyWithRetry(RemoteAccess session, String fromDir, String fromName, String toDir, String toName, List downloadedFiles, CancelCheck cancelCallback)
  {
    int retries = 0;
    
    for (;;)
    {
      try
      {
        session.copyDirectory(fromDir, fromName, toDir, toName, cancelCallback);
        downloadedFiles.add(fromDir + fromName);
        return;
      } catch (Throwable e) {
        if (cancelCallback.isCancelled()) return;
        retries++;
        if (retries > RemoteAccess.downloadRetryLimit)
        {
          StringWriter sw = new StringWriter();
          e.printStackTrace(new PrintWriter(sw));
          
          if (VMwareBackupManager.DEBUG) {
            System.out.println("Failed to remotely copy: from [" + fromDir + fromName + "]  to [" + toDir + "]");
          }
          
          throw new IOException("I/O Exception, caused by: " 
            + e.getClass().getName() + ":" + e.getMessage() + "\n----------------------\n" 
            + sw.toString());
        }
      }
    }
  }
  
  /**
   * copyWithRetry of the given task, for the copy handlers it hands out.
   */
  static void copyWithRetry(VMwareVmBackupTask owner, RemoteAccess session, String fromDir, String fromName, String toDir, String toName, List downloadedFiles, CancelCheck cancelCallback)
  throws IOException
  {
    owner.copyWithRetry(session, fromDir, fromName, toDir, toName, downloadedFiles, cancelCallback);
  }

  public BackupSource getSourceConfig()
  {
    return this.sourceConfig;
  }  
 
  public RemoteCopyTask getCopyRunner()
  {
    return this.copyRunner;
  }
}
