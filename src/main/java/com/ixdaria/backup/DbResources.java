package com.ixdaria.backup;

/**
 * The texts of the database backups, from the bundle DbRes; as with UIResources, a key without a
 * text gives the key itself back.
 */
public class DbResources extends UIResources
{
	private static final DbResources res = new DbResources();

	public DbResources()
	{
		super("DbRes");
	}

	public static DbResources getRes()
	{
		return res;
	}
}
