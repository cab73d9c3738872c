package com.ixdaria.net;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.ixdaria.channel.AlreadyRegisteredException;
import com.ixdaria.channel.GeneralService;
import com.ixdaria.channel.GeneralServiceMessage;
import com.ixdaria.channel.MessageHandler;
import com.ixdaria.channel.RegisterFailedException;
import com.ixdaria.channel.ServiceMessage;
import com.ixdaria.channel.TargetNotFoundException;

/**
 * The agent's side, or a client's side, of the file IPC channel in the IPC directory. The agent
 * and its clients all use the channel "ServiceAdapter" and are addressed by their ids, e.g.
 * "aua"+version. A message's source id is "poll" or "do", its target id the command and its
 * content the parameter; the reply is approved when the PollMessage reply is set and carries the
 * result as its text.
 */
public class ServiceAdapter extends GeneralService implements MessageHandler
{
	private PollHandler pollHandler;

	public ServiceAdapter(String id, File ipcDir)
	{
		super("ServiceAdapter", id, ipcDir);
		setHandler(this);
	}

	public void registerHandler(PollHandler pollHandler)
	{
		this.pollHandler = pollHandler;
	}

	public void start()
	{
		try{
			register();
		} catch(AlreadyRegisteredException e){
			throw new ServiceInUseException(e.getMessage());
		} catch(RegisterFailedException e){
			throw new ServiceStartupException(e.getMessage());
		}
	}

	/**
	 * Ends the channel thread, which deletes this side's channel files. A service first gives its
	 * last replies two channel intervals (2 x 750 ms) more: the thread writes them again if the
	 * files were deleted, and their clients read them.
	 */
	public void shutdown()
	{
		if(pollHandler != null)
		{
			try{
				Thread.sleep(1500);
			} catch(InterruptedException e){}
		}
		stopMonitor();
	}

	/**
	 * @return whether the service serviceName started its shutdown.
	 */
	public boolean requestShutdown(String serviceName)
	{
		try{
			return pollBooleanReply(serviceName, "shutdown", "");
		} catch(TargetNotFoundException e){
			throw new ServerDownException(e.getMessage());
		}
	}

	/**
	 * Runs on the channel thread. A command the PollHandler has no method for, or one that fails,
	 * gets a reply that is not approved.
	 */
	public ServiceMessage handleNewMessage(String from, GeneralServiceMessage message, boolean replyPending)
	{
		GeneralServiceMessage reply = GeneralServiceMessage.copyOf(message);
		String command = message.getTargetId();
		PollMessage pm = new PollMessage(message.getSourceId(), command);
		pm.setParameter(message.getContent());

		try{
			String name      = ("do".equals(message.getSourceId())? "request" : "poll")
				+ command.substring(0, 1).toUpperCase() + command.substring(1);
			Method m         = PollHandler.class.getMethod(name, new Class[]{ String.class, PollMessage.class });
			PollMessage resp = (PollMessage) m.invoke(pollHandler, new Object[]{ from, pm });
			reply.setApproved(resp.isReply());
			reply.setReplyText(resp.getResult());
		} catch(NoSuchMethodException e){
			reply.setReplyText("Unknown command: "+command);
		} catch(InvocationTargetException e){
			reply.setReplyText(String.valueOf(e.getCause()));
		} catch(Exception e){
			reply.setReplyText(String.valueOf(e));
		}
		return reply;
	}

	/**
	 * No reply is ever queued, so a poll for one is sent back as it came.
	 */
	public ServiceMessage handlePendingMessage(String from, GeneralServiceMessage message)
	{
		return GeneralServiceMessage.copyOf(message);
	}
}
