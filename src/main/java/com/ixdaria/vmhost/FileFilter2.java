package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.DecryptOptions;

/**
 * The filter a decrypt lists files through, read under the names the decrypt library uses.
 */
public class FileFilter2 extends DecryptOptions
{
	public FileFilter2(String filterPattern, String filterMode, String filterTarget)
	{
		super(filterPattern, filterMode, filterTarget);
	}

	public String getFilterPattern()
	{
		return getMatchPattern();
	}

	public String getFilterMode()
	{
		return getMatchType();
	}

	public String getFilterTarget()
	{
		return getMatchTarget();
	}
}
