/*
 * RemoteCopyHandler whose handleCopy returns at once for every call, so nothing is copied or
 * recorded.
 */
package com.ixdaria.obc;

class NoOpFileCopyHandler
    implements RemoteCopyHandler
{
    NoOpFileCopyHandler(VMwareVmBackupTask owner0)
    {
        owner = owner0;
    }
    
    public void handleCopy(RemoteAccess session, String parentPath, String name)
    {
    }
    
    private final VMwareVmBackupTask owner;
}
