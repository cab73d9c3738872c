package com.ixdaria.backup;

import java.io.InputStream;
import java.io.StringReader;

public abstract class ReplyParser
{
	/**
	 * Parses a <Reply> and returns the text of its <Err>, null if the reply
	 * is no error, or the exception message if parsing fails.
	 *
	 * @param _xml java.lang.String
	 * @return java.lang.String
	 */
	public static final String parseErrorReply(String _xml)
	{
		// A parse failure also returns non-null text, so null only ever means a well-formed reply
		// whose first child is not Err.
		StringReader reader = new StringReader(_xml);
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
			String errText = helper.getStringTag(replyType, "Err");
			return errText;
		}
		catch (Exception _ex)
		{
			return _ex.getMessage();
		}
	}

	/**
	 * Parses a <Reply> into an OK or an error reply.
	 */
	public static final ReplyParser parseReply(InputStream _in)
	{
		XmlDecoderHelper helper = new XmlDecoderHelper();
		try
		{
			ChecksumEntry root = helper.getFirstChild(helper.parse(_in));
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
		catch (Exception _ex)
		{
			System.out.println(_ex.getMessage());
		}
		return new TextItem("[Reply.parse] Unknown error");
	}

}
