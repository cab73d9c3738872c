package com.ixdaria.backup;

import com.vmware.vim25.mo.ManagedEntity;

/**
 * node of a managed entity tree, with its state and child nodes
 */
public class VmEntityNode
{
	private InventoryHelper	resolver;		// the owner resolver
	private ManagedEntity	entity;
	private String			path;
	private EntityState		state;
	private VmEntityNode	children[];

	final VCenterConnection owner;

	public VmEntityNode(VCenterConnection owner, InventoryHelper resolver, ManagedEntity entity, EntityState toolState, VmEntityNode[] children)
	{
		this.owner		= owner;
		this.resolver	= resolver;
		this.entity		= entity;
		this.state		= toolState;
		this.children	= children;
		this.path		= resolver.getPath(entity);
		if(this.path == null || "".equals(this.path))
		{
			// fall back to the owner's instance name
			this.path	= owner.getInstanceName();
		}
	}

	public ManagedEntity getEntity()
	{
		return entity;
	}

	/**
	 * @return true if the state is Valid or ClusterSomeHostsNotSupport
	 */
	public boolean isValid()
	{
		return (this.state == EntityState.Valid) || (this.state == EntityState.ClusterSomeHostsNotSupport);
	}

	/**
	 * @return true if isValid or the state is DummyFolder
	 */
	public boolean isValidOrDummy()
	{
		return this.isValid() || (this.state == EntityState.DummyFolder);
	}

	public EntityState getState()
	{
		return state;
	}

	public VmEntityNode[] getChildren()
	{
		return children;
	}

	public String getPath()
	{
		return path;
	}

	public String getName()
	{
		return resolver.getName(entity);
	}
}
