/*
 * Carries an optional cause and folds it into the message as "msg [cause message]", or as "msg
 * [cause class name]" when the cause has no message text.
 */
package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.backup.HostServerException;

public class VddkException extends HostServerException
{
	private Exception cause = null;
	
	public VddkException(String message)
	{
		super(message);
	}
	
	public VddkException(String message, Exception e)
	{
		super(message);
		this.cause = e;
	}
	
	@Override
	public String getMessage()
	{
		String msg = super.getMessage();
		if (this.cause != null)
		{
			String c = this.cause.getMessage();
			if ((c != null) && (!"".equals(c)))
			{
				msg += " [" + c + "]";				
			}
			else
			{
				msg += " [" + this.cause.getClass().getName() + "]";
			}
		}
		
		return msg;
	}
}
