/*
 * Adapts a BaseRequest to the Content interface, so a connection can ask for the body length and
 * have the request write that body to a stream. A missing request counts as empty, with length
 * zero and nothing written.
 */
package com.ixdaria.obc;

import java.io.IOException;
import java.io.OutputStream;

class ContentWriter implements Content
{
	private final BaseConnection context;
	
	BaseRequest content = null;
	
	public ContentWriter(BaseConnection context, BaseRequest request)
	{
		this.context = context;
		content = request;
	}

	public final String getDescription()
	{
		return "2";
	}

	public final int getLength()
	{
		return content == null ? 0 : content.getContentLength();
	}

	public final void writeTo(OutputStream output) throws IOException
	{
		if (content != null && output != null)
		{
			content.writeContent(output);
		}
	}


}
