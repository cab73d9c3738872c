/*
 * Restores backed-up VMware virtual machines to the hypervisor they came from, working through a
 * shared list of DFS nodes that another thread fills. restoreToOriginal takes the hypervisor node
 * off the list and opens a hypervisor session, asking the user for a new login while the login
 * fails. It then groups each VM folder node with the file nodes under its path. For each group it
 * checks the datastores and submits one VmRestoreToHypervisorTask, then waits until the shared
 * jobs set is empty. The static lock, current-job holder and ask* helpers give other classes in
 * the package access to shared state and to the private confirmation dialogs.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.vmware.VMwareBackupManager;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Restores VMware virtual machines to their original hypervisor.
 */
public class VMwareRestoreToOriginal extends com.ixdaria.obc.RestoreTask
{
    /**
     * Buffer handed out by getOutputStream; this class only creates it and returns it.
     */
    private BufferOutputStream outputBuffer = new BufferOutputStream();
    /**
     * Set only by setParams; while non-null, resolveParams returns it instead of reading the
     * backup profile.
     */
    String[] cachedParams;

    public VMwareRestoreToOriginal( JobContext jobContext, DfsNode treeNode, File reportDir, String toCharset) {
        super( jobContext, treeNode, reportDir, toCharset);
    }

    public OutputStream getOutputStream()
    {
        return outputBuffer;
    }

