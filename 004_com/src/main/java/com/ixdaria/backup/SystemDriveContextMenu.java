/*
 * On Windows, after the superclass has built the menu, disables the checkbox for a node whose user
 * object is the File with path C:\.
 */
package com.ixdaria.backup;

import java.awt.Font;
import java.io.File;

public class SystemDriveContextMenu extends TableSizeRenderer
{
	protected SystemDriveContextMenu()
	{
	}

	protected final BaseTableRenderer buildMenuFor(BaseTreeNode obj,
	                                             Font f, boolean isHeaderMenu)
	{
		super.buildMenuFor(obj, f, isHeaderMenu);

		if (PlatformFlags.isWindows)
		{
			if (obj != null)
			{
				Object obj2 = obj.getUserObject();
				if (obj2 != null)
				{
					if (obj2 instanceof File && "C:\\".equals(((File)obj2).getPath()))
					{
						checkBox.setEnabled(false);
					}
				}
			}
		}

		return this;
	}

}
