/*
 * SAX handler that fills a map from VMX file path to bookmark title. Flags record which bookmark,
 * title, info and metadata elements are open, and characters accumulates title text. A mime-type
 * element of type application/x-vmware-vm inside all three enclosing elements commits the current
 * href and title. Closing a bookmark clears both, so nothing leaks into the next entry.
 */
package com.ixdaria.encryptedio;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The SAX handler for VMX Bookmark entry
 */
class VmxBookmarkHandler extends DefaultHandler
{
	private Map bookmarks;
	private boolean inBookmark = false;
	private boolean inTitle = false;
	private boolean inInfo = false;
	private boolean inMetadata = false;

	private String vmxHref = null;
	private String titleText = null;

	public VmxBookmarkHandler(Map bookmarks)
	{
		this.bookmarks = bookmarks;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		// localName is empty when the parser is not namespace-aware, so qName is used instead;
		// endElement matches on qName only.
		String eleName = localName;
		if ("".equals(eleName))
			eleName = qName;
		if ("bookmark".equals(eleName))
		{
			inBookmark = true;
			for (int i = 0; attributes != null && i < attributes.getLength(); i++)
			{
				String name = attributes.getQName(i);
				if ("href".equals(name))
				{
					String value = attributes.getValue(i);
					if (value.toLowerCase().endsWith(".vmx"))
					{
						String prefix = "file://";
						if (value.startsWith(prefix))
						{
							value = value.substring(prefix.length());
						}
						vmxHref = value;
					}
				}
			}
		}
		else if ("title".equals(eleName))
		{
			inTitle = true;
		}
		else if ("info".equals(eleName))
		{
			inInfo = true;
		}
		else if ("metadata".equals(eleName))
		{
			inMetadata = true;
		}
		else if ("mime:mime-type".equals(eleName))
		{
			for (int i = 0; attributes != null && i < attributes.getLength(); i++)
			{
				if ("type".equals(attributes.getQName(i)) && attributes.getValue(i).toLowerCase().equals("application/x-vmware-vm"))
				{
					if (inBookmark && inInfo && inMetadata && vmxHref != null)
					{
						// The entry is stored when the mime-type element starts, so only title
						// text seen before it is stored, and the title may be null.
						bookmarks.put(vmxHref, titleText);
					}
				}
			}
		}
	}

	@Override
	public void characters(char[] characters, int startIndex, int length)
	{
		if (inBookmark && inTitle)
		{
			if (titleText == null)
			{
				titleText = new String(characters, startIndex, length);
			}
			else
			{
				// Parsers may deliver one text node in several chunks, so later chunks are
				// appended.
				titleText += new String(characters, startIndex, length);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if ("bookmark".equals(qName))
		{
			inBookmark = false;
			// Reset so a title or path never carries over to the next bookmark.
			titleText = null;
			vmxHref = null;
		}
		else if ("title".equals(qName))
		{
			inTitle = false;
		}
		else if ("info".equals(qName))
		{
			inInfo = false;
		}
		else if ("metadata".equals(qName))
		{
			inMetadata = false;
		}
	}
}
