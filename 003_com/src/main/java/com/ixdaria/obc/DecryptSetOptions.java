/*
 * Copy settings for a decrypt set: the description is the options' database name, and both folder
 * getters place the set under a DecryptSet directory.
 */
package com.ixdaria.obc;

import java.io.File;

public class DecryptSetOptions extends CopyConfig
{
	public DecryptSetOptions(BackupContext context, ServerInfo3 serverInfo)
	{
		super(context, serverInfo);
	}

	public final String getDescription2()
	{
		return options.getDatabaseName();
	}

	public final File getSetDir()
	{
		File setFolder = new File(context.getHomeDir(), "DecryptSet");
		return new File(setFolder, this.setId);
	}

	/**
	 * Builds a new instance on a cloned ServerInfo3, then carries over the id, path lists, file
	 * entries, enabled flag and base path.
	 */
	public final Object clone()
	{
		DecryptSetOptions options2 = new DecryptSetOptions(this.context,
				(ServerInfo3) this.options.clone());
		options2.setId = this.setId;
		options2.selectedPaths = this.copySelectedPaths();
		options2.excludedPaths = this.copyExcludedPaths();
		options2.fileEntries = this.copyFileEntries();
		options2.enabled = this.enabled;
		options2.basePath = this.basePath;
		return options2;
	}

    public final File getSetFolder() {
    	// Unlike getSetDir, which uses the home dir and setId, this uses the user name and roots
    	// at the registered set's local root. It falls back to the home dir when findSet returns
    	// null.
    	BackupSet set = this.context.getSetRegistry().findSet(options.getUserName());
    	File localRoot = set != null? new File(set.getLocalRoot()):this.context.getHomeDir();
    	localRoot = new File(localRoot, "DecryptSet");
    	return new File(localRoot, options.getUserName());
    }

}
