package com.ixdaria.obc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class loads accounts and related configurations from a configuration file
 */
public class ConfigLoader
{
	private File configFile; // Configuration file
	private String language = "en"; // Language locale
	private String protocol = "HTTPS"; // Protocol
	private String serverAddress = ""; // Server address
	private ArrayList entries = new ArrayList(); // Holds account and configuration entries

	public ConfigLoader(File configFile)
	{
		this.configFile = configFile;
	}

	/**
	 * Parses the configuration file as UTF-8 XML
	 */
	public final void load() throws IOException, ParserConfigurationException, SAXException
	{
		// Buffered input stream to read in the contents
		InputStream input = new BufferedInputStream(new FileInputStream(configFile));
		try
		{
			// Content is decoded as UTF-8 through a character stream, so the parser does not
			// choose a charset from the XML prologue.
			InputStreamReader reader = new InputStreamReader(input, "UTF8");
			InputSource src = new InputSource(reader);
			AccountXmlHandler handler = new AccountXmlHandler(this); // With this, handler can
																		// update this loader
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = factory.newSAXParser();
			sp.parse(src, handler);
		}
		finally
		{
			input.close();
		}
	}

	public final String getServerAddress()
	{
		return serverAddress;
	}

	public final String getProtocol()
	{
		return protocol;
	}

	/**
	 * Returns the live list, not a copy. Changes made by callers affect this loader.
	 */
	public final ArrayList getEntries()
	{
		return entries;
	}

	/**
	 * These static accessors let code holding a loader set its fields. Each returns the value it
	 * stored.
	 */
	static final String setProtocol(ConfigLoader cf, String a)
	{
		cf.protocol = a;
		return a;
	}

	static final String setServerAddress(ConfigLoader cf, String a)
	{
		cf.serverAddress = a;
		return a;
	}

	static final ArrayList getEntriesOf(ConfigLoader cf)
	{
		return cf.entries;
	}
}
// End of Class ConfigLoader
