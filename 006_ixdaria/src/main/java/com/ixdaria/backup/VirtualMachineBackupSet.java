/*
 * Backs up virtual machines through UploadBackupTask. prepareShadowCopy registers the set's VM
 * paths, up to the remaining quota, with an MSVMBackupHelper catalog. uploadBackupFiles then
 * starts the copy, file and dispatcher threads and calls uploadVmFiles. That method feeds the
 * server, VM, folder, file and XML entries to the local copy task and the delta task. It also
 * records each entry in itemsByParent, keyed by parent path, and that map is handed to the
 * PresetFileLister source before copying starts. backupSucceeded gathers failures and is passed to
 * the catalog as each VM finishes and when cleanupTempDirectory ends the run.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.msvm.MSVMManager;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class VirtualMachineBackupSet extends UploadBackupTask {

    /**
     * Catalog of the VMs chosen for this run; it gives each VM's items and path and writes the
     * components and writers XML.
     */
    private MSVMBackupHelper vmCatalog;
    /**
     * Both are set in uploadBackupFiles before it calls uploadVmFiles, which saves the catalog XML
     * into them.
     */
    private File componentsFile, writersFile;
    /**
     * Starts true and is only ever set to false, by a failed VM or a failed upload phase;
     * vmCatalog.finish and vmCatalog.end receive it.
     */
    private boolean backupSucceeded = true;
    /**
     * Parent path to list of entries under it; the empty key holds the server root entry. addItem
     * fills it and uploadBackupFiles hands it to the lister.
     */
    private HashMap itemsByParent = new HashMap();

    public VirtualMachineBackupSet(AppContext appContext, String backupSetId, String type, String hostId, BackupSetEvent eWnd, String privateKey) throws MSVMExpt, IOException {
        this(appContext, backupSetId, type, hostId, eWnd, privateKey, false);
    }

    public VirtualMachineBackupSet(AppContext appContext, String backupSetId, String type, String hostId, BackupSetEvent eWnd, String privateKey, boolean isRevoke) throws MSVMExpt, IOException {
        super(appContext, backupSetId, type, hostId, eWnd, privateKey);
        // The type argument is parsed as a yyyy-MM-dd-HH-mm-ss timestamp; if it doesn't parse, the
        // current time is used.
        Date dBackupTime = com.ixdaria.afc.util.DateFormatter.parse(type, "yyyy-MM-dd-HH-mm-ss");
        long backupTime = dBackupTime == null ? System.currentTimeMillis() : dBackupTime.getTime();

        BackupOptions2 options = new BackupOptions2();
        // A new BackupOptions2 becomes the digest holder whose digest goes with the start and end
        // commands.
        this.digestHolder = options;

        // Physical backup directory on local
        this.tempFilePath = this.backupSet.getBackupDir();

        vmCatalog = new MSVMBackupHelper(backupSet, eWnd);
    }

    /************************************************************************
     *
     * Abstract method implementación (Overwirte)
     *
     ************************************************************************/

    protected void createFileTask() {
        this.fileTask = new VmFileTask(
                this.event, this.backupSet,
                this.destination, this.pool, this.digestHolder,
                this.context, this.tempPath);
    }

    protected void createDeltaTask( boolean quiet ) throws IOException, ParserConfigurationException, SAXException {
        // Expects fileTask to be the VmFileTask built by createFileTask; another type makes the
        // cast throw ClassCastException.
        localCopier = new VmDeltaTask(
                this.context, this.backupSet,
                this.vaultTask,
                this.event, this.fileType, (VmFileTask) this.fileTask);
    }

    protected void createLocalCopyTask( boolean quiet ) throws IOException, ParserConfigurationException, SAXException {
        this.copyTask = new VmLocalCopyTask(
                this.context, this.backupSet, this.localScan,
                this.event, this.fileType, quiet,
                this.offsite, this.readTask);
    }

    protected void sendStartCommand() {
        if( cancelled ) return;

        try {
            BackupSetConnection conn = this.context.getConnection();
            String host = conn.getHost();
            String userName = conn.getUser();

            // Success means the first reply line is exactly the OK reply; anything else, including
            // an empty reply, ends in an interrupted-by-system event instead of an exception.
            InputStream backupStartCmdInputStream =  new VmStartCommand(host, userName, backupSet.getName(),
                    this.destination, super.getUploadMode(),
                    this.digestHolder.getDigest(),
                    this.context)
                    .execute();
            BufferedReader backupStartCmdReader = new BufferedReader(new InputStreamReader(backupStartCmdInputStream));
            String backupStartCmdStatus;
            try {
                backupStartCmdStatus = backupStartCmdReader.readLine();
            } finally {
                backupStartCmdReader.close();
            }

            if( !"<Reply><OK/></Reply>".equals(backupStartCmdStatus) ) {
                throw new Exception(backupStartCmdStatus);
            }
        } catch(Exception e){
            String errMsg = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
            event.fireInterruptedBySystemEvent(errMsg);
        }
    }

    protected void completeBackupSet() {
        BackupSetOptions opts = this.context.getOptions();
        String host = opts.getHost();
        String userName = opts.getUser();
        String backupSetName = backupSet.getName();

        try {
            new VmEndCommand( host, userName, backupSetName,
            this.destination,
            this.digestHolder.getDigest(), this.stopMessageKey, this.context)
            .execute(this.event);

            // End time and output file are set only if the end command succeeds; the local end
            // event below is fired either way.
            backupSet.setEndTime(System.currentTimeMillis());
            prepareOutputFile(this.context);
        } catch(Exception e) {
            event.fireLogErrorEvent(e.getMessage());
        }

        event.fireLogEndLocalEvent(this.stopMessageKey);
    }

    protected void uploadBackupFiles() throws IOException, InterruptedException {
        if(cancelled)
            return;

        // A backup directory that, after normalizing, starts with two backslashes is a network
        // share and is authenticated before use.
        String backupDir = normalizeUncPath(this.backupSet.getBackupDir());
        if (backupDir.startsWith("\\\\")) {
            authenticateTempDirectory(backupDir);
        }

        tempFilePath = this.destinationFile.getAbsolutePath();
        AppLog.log("UploadDatabaseCmd", new StringBuffer()
                .append(this.destinationFile.getAbsolutePath())
                .append(" RollForward at")
                .append(com.ixdaria.afc.util.DateFormatter.format(new Date(this.startTime), "yyyy-MM-dd HH:mm:ss"))
                .toString());

        // Initialize tasks
        BackupSource source = initTasks();

        // With neither a local copy task nor a delta task there is nothing to upload, so no thread
        // is started.
        if(this.copyTask == null && this.localCopier == null )
            return;

        // Must be set before uploadVmFiles, which writes the catalog XML into these files.
        componentsFile = new File(this.backupSet.getBackupDir(), "components.xml");
        writersFile = new File(this.backupSet.getBackupDir(), "writers.xml");

        if(this.copyTask !=null) {
            // The copy thread runs readTask and is joined only after copyTask.startCopy below.
            this.copyThread = new Thread(this.readTask);
            this.copyThread.start();
        }

        Thread dispatcherThread = null;
        if(this.localCopier != null) {
            // The file task and the dispatcher each get their own thread; the dispatcher thread's
            // name carries the set label, e.g. [Thread][BackupSet Dispatcher][label].
            BackupSetDispatcher dispatcher = new BackupSetDispatcher(
                    this.event, pool,
                    this.fileTask);
            this.fileThread = new Thread(this.fileTask);
            this.fileThread.start();
            dispatcherThread = new Thread(
                    dispatcher,
                    new StringBuffer()
                            .append("[Thread][BackupSet Dispatcher][")
                            .append(this.backupSet.getLabel())
                            .append("]")
                            .toString());
            dispatcherThread.start();
            Thread.sleep(500); // Give the dispatcher time to start
        }

        try {
            tempFilePath = this.destinationFile.getAbsolutePath();
            AppLog.log("UploadMSVMCmd", "doBackup", this.destinationFile.getAbsolutePath());

            String msgKey = resource.getMessage("BS_START_READ_LOCAL_FILES");
            String msg = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", msgKey);
            com.ixdaria.afc.event.BackupLogEvent backupLogEvent = new com.ixdaria.afc.event.BackupLogEvent();
            backupLogEvent.message= msg;
            backupLogEvent.detail= "";
            backupLogEvent.level= -1;
            event.fireLogBackupEvent(backupLogEvent);
            event.fireLogInfoEvent(msg);
            // Builds every entry and fills itemsByParent; the lister's entries are set from that
            // map only afterwards, so it sees the whole tree.
            uploadVmFiles();

            ((PresetFileLister) source).setEntries(this.itemsByParent);

            msgKey = resource.getMessage("BS_COMPLETE");
            // The completion line wraps the earlier start message together with the completion
            // text.
            msg = resource.getMessage("BS_GENERAL_MSG", msg, msgKey);
            event.fireLogInfoEvent(msg);
            event.fireLogLocalInfoEvent(msg);
            backupLogEvent.message= msg;
            backupLogEvent.detail= "";
            backupLogEvent.level= -1;
            event.fireLogBackupEvent(backupLogEvent);

            if(copyTask != null) {
                // Local copy order: watcher upload, startCopy, finish the local scan, then wait
                // for the copy thread before reporting 100% and closing readTask.
                UploadWatcher upWatcher = new UploadWatcher(this.copyTask, source, this.event);
                upWatcher.upload(this.backupSet, new ArrayList(), true);
                this.copyTask.startCopy();
                if(this.localScan != null) this.localScan.finish();
                copyThread.join();
                this.event.fireSetTotalLocalCopyPercentEvent(new Integer(100));

                this.readTask.close();
                // Prepare local destination
                File dir = new File(this.localDest);

                try {
                    if(!FileOps.exists(dir))
                        FileOps.createDirectory(dir, true);

                    // BackupFolderLocator picks the folder for this set and destination under
                    // localDest; both the root and that folder are created if missing before the
                    // set is saved.
                    dir = BackupFolderLocator.locate( this.localDest,
                            this.backupSet.getName(),
                            this.destination );

                    if(!FileOps.exists(dir))
                        FileOps.createDirectory(dir, true);

                    BackupSetStore.save(this.backupSet, this.localDest);
                    this.readTask.complete();
                    this.copyTask.cleanup();
                    // The extra local-end messages are left out for seed loads.
                    if(!seedLoad) {
                        msgKey = resource.getMessage("BS_LOCAL_COPY");
                        msg = resource.getMessage("BS_EXTRA_LOCAL_END");
                        msgKey = resource.getMessage("BS_GENERAL_MSG", msgKey, msg);
                        this.event.fireLogInfoEvent(msgKey);
                        this.event.fireLogLocalInfoEvent(msgKey);
                        backupLogEvent = new com.ixdaria.afc.event.BackupLogEvent();
                        backupLogEvent.message= msgKey;
                        backupLogEvent.detail= "";
                        backupLogEvent.level= -1;
                        this.event.fireLogBackupEvent(backupLogEvent);
                        event.fireLogServerInfoEvent(msgKey);
                    }
                } catch(Exception e) {
                    // A failure while storing the local copy is logged to both error channels but
                    // does not set backupSucceeded to false.
                    event.fireLogErrorEvent(e.getMessage());
                    event.fireLogLocalErrorEvent(e.getMessage());
                } finally {
                    this.copyTask.cleanup();
                }
            }

            if(this.localCopier != null) {
                UploadWatcher upWatcher = new UploadWatcher(this.localCopier, source, this.event);
                upWatcher.upload(this.backupSet, new ArrayList(), true);
                // After startCopy the vault task is finished, then the dispatcher thread is joined
                // before 100% is reported and the file tasks are finished.
                this.localCopier.startCopy();

                if (vaultTask != null)
                    vaultTask.finish();

                try {
                    if(dispatcherThread != null) dispatcherThread.join();
                    this.event.fireSetTotalPercentEvent(new Integer(100));
                    this.fileTask.finishTasks();
                } finally {
                    // Cleanup runs even if joining or finishing throws.
                    this.localCopier.cleanup();
                    System.gc();
                    System.gc();
                    System.gc();
                    System.runFinalization();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            // Any failure in the upload phase is only printed and marks the run failed;
            // cleanupTempDirectory later passes that result to vmCatalog.end.
            backupSucceeded = false;
        }
    }

    /**
     * Builds the backup tree top-down. First comes a root entry for the host server, then one
     * entry per VM, then the parent folders and items of each VM, and last the two catalog XML
     * files. Each entry is added to itemsByParent and to whichever copy tasks exist.
     */
    private void uploadVmFiles() {
        if(cancelled)
            return;

        HashMap vmsMap = vmCatalog.getVms();
        String msgKey;
        String msg;
        int type = 0;
        String tmpDir = "";
        String pipeName = "";
        int level = 1;
        // Root entry for the host server: entry type 0, level 1, stored under the empty parent key
        // as the top of the tree.
        BackupFileLocal entry = new BackupFileLocal(
                "T",
                "", MSVMManager.getServerName(), "0", -1,
                "", false,
                "", 0,
                0, "", -1, -1, "",
                "", "", "", "", "", "", "",
                "SERVER_TYPE", Long.toString(0), "",
                MSVMManager.getServerName() );
        entry.setEntryType((byte) type);
        entry.setTempDirectory(tmpDir);
        entry.setPipePath(pipeName);
        entry.setLevel((byte) level);
        addItem("", entry);
        if(this.localCopier != null)
            localCopier.addEntry(entry, MSVMManager.getServerName());

        if(this.copyTask != null)
            this.copyTask.addEntry(entry, MSVMManager.getServerName());

        // vmsMap maps each VM GUID to its display name.
        for(Iterator i = vmsMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry pair = (Map.Entry) i.next();
            String vmGuid = (String) pair.getKey();
            String vmName = (String) pair.getValue();
            msgKey = resource.getMessage("BS_BACKUP_VM");
            msg = resource.getMessage("BS_GENERAL_MSG", msgKey, "\"" + vmName + "\"");
            event.fireInfoEvent(msg);

            try {
                // Items are looked up by the GUID prefixed with the file separator, e.g. \
                // followed by the GUID on Windows.
                ArrayList vmBackupList = vmCatalog.getItems(File.separator + vmGuid);
                String vmPath = vmCatalog.getVmPath(vmGuid);
                // VM entry of type 2, stored under the server name so it sits directly below the
                // root entry.
                entry = new BackupFileLocal(
                        "T",
                        "", vmPath, "0", -1,
                        "", false,
                        "", 0,
                        0, "", -1, -1, "",
                        vmName, "", "", "", "", "", "",
                        "VM_TYPE", Long.toString(0), "",
                        vmCatalog.getVmPath(vmGuid) );
                entry.setEntryType((byte) 2);
                entry.setTempDirectory(tmpDir);
                entry.setPipePath(pipeName);
                entry.setLevel((byte) level);
                addItem(MSVMManager.getServerName(), entry);

                if(this.localCopier != null)
                    localCopier.addEntry(entry, MSVMManager.getServerName());
                if(this.copyTask != null)
                    this.copyTask.addEntry(entry, MSVMManager.getServerName());

                for(int k = 0; k < vmBackupList.size(); k++) {
                    BackupFileLocal bfl = (BackupFileLocal) vmBackupList.get(k);
                    // Each item is stored under its parent folder; uploadParent first adds every
                    // folder between the VM path and that parent.
                    String rootKeyValue = FileOps.getParent(bfl.getPath());
                    uploadParent(FileOps.getParent(bfl.getPath()), vmPath);
                    addItem(rootKeyValue, bfl);
                    if(this.localCopier != null)
                    localCopier.addEntry(bfl, bfl.getRootKeyValue());
                    if(this.copyTask != null)
                    this.copyTask.addEntry(bfl, bfl.getRootKeyValue());
                }
                msgKey = resource.getMessage("BS_COMPLETE");
                event.fireInfoEvent(resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", msg, msgKey));
            } catch(Exception e) {
                // A failing VM is reported and marks the run failed, but the loop goes on with the
                // next VM.
                event.fireInfoEvent(resource.getMessage("COMMON_ERROR", e.getMessage()));
                backupSucceeded = false;
            } finally {
                // Runs for every VM, success or not, with the flag as it stands after that VM.
                vmCatalog.finish(vmGuid, backupSucceeded);
            }
        }

        // After all VMs, the components and writers XML are saved into the backup directory and
        // added as entries under the server name, using the paths from vmCatalog.getVmPath.
        vmCatalog.saveComponents(componentsFile.getAbsolutePath());
        String compPath = vmCatalog.getVmPath("components.xml");
        entry = convertFileToBackupFile(componentsFile, compPath);
        addItem(MSVMManager.getServerName(), entry);
        if(this.localCopier != null)
            localCopier.addEntry(entry, compPath);

        if(this.copyTask != null)
            this.copyTask.addEntry(entry, compPath);

        vmCatalog.saveWriters(writersFile.getAbsolutePath());
        String writPath = vmCatalog.getVmPath("writers.xml");
        entry = convertFileToBackupFile(writersFile, writPath);
        addItem(MSVMManager.getServerName(), entry);

        if(this.localCopier != null)
        localCopier.addEntry(entry, writPath);

        if(this.copyTask != null)
        this.copyTask.addEntry(entry, writPath);
    }

    protected void prepareShadowCopy() throws MSVMExpt, ObcCmdException, RestoreListException, IOException {
        // Works on a copy of the set's path list.
        ArrayList paths = (ArrayList) backupSet.getPaths().clone();
        int max = QuotaUtil.getRemainingQuota(context, backupSet.getType(), backupSet.getName());
        // E.g. 5 VM paths and a remaining quota of 3 register only the first 3; a quota of 0 or
        // less registers none.
        int length = Math.min(paths.size(), max);
        String vm;
        for(int i_vm = 0; i_vm < length; i_vm++) {
            vm = (String) paths.get(i_vm);
            vmCatalog.addVm(vm);
        }

        // Called once, after every chosen VM has been added.
        vmCatalog.init();
    }

    protected void cleanupTempDirectory() {
        // Hands the overall result to the catalog as the run ends.
        vmCatalog.end(backupSucceeded);
    }

    protected void logStartup() {
        // The calling thread keeps minimum priority from here on.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        String prodName = AppConfig.productName;
        String pltName = AppConfig.getPlatform();
        String prodStr = new StringBuffer().append(prodName).append(" (")
                .append(pltName).append(")").toString();

        // Log the product version
        String msgKey = AppContext.getInstance().getVersionKey();
        // The version line is built from product name and platform, e.g. Name (platform), and goes
        // to the info, backup, server and local logs.
        String verStr = this.resource.getMessage(msgKey, prodStr, "6.3.0.0");
        this.event.fireLogInfoEvent(verStr);
        com.ixdaria.afc.event.BackupLogEvent backupLogEvent2 = new com.ixdaria.afc.event.BackupLogEvent();
        backupLogEvent2.message= verStr;
        backupLogEvent2.detail= "";
        backupLogEvent2.level= -1;
        this.event.fireLogBackupEvent(backupLogEvent2);
        this.event.fireLogServerInfoEvent(verStr);
        this.event.fireLogLocalInfoEvent(verStr);
        // Second line: backup set type and display name, e.g. type - name.
        verStr = new StringBuffer().append(this.backupSet.getType()).append(" - ")
                .append(this.backupSet.getDisplayName()).toString();
        this.event.fireLogInfoEvent(verStr);
        com.ixdaria.afc.event.BackupLogEvent backupLogEvent3 = new com.ixdaria.afc.event.BackupLogEvent();
        backupLogEvent3.message= verStr;
        backupLogEvent3.detail= "";
        backupLogEvent3.level= -1;
        this.event.fireLogBackupEvent(backupLogEvent3);
        this.event.fireLogServerInfoEvent(verStr);
        this.event.fireLogLocalInfoEvent(verStr);
        this.event.fireStartBackupEvent("");
        this.event.fireLogStartLocalEvent("");
    }

    /**
     * Nothing to do at the end of a VM backup run.
     */
    protected void onFinish() {
    }

    /**
     * No temp file handling for this set type.
     */
    protected void deleteTempFile( long bytes ) {
    }

    protected void onInit() {
        try {
            if( !isRollForward() )
                throw new Exception(this.resource.getMessage("BS_MSVM_MODULE_NOT_ENABLED"));
        } catch(Throwable e) {
            // sneakyThrow lets the checked Exception escape onInit without a throws clause.
            throw sneakyThrow(e);
        }
    }

    protected boolean isRollForward() {
        BackupSetOptions options = this.context.getOptions();
        // Only the VM option in the set options decides this.
        if(options.isVmEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    protected BackupSource initTasks() throws IOException {
        // The lister starts without entries; uploadBackupFiles sets them once uploadVmFiles has
        // filled itemsByParent.
        return new PresetFileLister(
                this.resource, this.backupSet,
                this.event, this.startTime, this.isRollForward());
    }
    /*
     * Upload parent folders of a VM item.
     *
     * @param rootKeyValue - folder path.
     * @param path - VM path at which to stop.
     */
    private void uploadParent( String rootKeyValue, String path ) {
        // Example: with VM path /vm and folder /vm/a/b, the call recurses to /vm/a and then /vm,
        // which stops it; /vm/a is added under /vm, then /vm/a/b under /vm/a.
        AppLog.log("UploadMSVMCmd", "Upload Parent", rootKeyValue);
        if(path.equals(rootKeyValue))
            return;

        String rootValue = FileOps.getParent(rootKeyValue);
        // Recursing before adding makes higher folders go in ahead of lower ones.
        uploadParent(rootValue, path);
        BackupFileLocal bfl = new BackupFileLocal("T", "", rootKeyValue, "0", -1,
                "", false,
                "", 0,
                0, "", -1, -1, "",
                "", "", "", "", "", "", "",
                "", Long.toString(0), "", rootKeyValue);
        bfl.setEntryType((byte) 0);
        bfl.setTempDirectory("");
        bfl.setPipePath("");
        bfl.setLevel((byte) 1);
        // A folder entry has type 0 and level 1 and is stored under its own parent.
        addItem(rootValue, bfl);
        if(this.localCopier != null)
        localCopier.addEntry(bfl, bfl.getRootKeyValue());

        if(this.copyTask != null)
        this.copyTask.addEntry(bfl, bfl.getRootKeyValue());
    }

    /*
     * Add BackupFileLocal to hashmap.
     *
     * @param parent BackupFileLocal's parent,
     * @param bfl BackupFileLocal.
     */
    private void addItem( String parent, BackupFileLocal bfl ) {
        // A clone is stored, so later changes to the caller's object don't reach the map.
        BackupFileLocal backupFileLocal = (BackupFileLocal) bfl.clone();
        if(itemsByParent.containsKey(parent)) {
            ArrayList temp = new ArrayList((ArrayList) itemsByParent.get(parent));
            // An entry already present by BackupFileLocal.equals is not added again.
            if(temp.contains(bfl)) {
                return;
            }

            temp.add(backupFileLocal);
            // The extended list is a new copy that replaces the old list under the same key.
            itemsByParent.put(parent, temp);
        } else {
            ArrayList ba = new ArrayList();
            ba.add(backupFileLocal);
            itemsByParent.put(parent, ba);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // T is inferred as RuntimeException at the call site, so any Throwable is rethrown
        // unchecked; it never returns normally.
        throw (T) t;
    }
}
