/*
 * Stores and restores a ResourceConfigSpec as nested optional records. A spec holds its change
 * version plus CPU and memory allocations. Each allocation holds its reservation, expandable flag,
 * limit and shares, and each shares record holds a count and a level ordinal. Every level is
 * guarded by a presence marker, so a null part at any depth is read back as null; read order
 * mirrors write order exactly.
 */
package com.ixdaria.vmbackup;

import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.SharesInfo;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * ResourceConfigItem stores to restore a Resource Configuration Spec including CPU and Memory Allocation
 */

public class ResourceConfigItem extends BaseItem implements Persistable
{
    private ResourceConfigSpec spec;

    public ResourceConfigItem(VCenterInventory context, ResourceConfigSpec s)
    {
        super(context);

        spec = s;
    };

    public ResourceConfigSpec getSpec()
    {
       return spec;
    }

    @Override
    public void writeState(DataOutput out)
    {
       writeSpec(out, spec);
    }

    public void readState(DataInput in)
    {
       spec = readSpec(in, (ResourceConfigSpec)null);
    }

    private void writeSpec(DataOutput out, ResourceConfigSpec r)
    {
        if (!writeNotNull(out, r))
            return;

        // The change version is kept in the stream, but ResourcePoolItem.applyPool replaces it
        // with the live pool's value before updating.
        writeString(out, r.getChangeVersion());
        writeAllocation(out, r.getCpuAllocation());
        writeAllocation(out, r.getMemoryAllocation());
    }

    private ResourceConfigSpec readSpec(DataInput in, ResourceConfigSpec r)
    {
        if (!readNotNull(in))
            return null;

        ResourceConfigSpec r2 = new ResourceConfigSpec();

        r2.setChangeVersion(readString(in, (String)null));
        r2.setCpuAllocation(readAllocation(in, (ResourceAllocationInfo)null));
        r2.setMemoryAllocation(readAllocation(in, (ResourceAllocationInfo)null));

        return r2;
    }

    private void writeAllocation(DataOutput out, ResourceAllocationInfo r)
    {
        if (!writeNotNull(out, r))
            return;

        // Reservation and limit are read back with a null default, which matches how
        // readAllocation restores a missing value.
        writeLong(out, r.getReservation());
        writeBooleanObject(out, r.getExpandableReservation());
        writeLong(out, r.getLimit());
        writeShares(out, r.getShares());
    }

    private ResourceAllocationInfo readAllocation(DataInput in, ResourceAllocationInfo r)
    {
        if (!readNotNull(in))
            return null;

        ResourceAllocationInfo r2 = new ResourceAllocationInfo();

        r2.setReservation(readLong(in, (Long)null));
        r2.setExpandableReservation(readBooleanObject(in, (Boolean)null));
        r2.setLimit(readLong(in, (Long)null));
        r2.setShares(readShares(in, (SharesInfo)null));

        return r2;
    }

    private void writeShares(DataOutput out, SharesInfo r)
    {
        if (!writeNotNull(out, r))
            return;

        writeInt(out, r.getShares());
        writeOrdinal(out, r.getLevel());
    }

    private SharesInfo readShares(DataInput in, SharesInfo r)
    {
        if (!readNotNull(in))
            return null;

        SharesInfo r2 = new SharesInfo();

        r2.setShares(readInt(in, 0));

        // A negative ordinal restores a null level; any other value is used as an index into
        // sharesLevels.
        short level = readOrdinal(in);

        r2.setLevel((level < 0) ? null : sharesLevels[level]);

        return r2;
    }
}
