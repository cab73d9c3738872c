package com.ixdaria.obc;

abstract class MessageChannel 
{
	private MessageQueue queue = new LinkedMessageQueue();
	
	protected final Message takeMessage() 
	{
		return (Message) this.queue.take();
	}
	
	public final void postMessage(String message) 
	{
		try 
		{
			Message newMessage = new Message(message);
			// If put is interrupted, the message is dropped after the trace is printed. The caller
			// gets no sign of the loss.
			this.queue.put(newMessage);
		}
		catch (InterruptedException e) 
		{
			e.printStackTrace(System.err);
			//-	We get interrupted if this thread is blocked and another
			//	thread tries to interrupt it, therefore there isn't much
			//	in the way of recovery we can do at this point.
		}
	}
	
	protected final void clearQueue() 
	{
		this.queue.clear();
	}
}
