/*
 * Reads XML replies in which the first child of the parsed root must be named Reply, and the first
 * child of Reply is the status element. parseErr takes the reply as a string and returns the Err
 * text, null for any other status, or the exception message if parsing fails. parse reads a stream
 * and returns an OkReply for OK or an ErrReply for Err. For anything else it returns a fixed
 * unknown-error ErrReply.
 */
package com.ixdaria.obc;

import java.io.InputStream;
import java.io.StringReader;

public abstract class ReplyParser
{
    public static final String parseErr(String statusReply)
    {
        StringReader in = null;
        in = new StringReader(statusReply);

        XmlNodeHelper statusHelper = new XmlNodeHelper();

        try
        {
            XmlElement replyElement = XmlNodeHelper.getFirstChild(XmlNodeHelper.parseReader(in));

            XmlNodeHelper.assertName(replyElement, "Reply");

            XmlElement statusElement = XmlNodeHelper.getFirstChild(replyElement);

            if ("Err".equals(XmlNodeHelper.getName(statusElement)))
            {
                // Returns the text of the child named Err inside the Err status element.
                return XmlNodeHelper.getChildText(statusElement, "Err");
            }
            else
            {
                return null;
            }

        }
        catch (Exception e)
        {
            // A parse failure also comes back as a string, so callers get text here instead of the
            // null that means no error.
            return e.getMessage();
        }
    }

    /**
     * Parses Reply 
     * 
     * @param in
     * @return An ok reply or error reply object
     */
    public static final ReplyParser parse(InputStream in)
    {
        XmlNodeHelper statusHelper = new XmlNodeHelper();

        try
        {
            XmlElement replyElement = XmlNodeHelper.getFirstChild(XmlNodeHelper.parseStream(in));

            XmlNodeHelper.assertName(replyElement, "Reply");

            XmlElement statusElement = XmlNodeHelper.getFirstChild(replyElement);

            if ("OK".equals(XmlNodeHelper.getName(statusElement)))
            {
                return new OkReply();
            }
            else if ("Err".equals(XmlNodeHelper.getName(statusElement)))
            {
                // The error text is taken from the first child node of Err, not from Err itself.
                statusElement = XmlNodeHelper.getFirstChild(statusElement);
                return new ErrReply(statusElement.getText());
            }

        }
        catch (Exception e)
        {
            // Falls through to the default ErrReply below, as does a status that is neither OK nor
            // Err.
            System.out.println(e.getMessage());
        }

        // Default reply

        return new ErrReply("[Reply.parse] Unknown error");
    }

    public ReplyParser()
    {
    }
}
