/*
 * Backs up a vCenter network as a configuration item. serialize writes the base item and then an
 * EntityLink to the network's datacenter, and deserialize reads that link back and adds it to
 * entries. A network is never created on restore: isValid just returns true and isEnabled false.
 * checkEntity adopts an existing network and, when contents are requested, moves it into the
 * resolved parent folder. Equality compares checksums only.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.backup.ObjectType;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.Task;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

/**
 * Network
 */

public class NetworkItem extends ManagedEntityConfig
{
    private static final EntityType type = EntityType.Network;

    private EntityLink link;
    private Network network;

    // ---------------  NetworkItem Implementation ---------------
    private NetworkItem(VCenterInventory context, Network n, ConfigSource src)
    {
        // The network is assigned before initialize(src) runs, so any getManagedObject call made
        // during initialization sees the live network rather than null.
        this(context, (short)0, 0, 0, "<INIT>", EMPTY_BYTES);

        network = n;

        initialize(src);
    }

    NetworkItem(VCenterInventory context, short version, int seq, int checksum, String name, byte[] info)
    {
        super(context, version, seq, checksum, name, info);
    }

    public static NetworkItem create(VCenterInventory context, Network n, ConfigSource src)
    {
        // A null context or network gives null instead of an item.
        if (context == null || n == null)
            return null;

        return new NetworkItem(context, n, src);
    }

    @Override
    public EntityType getEntityType() { return type; }
    @Override
    public String getEntityName() { return ObjectType.SwitchNetwork.toString(); }
    @Override
    public String getMoType() { return "Network"; }
    @Override
    public Network getManagedObject() { return network; }
    @Override
    public Network getManagedEntity() { return getManagedObject(); }

    @Override
    public ManagedEntity matchEntity(ManagedEntity e)
    {
        if (e == null || !(e instanceof Network))
            return null;
        else
            return super.matchEntity(e);
    }

    @Override
    public ManagedEntity findEntity()
    {
       // Searches by display name under the datacenter that the link resolved; link is assigned
       // only by serialize or deserialize, so one of them must have run first.
       return searchEntity(link.getEntity(), getDisplayName());
    }

    @Override
    public boolean matchesEntity(ManagedEntity e)
    {
        if (e instanceof Network)
        {
            try
            {
                ConfigSource filterSource = ConfigSource.create();
                filterSource.addName(this.getName2());

                // The candidate is rebuilt through create with a source limited to this item's
                // name, then compared by equals, which checks only checksums; any exception counts
                // as no match.
                return equals(create(getContext(), (Network)e, filterSource));
            }
            catch (Exception x)
            {
                return false;
            }
        }
        return false;
    }

    @Override
    public ArrayList listEntities(boolean details) { return null; }

    @Override
    public boolean isEnabled() { return false; }
    @Override
    public boolean isValid() { return true; }

    public boolean applyNetwork(Network n, boolean contents, boolean compare)
    {
        if (n == null)
            return false;

        // The new network replaces the old one before the move is tried, so it stays assigned even
        // when the move fails.
        network = n; // new managed entity

        try {
            if (contents)
            {
                ManagedEntity parent = getResolvedEntity();

                // The move happens only when the resolved parent is a Folder; otherwise the
                // contents request does nothing.
                if (parent != null && parent instanceof Folder)
                {
                    Task t = ((Folder)parent).moveIntoFolder_Task(new ManagedEntity[] {network});

                    // A failed move task logs the task's fault and returns false, whereas an
                    // exception is logged and still returns true.
                    if (getContext().waitForTaskSuccess(t) == false)
                    {
                        logConfigError(t.getTaskInfo().error.fault, "");
                        return false;
                    }
                }
            }
            if (compare)
                super.isInSync();
        }
        catch (Exception e)
        {
            logConfigError(e, "");
        }

        return true;
    }

    @Override
    public boolean isSelected()
    {
       return true;
    }

    @Override
    public void serialize(DataOutput out)
    {
        super.serialize(out);

        // The link points at the network's datacenter, not at the network itself, which is what
        // findEntity searches under.
        link = new EntityLink(getContext(), getContext().getDatacenter(network));
        link.writeState(out);
    }

    @Override
    public void deserialize(DataInput in)
    {
        super.deserialize(in);

        link = new EntityLink(getContext(), (ManagedEntity)null);
        link.readState(in);
        entries.add(link);
    }

	@Override
	public boolean canExport()
	{
		return false;
	}

    @Override
    public boolean equals(Object o)
    {
        if (o == null)
            return false;
        if (!(o instanceof NetworkItem))
            return false;

        NetworkItem v2 = (NetworkItem) o;

        return this.checksum == v2.checksum;
    }

    @Override
    public boolean checkEntity(ManagedEntity e, boolean contents, boolean compare)
    {
        return this.applyNetwork((Network)e, contents, compare);
    }
}
