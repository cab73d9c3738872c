package com.ixdaria.obc;

import com.ixdaria.obc.core.bset.file.cdp.UploadEvent;

/**
 * The CDP job's UploadEvent under the name the CDP service's change lists (SftIndexFile) keep it
 * by: a list read back makes its entries as CdpFileEntry.
 */
public class CdpFileEntry extends UploadEvent
{
	public CdpFileEntry()
	{
		super();
	}

	public CdpFileEntry(String path, String toPath, byte action)
	{
		super(path, toPath, action);
	}

	public Chainable next()
	{
		return new CdpFileEntry();
	}
}
