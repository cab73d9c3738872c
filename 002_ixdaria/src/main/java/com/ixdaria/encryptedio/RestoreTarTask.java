/*
 * Restores a tar backup entry by unpacking it as it arrives: openOutputStream returns a pipe
 * buffer whose reading side feeds a TarExtractor on its own thread, and stopExtractor cancels that
 * extractor once it exists.
 */
package com.ixdaria.encryptedio;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class RestoreTarTask
extends FileRestoreTask2
implements RestoreConstants
{

	private TarExtractor extractor;

	public RestoreTarTask( RestoreContext restorer, BackupEntry backupEntry, File target, String jobName )
	{
		super( restorer, backupEntry, target, jobName );
	}

	public void stopExtractor()
	{
		if ( extractor != null )
			extractor.cancel();
	}

	public OutputStream openOutputStream()
			throws IOException
	{
		// When no untar destination can be found for target, an IOException is thrown before any
		// thread starts.
		PipeBuffer buffer = new PipeBuffer( 65536, 2 );
		File dest = BackupSetMatcher.getUntarDestination( target );
		if ( dest == null )
		{
			throw new IOException(
                manager.messages.getMessage("BS_MSWIN_SYSTEM_CANNOT_DETERMINE_UNTAR_DESTINATION")
			+ "\n" + getJobNameRaw() );
		}
		extractor =
		new TarExtractor( buffer.getInputStream(), dest, null, manager );
		( new Thread( extractor, "[TarExtractor]" + jobName ) ).start();
		return buffer;
	}
}
