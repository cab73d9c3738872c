package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.ListenerEvent;

import java.io.File;

class BackupEventListener extends BackupSetEventAdapter
{
	private final BackupJob owner;

	/**
	 * Constructs a listener that prints the events of the given backup job.
	 */
	BackupEventListener( BackupJob owner )
	{
		super();

		this.owner = owner;
	}

	/** 
	 * Handles onLogInfo event.
	 *
	 * @param event the event
	 */
	public void onLogInfo( ListenerEvent event )
	{
		System.out.println( event.toString() );
	}

	/** 
	 * Handles onLogDetail event.
	 *
	 * @param event the event
	 */
	public void onLogDetail( ListenerEvent event )
	{
		System.out.println( event.toString() );
	}
	/** 
	 * Handles onLogError event.
	 *
	 * @param event the event
	 */
	public void onLogError( ListenerEvent event )
	{
		Object eventObject = event.getData();

		String pat = ( eventObject instanceof Exception ) ? ( (Exception) eventObject ).getMessage() :
			event.toString();
			
		System.out.println( pat );
	}

	/** 
	 * Handles onLogException event.
	 *
	 * @param event the event
	 */
	public void onLogException( ListenerEvent event )
	{
		Object eventObject = event.getData();

		String pat = ( eventObject instanceof Exception ) ? ( (Exception) eventObject ).getMessage() :
			event.toString();
			
		System.out.println( pat );
	}
	
	/** 
	 * Handles onInterruptedBySystem event.
	 *
	 * @param event the event
	 */
	public void onInterruptedBySystem( ListenerEvent event )
	{
		owner.getSleeper().signal();
		owner.setCancelled( true );
	}

	/** 
	 * Handles onInterruptedByUser event.
	 *
	 * @param event the event
	 */
	public void onInterruptedByUser( ListenerEvent event )
	{
		owner.getSleeper().signal();
		owner.setCancelled( true );
	}
	
	/** 
	 * Handles onInterruptedByQuota event.
	 *
	 * @param event the event
	 */
	public void onInterruptedByQuota( ListenerEvent event )
	{
		owner.getSleeper().signal();
		owner.setCancelled( true );
	}	
	
	/** 
	 * Handles onInterruptedByError event.
	 *
	 * @param event the event
	 */
	public void onInterruptedByError( ListenerEvent event )
	{
		owner.getSleeper().signal();
		owner.setCancelled( true );
	}
	
	/** 
	 * Handles onProgress event.
	 *
	 * @param event the event
	 */
	public void onProgress( ListenerEvent event )
	{		
		String pat = event.toString();
			
		System.out.println( pat );	
	}
		
	/** 
	 * Handles onSnapshotStart.
	 *
	 * @param event the event
	 */
	public void onSnapshotStart( ListenerEvent event )
	{
		System.out.println( owner.getResource().getMessage( "SC_SNAPSHOT_START" ) );
	}
	
	/** 
	 * Handles onSnapshotCreated.
	 *
	 * @param event the event
	 */
	public void onSnapshotCreated( ListenerEvent event )
	{
		System.out.println( owner.getResource().getMessage( "SC_SNAPSHOT_CREATED" ) );
	}
	
	/** 
	 * Handles onSnapshotDelete.
	 *
	 * @param event the event
	 */
	public void onSnapshotDelete( ListenerEvent event )
	{
		String deviceObject = event.toString();
		String volume = new StringBuffer().append( owner.getShadowCopy().getIDToVolume( deviceObject ) ).append( File.separator ).toString();
		
		System.out.println( owner.getResource().getMessage( "SC_SNAPSHOT_DELETE", volume ) );
	}
	
	/** 
	 * Handles onVolumeInvalid.
	 *
	 * @param event the event
	 */
	public void onVolumeInvalid( ListenerEvent event )
	{
		System.out.println( owner.getResource().getMessage( "SC_VOL_INVALID", event.toString() ) );
	}
	
	/** 
	 * Handles onVolumeInvalidRetry.
	 *
	 * @param event the event
	 */
	public void onVolumeInvalidRetry( ListenerEvent event )
	{
		System.out.println( owner.getResource().getMessage( "SC_VOL_INVALID", event.toString() ) );
	}
	
	/** 
	 * Handles onRetryWait.
	 *
	 * @param event the event
	 */
	public void onRetryWait( ListenerEvent event )
	{
		String timeoutValue = event.toString();
		
		if ( "".equals( timeoutValue ) || timeoutValue.equals( null ))
		{
			timeoutValue = "60000";
		}

		// Change the millisecond to second to be more meaningful
		int seconds = Integer.parseInt( timeoutValue ) / 1000;

		System.out.println( owner.getResource().getMessage( "SC_RETRY_MSG", Integer.toString( seconds ) ) );
	}
}
