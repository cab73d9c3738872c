/*
 * SAX handler that fills a ConfigLoader profile. An init element sets the protocol and server
 * address from its protocol and hostname attributes. Each account element appends one StringQuad
 * of login, password, bsetid and src to the profile's entry list. Other elements and attributes
 * are ignored.
 */
package com.ixdaria.obc;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class AccountXmlHandler extends DefaultHandler
{
	private final ConfigLoader profile;

	public AccountXmlHandler(ConfigLoader profile)
	{
		this.profile = profile;
	}

	/**
	 * Read the protocol and hostname of the "init" element and the entries of the "account" elements.
	 */
	public final void startElement(String nsName,
																 String sName,
																 String qName,
																 Attributes attrs)
	{
		String elemName = sName;

		// A parser without namespace support may pass an empty local name, so the qualified name
		// is used instead.
		if ("".equals(elemName))
		{
			elemName = qName;
		}

		if ("init".equals(elemName))
		{
			for (int i = 0; attrs != null && i < attrs.getLength(); i ++)
			{
				String aName = attrs.getQName(i);

				if ("protocol".equals(aName))
				{
					ConfigLoader.setProtocol(profile, attrs.getValue(i));
				}
				else if ("hostname".equals(aName))
				{
					ConfigLoader.setServerAddress(profile, attrs.getValue(i));
				}
			}
		}
		else if ("account".equals(elemName))
		{
			// Attributes missing from an account element stay empty strings rather than null in
			// the new entry.
			String login = "";
			String password = "";
			String bsetId = "";
			String backupSource = "";

			for ( int i = 0; attrs != null && i < attrs.getLength(); i ++)
			{
				String aName = attrs.getQName( i );

				if ("login".equals(aName))
				{
					login = attrs.getValue(i);
				}

				if ("password".equals(aName))
				{
					password = attrs.getValue( i );
				}

				if ("bsetid".equals(aName))
				{
					bsetId = attrs.getValue( i );
				}

				if ("src".equals(aName))
				{
					backupSource = attrs.getValue( i );
				}
			}

			StringQuad newEntry = new StringQuad(login, password, bsetId, backupSource);

			// Entries are appended in document order with no duplicate check.
			ConfigLoader.getEntriesOf(profile).add(newEntry);
		}
	}

} // End of class AccountXmlHandler
