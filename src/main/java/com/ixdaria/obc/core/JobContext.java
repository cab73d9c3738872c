package com.ixdaria.obc.core;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The context the desktop client and its jobs run in: the installation path and the data path.
 */
public class JobContext extends AppContext
{
	public JobContext(String path)
		throws IOException,
		ParserConfigurationException,
		SAXException
	{
		super(path);
	}

	public JobContext(String path, String dataPath)
		throws IOException,
		ParserConfigurationException,
		SAXException
	{
		super(path, dataPath);
	}
}
