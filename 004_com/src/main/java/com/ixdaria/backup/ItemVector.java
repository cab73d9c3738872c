/*
 * A Vector whose addItem appends a BackupSetInfo; reads use the inherited Vector methods.
 */
package com.ixdaria.backup;

import java.util.Vector;

public class ItemVector extends Vector
{
    public ItemVector(int initialCapacity, int capacityIncrement)
    {
        super(initialCapacity, capacityIncrement);
    }

    public final void addItem(BackupSetInfo info)
    {
        this.addElement(info);
    }
}
