/*
 * Package-visible holder for one copy destination of a VMwareVmBackupTask, with getters for its
 * enabled flag and path.
 */
package com.ixdaria.obc;

class CopyTarget
    implements BackupCursor
{
    public boolean isEnabled()
    {
        return enabled;
    }
    
    public String getPath()
    {
        return path;
    }
    
    private CopyTarget(VMwareVmBackupTask owner0, boolean enabled0, int retryCount0, String path0, String remoteParent, String cacheParent)
    {
        owner = owner0;
        enabled = enabled0;
        retryCount = retryCount0;
        path = path0;
        remotePath = remoteParent;
        // The arguments are stored under other names: remoteParent becomes remotePath and
        // cacheParent becomes label.
        label = cacheParent;
    }
    
    /**
     * The EmptyMarker argument is not used; it only gives this overload a signature distinct from
     * the private constructor.
     */
    CopyTarget(VMwareVmBackupTask owner0, boolean enabled0, int retryCount0, String path0, String remoteParent, String cacheParent, EmptyMarker marker)
    {
        this(owner0, enabled0, retryCount0, path0, remoteParent, cacheParent);
    }
    
    boolean enabled;
    int retryCount;
    String path;
    String remotePath;
    String label;
    private final VMwareVmBackupTask owner;
}
