package com.ixdaria.encryptedio;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Collects the .vmx files that a file of a VMware team lists; a relative path is taken from the
 * folder of the team's file.
 */
class VmxPathParser extends InventoryListParser
{
	private final String parentPath;

	VmxPathParser(VmHost host, String parentPath, List vmxPaths)
	{
		super(host, vmxPaths);
		this.parentPath = parentPath;
	}

	protected void found(String value)
	{
		if (!value.toLowerCase(Locale.US).endsWith(".vmx"))
		{
			return;
		}
		File file = new File(value);
		String path = file.isAbsolute() || parentPath == null ? value : new File(parentPath, value).getPath();
		if (!files.contains(path))
		{
			files.add(path);
		}
	}
}
