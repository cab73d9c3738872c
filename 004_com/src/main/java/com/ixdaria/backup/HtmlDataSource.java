/*
 * Activation DataSource that serves a string as text/html, encoding it with the given charset each
 * time a stream is requested. The source is read-only: asking for an output stream always fails.
 */
package com.ixdaria.backup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.activation.DataSource;

class HtmlDataSource
    implements DataSource
{
    /**
     *
     * @param content String
     * @param name String
     * @param charset String
     */
    public HtmlDataSource(String content, String name, String charset)
    {
        this.content = content;
        this.name = name;
        this.charset = charset;
    }

    /**
     *
     * @return String
     */
    public final String getContentType()
    {
        return "text/html";
    }

    /**
     *
     * @return InputStream
     */
    public final InputStream getInputStream()
    {
        try
        {
            // A new stream over freshly encoded bytes is built on every call, so each reader
            // starts at the beginning of the content.
            byte[] xData = content.getBytes(charset);
            return new ByteArrayInputStream(xData, 0, xData.length);
        }
        catch (UnsupportedEncodingException uee)
        {
            // If the charset name is not supported, the content is encoded with the platform
            // default charset rather than failing.
            byte[] xData = content.getBytes();
            return new ByteArrayInputStream(xData, 0, xData.length);
        }
    }

    /**
     *
     * @return String
     */
    public final String getName()
    {
        return name;
    }

    /**
     *
     * @return OutputStream
     * @throws IOException
     */
    public final OutputStream getOutputStream()
        throws IOException
    {
        // Writing is not supported, so every call throws an IOException with an empty message.
        throw new IOException("");
    }

    private String content;

    private String name;

    private String charset;
}
