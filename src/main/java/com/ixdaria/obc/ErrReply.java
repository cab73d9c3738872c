package com.ixdaria.obc;

/**
 * A &lt;Reply&gt;&lt;Err&gt;text&lt;/Err&gt;&lt;/Reply&gt; (see ReplyParser.parse), or a reply that
 * could not be read; the text says why.
 */
public class ErrReply extends ReplyParser
{
	private final String text;

	public ErrReply(String text)
	{
		this.text = text;
	}

	public final String toString()
	{
		return text;
	}
}
