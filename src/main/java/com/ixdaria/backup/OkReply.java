package com.ixdaria.backup;

/**
 * A &lt;Reply&gt;&lt;OK/&gt;&lt;/Reply&gt; (see ReplyParser.parseReply); an &lt;Err&gt; reply is a TextItem.
 */
public class OkReply extends ReplyParser
{
}
