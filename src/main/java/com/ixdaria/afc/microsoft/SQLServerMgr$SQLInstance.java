package com.ixdaria.afc.microsoft;

/**
 * An SQL Server instance as SQLServerMgr lists it: its name and whether it runs on this computer.
 */
public class SQLServerMgr$SQLInstance
{
	private String instanceName;

	private boolean local;

	public SQLServerMgr$SQLInstance(String instanceName, boolean local)
	{
		this.instanceName = instanceName;
		this.local = local;
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public boolean isLocal()
	{
		return local;
	}
}
