/*
 * Tree node for a SQL Server database. It carries an optional alias and database object set
 * through its setters, and treats a File user object named tempdb, in any letter case, as the temp
 * database. Such a node reports no children and is the only case isSystemDb calls a system
 * database. Nodes never expand, clearChildren does nothing, and createChild builds children of the
 * same class that share this node's owner.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.SQLServerMgr;

import java.io.File;

import javax.swing.Icon;

public class SQLDatabaseTreeNode extends DatabaseTreeNodeBase
{
	/**
	 * Passed unchanged to every child built in createChild.
	 */
	private final xld owner;

	String alias;
	SQLServerMgr.SQLDataBase database;

	public SQLDatabaseTreeNode(xld owner, Object userObject)
	{
		super(userObject);
		this.owner = owner;
		this.alias = null;
		this.database = null;
	}

	public SQLDatabaseTreeNode(xld owner, File db, BackupSetInfo setInfo, boolean isPrimary)
	{
		super(db, setInfo, isPrimary);
		this.owner = owner;
		this.alias = null;
		this.database = null;
	}

	public SQLDatabaseTreeNode(xld owner, Object userObject, BackupSetInfo setInfo, Icon displayIcon, String displayName, boolean removable, boolean renamable)
	{
		super(userObject, setInfo, displayIcon, displayName, removable, renamable, false);
		this.owner = owner;
		this.alias = null;
		this.database = null;
	}

	public final SQLServerMgr.SQLDataBase getDatabase()
	{
		return this.database;
	}

	public final void setDatabase(SQLServerMgr.SQLDataBase sqlDataBase)
	{
		this.database = sqlDataBase;
	}

	public final String getAlias()
	{
		return this.alias;
	}

	public final void setAlias(String string)
	{
		this.alias = string;
	}

	public final int getChildNodeCount()
	{
		if (isTempDb()) return 0;

		return super.getChildNodeCount();
	}

	public final boolean isSystemDb()
	{
		if (isTempDb()) return true;

		return false;
	}

	/**
	 * Example: a File named TempDB lowers to tempdb and gives true. A null or non-File user object
	 * gives false.
	 */
	public final boolean isTempDb()
	{
		if (this.userObject != null && this.userObject instanceof File)
		{
			String dbName = ((File) this.userObject).getName().toLowerCase();

			if ("tempdb".equals(dbName))
			{
				return true;
			}
			return false;
		}
		return false;
	}

	public final boolean isExpandable()
	{
		return false;
	}

	protected final void clearChildren()
	{
	}

	/**
	 * A File user object gets the constructor that also takes this node's backup set and the temp
	 * flag; any other object gets the plain one.
	 */
	protected final DatabaseTreeNodeBase createChild(Object userObject, boolean isTemp)
	{
		if (userObject instanceof File)
			return new SQLDatabaseTreeNode(this.owner, (File) userObject, this.backupSet, isTemp);
		return new SQLDatabaseTreeNode(this.owner, userObject);
	}
}
