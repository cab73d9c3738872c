/*
 * Passes restore log events to the log of the OnlineRestoreTask it was built with, and raises that
 * task's stop status. A warning only turns a plain success into success with warning, so it never
 * replaces an error status. An error always sets success with error and also adds a progress
 * entry.
 */
package com.ixdaria.obc;

class RestoreLogListener2
    extends RestoreEventAdapter2
{

    private final OnlineRestoreTask task;

    RestoreLogListener2( OnlineRestoreTask childOnlineRestoreTask )
    {
        task = childOnlineRestoreTask;
    }

    public final void doLogInfo( PayloadEvent paramLogEvent )
    {
        OnlineRestoreTask.getLog( task ).logInfo( paramLogEvent.toString() );
    }

    public final void doLogWarn( PayloadEvent paramLogEvent )
    {
        OnlineRestoreTask.getLog( task ).logWarn( paramLogEvent.toString() );
        if( task.getStopStatus().equals( "RESTORE_STOP_SUCCESS" ) )
        {
            task.setStopStatus( "RESTORE_STOP_SUCCESS_WITH_WARNING" );
        }
    }

    public final void doLogError( PayloadEvent paramLogEvent )
    {
        String msg;
        Object obj = paramLogEvent.getPayload();
        if( obj instanceof Exception )
        {
            // For an exception payload the log gets only the exception message, while the progress
            // entry below still uses the event's toString.
            msg = ( (Exception) obj ).getMessage();
        }
        else
        {
            msg = paramLogEvent.toString();
        }
        OnlineRestoreTask.getLog( task ).logError( msg );
        task.setStopStatus( "RESTORE_STOP_SUCCESS_WITH_ERROR" );
        task.progress.logEntry( paramLogEvent.toString(), "", -1 );
    }

}
