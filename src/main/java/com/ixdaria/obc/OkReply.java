package com.ixdaria.obc;

/**
 * A &lt;Reply&gt;&lt;OK/&gt;&lt;/Reply&gt; (see ReplyParser.parse); an &lt;Err&gt; reply is an ErrReply.
 */
public class OkReply extends ReplyParser
{
}
