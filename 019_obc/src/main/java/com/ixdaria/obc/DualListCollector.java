/*
 * PairHandler that appends each pair to two parallel linked lists, so index i of keys and index i
 * of values came from the same call; duplicates are kept.
 */
package com.ixdaria.obc;

import java.util.LinkedList;
import java.util.List;

class DualListCollector
    implements PairHandler
{
    DualListCollector(VMwareVmBackupTask owner0)
    {
        owner = owner0;
        keys = new LinkedList();
        values = new LinkedList();
    }
    
    public void handlePair(String k, String v)
    {
        keys.add(k);
        values.add(v);
    }
    
    public List keys;
    public List values;
    private final VMwareVmBackupTask owner;
}
