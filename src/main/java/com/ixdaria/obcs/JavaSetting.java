package com.ixdaria.obcs;

import java.io.File;
import java.io.IOException;

/**
 * Heap sizes (in MB) of the child Java processes, from config.ini of the application home
 * (app.system.ui.vm.opt.xms / .xmx); 32 and 384 when the file or a key is absent.
 */
public class JavaSetting
{
	private String minHeapSize = "32";
	private String maxHeapSize = "384";

	public JavaSetting(File appDir) throws IOException
	{
		File ini = new File(appDir, "config.ini");

		if (ini.exists())
		{
			com.ixdaria.backup.ConfigFile c = new com.ixdaria.backup.ConfigFile(ini);
			c.load();

			if (c.getAttribute("app.system.ui.vm.opt.xms") != null)
			{ minHeapSize = c.getAttribute("app.system.ui.vm.opt.xms"); }

			if (c.getAttribute("app.system.ui.vm.opt.xmx") != null)
			{ maxHeapSize = c.getAttribute("app.system.ui.vm.opt.xmx"); }
		}
	}

	public String getMinHeapSize()
	{ return minHeapSize; }

	public String getMaxHeapSize()
	{ return maxHeapSize; }
}
