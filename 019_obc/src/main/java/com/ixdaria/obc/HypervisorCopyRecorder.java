/*
 * RemoteCopyCallback that copies one remote entry under the same name into sourcePath through the
 * owner's static copyWithRetry. It then records parentPath plus name in the shared fileList. A
 * failure becomes an IOException carrying the path, the cause message and the cause itself, and it
 * leaves handleCopy unchecked even though the interface declares none.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.vmware.VMwareBackupManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import com.ixdaria.backup.CancelCheck;

class HypervisorCopyRecorder
    implements RemoteCopyCallback
{
    public HypervisorCopyRecorder(VMwareVmBackupTask owner0, String sourcePath0, List fileList0, CancelCheck hypervisorOptions0)
    {
        owner = owner0;
        sourcePath = sourcePath0;
        fileList = fileList0;
        hypervisorOptions = hypervisorOptions0;
    }
    
    public void handleCopy(RemoteAccess session, String parentPath, String name)
    {
        try
        {
            VMwareVmBackupTask.copyWithRetry(owner, session, parentPath, name, sourcePath, name, new ArrayList(1), hypervisorOptions);
            // The path is recorded only after the copy returns normally, and by plain
            // concatenation, so "/vol/vm1/" and "b.vmx" give "/vol/vm1/b.vmx".
            fileList.add((new StringBuffer()).append(parentPath).append(name).toString());
            return;
        }
        catch(IOException e)
        {
            if(VMwareBackupManager.DEBUG)
                System.out.println((new StringBuffer("Cannot remote copy ")).append(parentPath).append(name).append("\n------------------------------------------\n").append(e.getMessage()).toString());
            IOException ioe = new IOException((new StringBuffer("Cannot remote copy ")).append(parentPath).append(name).append("\n------------------------------------------\n").append(e.getMessage()).toString());
            ioe.initCause(e);
            // The erased cast lets the checked IOException escape unchanged; the declared
            // RuntimeException result exists only so the statement can be written as a throw.
            throw HypervisorCopyRecorder.<RuntimeException>rethrowUnchecked(ioe);
        }
    }
    
    // Rethrows a checked exception that handleCopy does not declare.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
    
    String sourcePath;
    List fileList;
    CancelCheck hypervisorOptions;
    private final VMwareVmBackupTask owner;
}
