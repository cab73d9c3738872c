/*
 * Turns decrypt log events into DecryptDialog updates. Each handler checks the runtime type of the
 * event payload and forwards it to the matching dialog method only when the type fits; any other
 * payload is ignored without error. Only doStartDecrypt and doStartIndex act on the dialog
 * whatever the payload.
 */
package com.ixdaria.obc;

/**
 * Log event handler that passes the events on to the decrypt dialog.
 */ 
class LogEventHandler extends RestoreEventAdapter2
{
	private final DecryptDialog owner;
	
	/**
	 * Constructor for LogEventHandler.
	 */
	LogEventHandler(DecryptDialog dialog)
	{
		owner= dialog;
	}
	
	public final void doStartDecrypt(LogEvent event)
	{			
		owner.startDecrypt();
	}
	
    /**
     * Shows the details for warning and error markers.
     */ 
    public final void doStartIndex(LogEvent event)
	{
	    // startIndex runs for every event, before the payload check; details are shown only for
	    // the exact strings "[warn]" or "[erro]".
	    owner.startIndex();
	    
	    Object object= event.getPayload();
	    if ( ! ( object instanceof String ) )
        {
	        return;
        }
        
        String msg= (String) object;
        if ( "[warn]".equals( msg ) || "[erro]".equals( msg ) )
        {
            owner.showDetails( msg );
        }
	}
    
    public final void doStartCleanup(LogEvent event)
    {
        Object object= event.getPayload();
        if( object instanceof ItemEntry )
        {
            // The item's name, path and count are passed on as separate arguments.
            owner.showItem( 
                        ((ItemEntry) object).getName(), 
                        ((ItemEntry) object).getPath(),
                        ((ItemEntry) object).getCount()
            );
        }
    }
    
    
    /**
     * Updates the progress.
     */ 
    public final void doStartBackup( LogEvent event )
	{
	    Object obj= event.getPayload();
        if( obj instanceof Float )
        {
            // The Float is truncated, not rounded: 42.7 becomes 42.
            int progress= ((Float) obj).intValue();
            owner.setProgress( progress );
        }			
	}
    
    public final void doStopBackup( LogEvent event )
    {
        Object obj= event.getPayload();
        if( obj instanceof LongRange )
        {
            LongRange lr= (LongRange) obj; 
            // Forwards the range start and end exactly as given.
            owner.showRange( lr.getStart(), lr.getEnd() );
        }
    }

    
    public final void doStartVerify(LogEvent event)
    {
        Object object= event.getPayload();
        if( object instanceof BlockRange2 )
        {
            BlockRange2 range= (BlockRange2) object;
            owner.showBlockRange( range.getStart(), range.getEnd() );
        }
    }    
    
    public final void doStopVerify( LogEvent event )
    {
        Object object= event.getPayload();
        if( object instanceof Long )
        {
            // The Long payload is passed boxed to showResult.
            owner.showResult( (Long) object );
        }        
    }    
}
