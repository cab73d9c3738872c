/*
 * PathHandler that adds every string it receives to the owner's independentDisks collection and
 * ignores the session.
 */
package com.ixdaria.obc;

class ErrorCollector
    implements PathHandler
{
    ErrorCollector(VMwareVmBackupTask owner0)
    {
        owner = owner0;
    }
    
    public void handlePath(RemoteAccess session, String error)
    {
        owner.independentDisks.add(error);
    }
    
    private final VMwareVmBackupTask owner;
}
