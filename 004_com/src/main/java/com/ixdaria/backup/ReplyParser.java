package com.ixdaria.backup;

import java.io.InputStream;
import java.io.StringReader;

public abstract class ReplyParser
{
	/**
	 * Parses a <Reply> and returns the text of its <Err>, null if the reply
	 * is no error, or the exception message if parsing fails.
	 *
	 * @param xml java.lang.String
	 * @return java.lang.String
	 */
	public static final String parseErrorReply(String xml)
	{
		// A parse failure also returns non-null text, so null only ever means a well-formed reply
		// whose first child is not Err.
		StringReader reader = new StringReader(xml);
		XmlDecoderHelper helper = new XmlDecoderHelper();
		try
		{
			ChecksumEntry root = helper.getFirstChild(helper.parse(reader));
			helper.checkTagName(root, "Reply");
			ChecksumEntry replyType = helper.getFirstChild(root);
			String tag = helper.getTagName(replyType);
			if (!"Err".equals(tag))
			{
				return null;
			}
			return helper.getStringTag(replyType, "Err");
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
	}

	/**
	 * Parses a <Reply> into an OK or an error reply.
	 */
	public static final ReplyParser parseReply(InputStream in)
	{
		XmlDecoderHelper helper = new XmlDecoderHelper();
		try
		{
			ChecksumEntry root = helper.getFirstChild(helper.parse(in));
			helper.checkTagName(root, "Reply");
			ChecksumEntry replyType = helper.getFirstChild(root);
			String tag = helper.getTagName(replyType);
			// Never returns null: any tag other than OK or Err, or any exception, yields the
			// generic unknown-error item.
			if ("OK".equals(tag))
			{
				return new OkReply();
			}
			else if ("Err".equals(tag))
			{
				ChecksumEntry errText = helper.getFirstChild(replyType);
				return new TextItem(errText.getValue());
			}
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
		}
		return new TextItem("[Reply.parse] Unknown error");
	}

}
