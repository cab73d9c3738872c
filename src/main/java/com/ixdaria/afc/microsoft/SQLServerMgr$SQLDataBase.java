package com.ixdaria.afc.microsoft;

/**
 * A database as SQLServerMgr lists it: its name and its recovery model (""
 * when unknown).
 */
public class SQLServerMgr$SQLDataBase
{
	private String dataBaseName;

	private String mode;

	public SQLServerMgr$SQLDataBase(String dataBaseName, String mode)
	{
		this.dataBaseName = dataBaseName;
		this.mode = mode;
	}

	public String getDataBaseName()
	{
		return dataBaseName;
	}

	public String getMode()
	{
		return mode;
	}

	public void setMode(String mode)
	{
		this.mode = mode;
	}
}
