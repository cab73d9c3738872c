/*
 * Connects, uploads the pipe's input for the declared size, and marks the owner's upload done
 * before disconnecting, even if the upload throws. An IOException is passed to the pipe with
 * setError, and the pipe input is closed in every case.
 */
package com.ixdaria.encryptedio;

import java.io.IOException;

class ScpUploadTask implements Runnable
{

	final ScpOutputStream owner;
	
	ScpUploadTask( ScpOutputStream owner ) { this.owner = owner; }

	public void run()
	{
		try
		{
			this.owner.scp.connect();
			try
			{
				this.owner.scp.upload( this.owner.pipeInput, this.owner.fileSize, this.owner.remotePath, this.owner.fileName );
			}
			finally
			{
				this.owner.uploadDone = true;
				this.owner.scp.disconnect();
			}
		}
		catch( IOException ioe )
		{
			this.owner.pipe.setError( ioe );
		}
		finally
		{
			try
			{
				this.owner.pipeInput.close();
			}
			catch( IOException e )
			{
				new RuntimeException("[SCPOutputStream.r.run] This should never be thrown");
			}
		}
	}
}
