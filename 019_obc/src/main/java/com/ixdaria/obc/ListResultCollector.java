/*
 * ResultHandler that turns each result into a "name=url" entry and adds each independent-disk path
 * it is given to the owner's independentDisks collection.
 */
package com.ixdaria.obc;

import java.util.LinkedList;
import java.util.List;

class ListResultCollector
    implements ResultHandler
{
    ListResultCollector(VMwareVmBackupTask owner0)
    {
        owner = owner0;
        entries = new LinkedList();
    }
    
    public void handleResult(Datastore2 store)
    {
        // Any Datastore2 that is not a DatastoreVolume makes this cast throw ClassCastException.
        DatastoreVolume volume = (DatastoreVolume)store;
        entries.add((new StringBuffer()).append(volume.name).append("=").append(volume.getUrl()).toString());
    }
    
    public void handlePath(RemoteAccess session, String error)
    {
        owner.independentDisks.add(error);
    }
    
    List entries;
    private final VMwareVmBackupTask owner;
}
