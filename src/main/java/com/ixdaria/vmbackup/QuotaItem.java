package com.ixdaria.vmbackup;

import com.ixdaria.encryptedio.BackupSet;

import org.w3c.dom.Element;

/**
 * The backup set as the application backups see it: which paths it takes and where the
 * database tools are.
 */
public class QuotaItem extends BackupSet
{
	public QuotaItem(Element element)
	{
		super(element);
	}

	/** Whether the backup set takes this path, by its filters and its selected and left-out paths. */
	public boolean isPathIncluded(String path)
	{
		return isSelected(path);
	}

	/** The directory of the database tools, or the tool itself. */
	public String getMySqlBinDir()
	{
		return getBinDir();
	}
}
