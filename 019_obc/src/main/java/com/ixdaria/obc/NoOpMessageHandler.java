/*
 * MessageHandler that discards every message, producing no event or log entry.
 */
package com.ixdaria.obc;

class NoOpMessageHandler
    implements MessageHandler
{
    NoOpMessageHandler(VMwareVmBackupTask owner0)
    {
        owner = owner0;
    }
    
    public void handleMessage(String message)
    {
    }
    
    private final VMwareVmBackupTask owner;
}
