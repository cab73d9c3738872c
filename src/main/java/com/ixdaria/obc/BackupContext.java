package com.ixdaria.obc;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The backup context as the classes of this package name it; it is the one of obc.core.
 */
public class BackupContext extends com.ixdaria.obc.core.BackupContext
{
	public BackupContext(String appHome)
		throws IOException,
		ParserConfigurationException,
		SAXException
	{
		super(appHome);
	}

	public BackupContext(String appHome, String settingHome)
		throws IOException,
		ParserConfigurationException,
		SAXException
	{
		super(appHome, settingHome);
	}
}
