/*
 * Wraps one vSphere managed entity as a tree node that holds its validity status and child nodes.
 * The inventory path is computed once in the constructor, while the display name is asked of the
 * helper on every call. Valid and ClusterSomeHostsNotSupport count as valid, and usable also
 * admits DummyFolder.
 */
package com.ixdaria.vmbackup;

import com.vmware.vim25.mo.ManagedEntity;

public class VMHostEntityNode
{
	private VCenterInventory helper;

	private ManagedEntity entity;

	private String path;

	private EntityStatus status;

	private VMHostEntityNode[] children;

	public VMHostEntityNode(VMHostVCenter vsphere, VCenterInventory helper,
			ManagedEntity entity, EntityStatus status,
			VMHostEntityNode[] children)
	{
		this.vsphere = vsphere;
		this.helper = helper;
		this.entity = entity;
		this.status = status;
		this.children = children;

		// Computed once, after the fields are set, so getPath needs no helper call.
		this.path = helper.getInventoryLocation(entity);
	}

	public ManagedEntity getEntity()
	{
		return entity;
	}

	public boolean isValid()
	{
		return (status == EntityStatus.Valid || status == EntityStatus.ClusterSomeHostsNotSupport);
	}

	public boolean isUsable()
	{
		return (isValid() || status == EntityStatus.DummyFolder);
	}

	public EntityStatus getStatus()
	{
		return status;
	}

	public VMHostEntityNode[] getChildren()
	{
		return children;
	}

	public String getPath()
	{
		return path;
	}

	public String getEntityDisplayName()
	{
		return helper.getEntityName(entity);
	}

	final VMHostVCenter vsphere;
}
