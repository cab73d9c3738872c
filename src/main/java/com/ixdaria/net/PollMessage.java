package com.ixdaria.net;

/**
 * A poll ("poll") or an action ("do") to the agent and the reply to it: reply tells whether the
 * command was answered, result is the answer, message an optional remark.
 */
public class PollMessage
{
	private String  type;
	private String  command;
	private String  parameter = "";
	private boolean reply     = false;
	private String  result    = "";
	private String  message   = "";

	public PollMessage(String type, String command)
	{
		this.type    = type;
		this.command = command;
	}

	public String getCommand()
	{
		return command;
	}

	public String getParameter()
	{
		return parameter;
	}

	public void setParameter(String parameter)
	{
		this.parameter = parameter;
	}

	public boolean isReply()
	{
		return reply;
	}

	public void setReply(boolean reply)
	{
		this.reply = reply;
	}

	public String getResult()
	{
		return result;
	}

	public void setResult(String result)
	{
		this.result = result;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
