package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class InterruptWatcher4
extends Thread
{
	private final BackupMonitorOwner issuer;

	/**
	 * Create an InterruptWatcher for the BackupMonitor. This thread checks for a stop
	 * status file and reports an interruption when it is found.
	 * 
	 * @param source
	 * @param name
	 */
	InterruptWatcher4( BackupMonitorOwner source, String name )
	{
		super( name );

		this.issuer = source;
	}
	
	private final void readInterruptFile()
	{
		
		try
		{
			File file = BackupMonitorOwner.getBackupSet( issuer ).getStopFile();
			BufferedReader br = new BufferedReader( new FileReader( file ) );
			try
			{
				String line = br.readLine();
				if( "SCHEDULER".equals( line ) )
					BackupMonitorOwner.getListener( issuer ).fireInterruptedBySchedulerEvent( line );
				else
					BackupMonitorOwner.getListener( issuer ).fireInterruptedByUserEvent( line );
			}
			finally
			{
				br.close();
			}
		}
		catch( IOException e )
		{
			BackupMonitorOwner.getListener( issuer ).fireInterruptedByUserEvent( "" );
			
		}
	}
	
	/**
	 * Waits two seconds per cycle and checks for the presence of a STOP status
	 * file, until either the STOP status file is found, the watcher is cancelled,
	 * or the finish condition is set. The RUNNING status file is touched
	 * periodically while waiting.
	 */
	public final void run()
	{
		try
		{
			FileStatusChannel fscRunning = new FileStatusChannel( BackupMonitorOwner.getBackupSet( issuer ).getRunningFile() );
			FileStatusChannel fscStopped = new FileStatusChannel( BackupMonitorOwner.getBackupSet( issuer ).getStopFile() );

			// tell others I am running
			fscRunning.touchStatus();

			try
			{
				for( int cycle = 1; !BackupMonitorOwner.isFinished( issuer ); ++cycle )
				{
					// check every two seconds
					BackupMonitorOwner.getPauseGate( issuer ).await( 2000 );
	
					if( BackupMonitorOwner.isCancelled( issuer ) )
					{
						break;
					}
					// STOP flag found; the first line tells who stopped the backup
					if( fscStopped.isStatusSet() )
					{
						readInterruptFile();
						break;
					}

					// tell others that I am still running
					if( (cycle % 30) == 0 ) // every 1 minute = 2 seconds * 30
					{
						fscRunning.touchStatus();
					}
	
					if( (cycle % 15) == 0 ) // every 30 seconds = 2 seconds * 15
					{
						System.gc();
						System.runFinalization();
					}
	
				}
			}
			finally
			{
				fscRunning.removeStatus2();
	
				fscStopped.removeStatus2();
			}
		}
		catch( IOException e )
		{
			BackupMonitorOwner.getListener( issuer ).fireLogErrorEvent( e.getMessage() );
		}

	}
}