    /**
     * Needs the first list entry to be the hypervisor node. After it, each VM folder node must be
     * followed by that VM's file nodes. Every exception, including a user stop at the login
     * prompt, ends up in the Throwable handler and is reported as an error.
     */
    public void restoreToOriginal(List dfsResult, JobInfo jobInfo) {
        // On other platforms it reports the error and returns before reading the list, so no node
        // is consumed.
        if (!BuildFlags.IS_WINDOWS) {
            String msg = jobContext.res.getMessage("VMWARE_SUPPORTED_ON_WINDOWS_ONLY");
            jobContext.reporter.error(msg);
            return;
        }

        // the first node is the hypervisor node
        if ( nextDfsNode( (List) dfsResult) == null) {
            // nextDfsNode returns null only when the thread is interrupted while waiting, so this
            // branch covers an interrupted wait.
            jobContext.reporter.error( jobContext.res.getMessage( jobContext.errorKey, jobInfo.getBackupSetName(), "Hypervisor node is missing from server"));
            jobContext.reporter.status( jobContext.res.getMessage( jobContext.errorKey, jobInfo.getBackupSetName(), "Hypervisor node is missing from server"), "", -1);
            return;
        }

        // connect to the VMWare server
        String[] params = resolveParams(jobInfo);
        // Index order matches resolveParams and setParams: destination type, PS option, login,
        // proxy, proxy port, password.
        String backupDestinationType = params[0];
        String usePSOption = params[1];
        String login = params[2];
        String proxy = params[3];
        String proxyPort = params[4];
        String password = params[5];
        Hypervisor hypervisor = null;

        try
        {
            try
            {
                hypervisor = SessionManager.getInstance( login, backupDestinationType, usePSOption, proxy, proxyPort, password, VMwareBackupManager.getInstance() );
            }
            catch (HypervisorException he1)
            {
                // Repeats until a session opens or the prompt comes back empty; each failed retry
                // is swallowed and the user is prompted again.
                user_retry_login:
                while (true)
                {
                    // invalid login so prompt user for new login and password
                    String[] retry = promptLogin();
                    // An empty array comes from promptLogin when no login dialog is configured or
                    // the user picks option 0.
                    if (retry.length == 0)
                    {
                        jobContext.reporter.reportMessage( jobContext.res.getMessage("RESTORE_STOP_BY_USER") );
                        jobContext.reporter.status( jobContext.res.getMessage("RESTORE_STOP_BY_USER"), "", -1);
                        throw new UserInterruptedException(jobContext.res.getMessage("USER_INTERRUPTED"));
                    }

                    try
                    {
                        String loginA = retry[0];
                        String passwordA = retry[1];

                        hypervisor = SessionManager.getInstance( jobContext.serverInfo.getHost(),
                                                                 backupDestinationType,
                                                                 usePSOption,
                                                                 loginA,
                                                                 passwordA,
                                                                 password,
                                                                 VMwareBackupManager.getInstance() );
                        break user_retry_login;
                    }
                    catch (HypervisorException he2)
                    {
                    }
                }
            }

            // Tag prefix for each submitted job; the VM name is appended in brackets, e.g.
            // "[restore_original_hypervisor][vm1]".
            String postJobSubmission = "[restore_original_hypervisor]";
            // Shared with every submitted task and used as the monitor for the final wait, so
            // additions happen under its lock.
            Set jobs = new HashSet(32);
            // Holds the next VM folder node. The inner loop sets it to the first node outside the
            // current folder; if that loop ends without such a node, it stays null and the outer
            // loop stops.
            DfsNode dfs = nextDfsNode( (List) dfsResult);
            while (dfs != null)
            {
                DfsNode vmFolderNode = dfs; // VM folder node
                dfs = null;

                // VM folder node on DFS => Root of what belongs to a single VM
                // Only deal with VM with data to restore

                if ( !"VMFOLDER_NODE".equals( vmFolderNode.getType())) break;

                String vmFolderKey = vmFolderNode.getPath();

                // The parsed metadata supplies the datastore paths checked below, plus vmName and
                // uuid.
                Map vmMeta = VMwareSizeUtil.parseMeta( vmFolderNode.getMeta());

                ///////////////////////////// CHECK DATASTORE  /////////////////////////////
                {
                    try
                    {
                        String misingDatastore = findMissingDatastore( vmMeta, hypervisor);
                        if ( misingDatastore != null) {
                            jobContext.reporter.error( jobContext.res.getMessage( jobContext.errorKey, jobInfo.getBackupSetName(),
                                                       "Missing " + misingDatastore + " from " + hypervisor.getHost() ) );
                            jobContext.reporter.status( jobContext.res.getMessage( jobContext.errorKey, jobInfo.getBackupSetName(),
                                                        "Missing " + misingDatastore + " from " + hypervisor.getHost() ) , "", -1);
                            // A missing datastore stops the whole restore, not just this VM. Jobs
                            // for earlier VMs were already submitted and are still waited for below.
                            break;
                        }
                    }
                    catch (HypervisorException ex)
                    {
                        jobContext.reporter.error( jobContext.res.getMessage( jobContext.errorKey, jobInfo.getBackupSetName(),
                                                   "Hypervisor error: " + hypervisor.getHost() + " " + ex.getMessage() ) );
                        jobContext.reporter.status( jobContext.res.getMessage( jobContext.errorKey, jobInfo.getBackupSetName(),
                                                    "Hypervisor error: " + hypervisor.getHost() + " " + ex.getMessage() ) , "", -1);
                        break;
                    }
                }

                
                String vmName = (String) vmMeta.get("vmName");
                String vmUUID = (String) vmMeta.get("uuid");

                jobContext.reporter.reportMessage( jobContext.res.getMessage( jobContext.infoKey, vmName, new Integer( -1)));
                jobContext.reporter.status( jobContext.res.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", jobContext.res.getMessage( jobContext.symbolKey)), vmName, -1 );

                // Collects the file nodes of this VM; it is passed to the task once the group
                // ends.
                ArrayList vmFiles = new ArrayList(64);

                while (true)
                {
                    // Blocks until a node is available. A null here means the wait was
                    // interrupted, and the loop ends without submitting a job for this VM.
                    DfsNode fileNode = nextDfsNode( (List) dfsResult);
                    if (null == fileNode)
                    {
                        break;
                    }

                    // Membership is a plain prefix test on the path. For example, with folder
                    // "/a", the node "/a/x.vmdk" is added, while a next folder "/b" ends the group
                    // and becomes the next dfs.
                    if (!fileNode.getPath().startsWith( vmFolderKey))
                    {
                        dfs = fileNode;

                        if (VMwareBackupManager.DEBUG)
                        {
                            StringBuilder sb = new StringBuilder(4096)
                                               .append( "[");
                            for (int i = 0; i < vmFiles.size(); i++)
                            {
                                DfsNode writtenNode = (DfsNode) vmFiles.get(i);
                                if (i > 0) sb.append( ", ");
                                sb.append( writtenNode.describe());
                            }
                            sb.append( "]");
                            System.out.println( "RestoreVMware: create postjob for " + vmName + " files: " + sb.toString());
                        }


                        // Submitted only once a node outside this folder arrives, so each VM's
                        // file list is complete before its task starts.
                        VmRestoreToHypervisorTask job = new VmRestoreToHypervisorTask( this, hypervisor, vmFolderNode, vmName, vmUUID, vmFiles, jobContext, jobs);

                        synchronized (jobs)
                        {
                            jobs.add( job);
                        }
                        
                        jobContext.jobManager.submit( job, "" + postJobSubmission + "[" + vmName + "]");
                        break;
                    }
                    else
                    {
                        vmFiles.add( fileNode);
                    }
                }
            }

            // wait till all jobs are finished
            synchronized (jobs)
            {
                // The timed wait rechecks the size at least every 60 seconds, so the loop ends
                // once the set is empty even if no notify arrives.
                while (jobs.size() > 0)
                {
                    if (VMwareBackupManager.DEBUG)
                    {
                        String hexThreadID = "#" + Thread.currentThread().getId() + ":" + Thread.currentThread().getName();

                        StringBuilder sbJobRemaining = new StringBuilder();
                        boolean first = true;
                        for (Iterator it = jobs.iterator(); it.hasNext();)
                        {
                            if (first) first = false;
                            else sbJobRemaining.append( ", ");

                            VmRestoreToHypervisorTask nextjob = (VmRestoreToHypervisorTask) it.next();
                            sbJobRemaining.append( nextjob.getTaskId());
                        }

                        System.out.println( hexThreadID + " RestoreVmwareVmToOriginalHypevisorJob: still waiting for jobs ["
                                            + sbJobRemaining.toString() + "]");
                    }

                    jobs.wait( 60000L);
                }
            }
        }
        catch (Throwable th)
        {
            // The full stack trace goes to the error report, while the status line gets only the
            // exception class and message.
            StringWriter sw = new StringWriter();
            th.printStackTrace( new PrintWriter( sw));
            jobContext.reporter.error( "" 
                                       + jobContext.res.getMessage( jobContext.errorKey, "(" + th.getClass().getName()) 
                                       + ") " + th.getMessage() + "\n" + sw.toString());
            jobContext.reporter.status( "" 
                                                      + jobContext.res.getMessage( jobContext.errorKey, "(" + th.getClass().getName())
                                                      + ") " + th.getMessage(), "", -1);
        }
        finally
        {
            // Runs on every exit path, including the stop for a missing datastore or a
            // hypervisor error.
            com.ixdaria.afc.util.CleanupUtil.cleanup(jobContext.workDir);
        }
    }

    /**
     * Polls the shared list and waits up to 700 ms on its monitor between checks until an entry
     * appears. It then removes and returns the head, so every node is consumed exactly once and in
     * order. An interrupt restores the thread's interrupt flag and returns null.
     */
    private DfsNode nextDfsNode(List dfsResult)
    {
        DfsNode node = null;

        while (dfsResult.size() <= 0)
        {
            synchronized (dfsResult)
            {
                try
                {
                    dfsResult.wait( 700L);
                }
                catch (InterruptedException ie)
                {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        node = (DfsNode) dfsResult.remove(0);
        if (VMwareBackupManager.DEBUG)
        {
            String hexThreadID = "#" + Thread.currentThread().getId() + ":" + Thread.currentThread().getName();
            System.out.println( hexThreadID + " RestoreVMware: nextNodeFromDfst(List): consume cached dfs: "
                                + (null == node ? "NULL" : node.describe()));
        }

        return node;
    }

    /////////////////////////////////
    // Asking user for confirmation
    /////////////////////////////////

    private int showPowerOffReplaceDialog(String vmName) {
        // Asks the user whether to power off and replace the named VM. The raw answer from
        // showConfirm is passed back unchanged to the caller of askPowerOffReplace.
        int answer = jobContext.showConfirm(2,
                                            jobContext.res.getMessage("VMWARE_CONFIRM_REPLACE_VM_TITLE"),
                                            "",
                                            "",
                                            jobContext.res.getMessage("VMWARE_CONFIRM_POWEROFF_AND_REPLACE_VM", vmName));
        return answer;
    }

    private int showReplaceDialog(String vmName) {
        // Same confirmation as the power-off dialog, but with the message for replacing a VM that
        // needs no power-off.
        int answer = jobContext.showConfirm(2,
                                            jobContext.res.getMessage("VMWARE_CONFIRM_REPLACE_VM_TITLE"),
                                            "",
                                            "",
                                            jobContext.res.getMessage("VMWARE_CONFIRM_REPLACE_VM", vmName));
        return answer;
    }

    /**
     * Returns {username, password} from the configured login dialog, or an empty array when there
     * is no dialog or the user picks option 0.
     */
    private String[] promptLogin() {
        if( jobContext.VMWARE_LOGIN_DIALOG == null ) {
            return new String[] {};
        }
        int selected = jobContext.VMWARE_LOGIN_DIALOG.show(
            jobContext.res.getMessage("VMWARE_LOGIN_FAILED_TITLE"),
            jobContext.res.getMessage("VMWARE_LOGIN_INFO_REQUEST"),
            jobContext.res.getMessage("VMWARE_LOGIN_ABORT_OPTIONS"),
            jobContext.res.getMessage("VMWARE_USERNAME"),
            jobContext.res.getMessage("VMWARE_PASSWORD"));
        if( selected == 0 ) return new String[] {};
        return new String[] { jobContext.VMWARE_LOGIN_DIALOG.getUsername(), jobContext.VMWARE_LOGIN_DIALOG.getPassword() };
    }

    private int showManualShutdownDialog(String vmName) {
        // Returns 0 when no manual-shutdown dialog is configured, so callers get the same value as
        // that choice in the dialog.
        if( jobContext.VMWARE_MANUAL_SHUTDOWN_DIALOG == null ) {
            return 0;
        }
        return jobContext.VMWARE_MANUAL_SHUTDOWN_DIALOG.show(
            jobContext.res.getMessage("VMWARE_VM_AUTO_SHUTDOWN_GUEST_FAILED", vmName),
            jobContext.res.getMessage("VMWARE_VM_MANUAL_SHUTDOWN_INSTRUCTION", vmName)
        );
    }

    /**
     * Looks at every metadata key starting with "datastore" and returns a description of the first
     * path, in the map's key order, that matches no datastore on the hypervisor. It returns null
     * when all match or there are no such keys. For example, {datastore0="[ds1]"} with one
     * hypervisor datastore at "[ds1]" gives null.
     */
    private String findMissingDatastore( Map vmMeta, BackupSource hypervisor) throws HypervisorException {
        Datastore2[] datastores = hypervisor.getDatastores();
        for (Iterator it = vmMeta.keySet().iterator(); it.hasNext();)
        {
            String key = (String) it.next();
            if ( !key.startsWith( "datastore")) continue;

            boolean found = false;
            String dsPath = (String) vmMeta.get( key);
            for (int i = 0; i < datastores.length; i++)
            {
                if ( dsPath.equals( datastores[ i].getPath())) {
                    found = true;
                    break;
                }
            }

            if ( !found) {
                return "Datastore at path " + dsPath;
            }
        }
        return null;
    }

    protected void reportMessage(String msg)
    {
        // Sends the message both to the report log and to the status line under the job title key.
        jobContext.reporter.info(jobContext.res.getMessage("BS_GENERAL_MSG", jobContext.jobTitleKey, msg));
        jobContext.reporter.status(jobContext.jobTitleKey, msg, -1);
    }

    /**
     * With no cached params, builds a new array from the backup set's profile on every call. The
     * login slot is filled with the server host.
     */
    protected String[] resolveParams(JobInfo jobInfo) {
        if (cachedParams != null)
        {
            return cachedParams;
        }

        BackupParams backupParams = jobContext.backupManager.getProfile().getBackupParams(jobInfo.getBackupSetId());
        String[] params = new String[]{backupParams.getBackupDestinationType(), backupParams.getUsePSOption(), jobContext.serverInfo.getHost(), backupParams.getProxy(),
                                       backupParams.getProxyPort(), backupParams.getPassword()};
        return params;
    }

    public void setParams(String backupDestinationType,
                          String usePSOption,
                          String login,
                          String proxy,
                          String proxyPort,
                          String password) {

        // Later calls to resolveParams return exactly this array, so the argument order must match
        // the indices read in restoreToOriginal.
        cachedParams = new String[]{backupDestinationType, usePSOption, login, proxy, proxyPort, password};
    }

    /**
     * Static, so one lock object is shared by all instances and their tasks in this JVM.
     */
    private static final Object lock = new Object();

    static Object getLock()
    {
        return lock;
    }

    /**
     * Static and unsynchronized here; any locking is up to callers, for example through getLock.
     */
    private static VmRestoreToHypervisorTask currentJob = null;

    static VmRestoreToHypervisorTask getCurrentJob()
    {
        return currentJob;
    }

    static VmRestoreToHypervisorTask setCurrentJob(VmRestoreToHypervisorTask _currentJob)
    {
        VMwareRestoreToOriginal.currentJob = _currentJob;
        // Returns its argument, so a caller can set and use the job in one expression.
        return _currentJob;
    }

    /**
     * Static bridges that let other classes in the package open this instance's private dialogs
     * for a given VM.
     */
    static int askPowerOffReplace(VMwareRestoreToOriginal host, String vmName) {
        return host.showPowerOffReplaceDialog(vmName);
    }

    static int askManualShutdown(VMwareRestoreToOriginal host, String vmName) {
        return host.showManualShutdownDialog(vmName);
    }

    static int askReplace(VMwareRestoreToOriginal host, String vmName) {
        return host.showReplaceDialog(vmName);
    }
}
