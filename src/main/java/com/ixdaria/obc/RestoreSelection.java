package com.ixdaria.obc;

import java.io.File;
import java.util.ArrayList;

/**
 * What a restore takes from one backup set, as the restore screens and jobs name it: the set, the
 * backup job browsed, the paths chosen and left out; CopyConfig is the selection itself.
 */
public interface RestoreSelection
{
	public ServerInfo3 getOptions();

	/** The backup set's id. */
	public String getOwnerId();

	public String getLabel();

	public String getType();

	public String getBasePath();

	public void setBasePath(String basePath);

	public ArrayList getSelectedPaths();

	public ArrayList getExcludedPaths();

	public ArrayList getBackupDirs();

	public File getSetDir();

	public File getSetFolder();

	/** Whether the restored files get their permissions back. */
	public boolean isEnabled();

	public void setEnabled(boolean enabled);
}
