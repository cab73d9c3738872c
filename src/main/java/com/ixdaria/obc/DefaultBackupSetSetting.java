package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcHome;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The settings the server gives a home's new backup sets, as the XML it sends.
 */
public class DefaultBackupSetSetting
{
	private ObcHome home;
	private Document settings = null;

	public DefaultBackupSetSetting(ObcHome home)
	{
		this.home = home;
	}

	/**
	 * Replaces the settings with those read from the stream, for the given home.
	 */
	public void load(InputStream in, ObcHome home) throws IOException
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			settings = f.newDocumentBuilder().parse(in);
		}
		catch (Exception e)
		{
			throw new IOException(e.getMessage());
		}
		this.home = home;
	}
}
