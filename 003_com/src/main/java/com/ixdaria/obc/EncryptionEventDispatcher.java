/*
 * Dispatches restore events to listeners2, the list inherited from RestoreConfig. Each fire method
 * builds one PayloadEvent with this dispatcher as its source and passes it to a single
 * RestoreEventListener2 handler on every listener, in list order and on the caller's thread. An
 * exception from one listener stops delivery to the rest. fireLog packs the status, display text
 * and error code into an ItemEntry's name, path and count before dispatch, and fireLogEvent only
 * forwards to fireLog.
 */
package com.ixdaria.obc;

public class EncryptionEventDispatcher extends RestoreConfig
{
	public final void fireStartDecrypt(Object payload)
	{
		PayloadEvent e = new PayloadEvent(this, payload);

		for(int i=0; i<listeners2.size(); i++)
		{
			((RestoreEventListener2)listeners2.elementAt(i)).doStartDecrypt( e );
		}
	}

	public final void fireStopDecrypt(Object payload)
	{
		PayloadEvent e = new PayloadEvent(this, payload);

		for(int i=0; i<listeners2.size(); i++)
		{
			((RestoreEventListener2)listeners2.elementAt(i)).doStopDecrypt( e );
		}
	}

	public final void fireProgress(Object payload)
	{
		PayloadEvent e = new PayloadEvent(this, payload);

		for(int i=0; i<listeners2.size(); i++)
		{
			((RestoreEventListener2)listeners2.elementAt(i)).doStopEncrypt( e );
		}
	}

	public final void fireError(Object payload)
	{
		PayloadEvent e = new PayloadEvent(this, payload);

		for(int i=0; i<listeners2.size(); i++)
		{
			((RestoreEventListener2)listeners2.elementAt(i)).doStartVerify( e );
		}
	}

	public final void fireComplete(Object payload)
	{
		PayloadEvent e = new PayloadEvent(this, payload);

		for(int i=0; i<listeners2.size(); i++)
		{
			((RestoreEventListener2)listeners2.elementAt(i)).doStopCleanup( e );
		}
	}

	public final void fireLog(String status, String display, int error)
	{
		ItemEntry item = new ItemEntry();
		item.name=status;
		item.path=display;
		item.count=error;

		PayloadEvent e = new PayloadEvent(this, item);

		for(int i=0; i<listeners2.size(); i++)
		{
			((RestoreEventListener2)listeners2.elementAt(i)).doStartCleanup( e );
		}
	}

	public final void fireLogEvent(String status, String display, int error)
	{
		fireLog(status, display, error);
	}
}
