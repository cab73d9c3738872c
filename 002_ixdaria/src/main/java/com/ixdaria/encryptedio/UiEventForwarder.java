/*
 * Relays progress, warning and error events from the file listener registry to the restore's
 * EventDispatcher; a permission denial becomes a warning text built from the file and node names.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.util.FileListenerAdapter;

class UiEventForwarder
extends FileListenerAdapter
{
	private final RestoreContext restorer;

	UiEventForwarder( RestoreContext restorer )
	{
		this.restorer = restorer;
	}

	public void onProgress( ListenerEvent e )
	{
		restorer.ui.onProgress( e );
	}

	public void onWarning( ListenerEvent e )
	{
		restorer.ui.onWarning( e );
	}

	public void onError( ListenerEvent e )
	{
		restorer.ui.onError( e );
    }
    
    public void onPermissionDenied( String fileDisplayName, String nodeName )
    {
        String mesg = restorer.messages.getMessage( "BS_FILE_PERMISSION_ERROR", fileDisplayName, nodeName );
        restorer.ui.onWarning( mesg );
    }
}
