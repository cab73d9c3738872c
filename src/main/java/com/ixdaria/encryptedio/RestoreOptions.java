package com.ixdaria.encryptedio;

/**
 * The advanced options a restore is started with.
 */
public class RestoreOptions
{
	/**
	 * The options of the restored source's own kind (the restorer's), or null.
	 */
	protected RestoreOptions sourceOptions = null;

	public void setSourceOptions(RestoreOptions sourceOptions)
	{
		this.sourceOptions = sourceOptions;
	}
}
