/*
 * Specializes the local file backup-set change job. It forwards every constructor argument except
 * the label and answers true to the delete-check hook.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFileLocal;
import com.ixdaria.obc.core.bset.file.LocalBackupBdb;
import com.ixdaria.obc.core.bset.file.MetadataLocator;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FileCopyJob extends BackupSetChangeFileLocal 
{
	public FileCopyJob(AppContext appContext, BackupSet bset, LocalBackupBdb lbdb, BackupSetEvent jobEvents, String driverLabel,
			boolean driverDuplicateFiles, boolean doEncryption, MetadataLocator driverMetadataLocator)
		throws IOException, ParserConfigurationException, SAXException
	{
		// In the base call doEncryption comes before driverDuplicateFiles, the reverse of this
		// constructor's parameter order; driverLabel is not passed on.
		super(appContext, bset, lbdb, jobEvents, doEncryption, driverDuplicateFiles, driverMetadataLocator);
	}
	
	protected boolean isCheckingDeletes()
	{
		return true;
	}
}
