package com.ixdaria.obc;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The context of a user home (its config.sys and profile) under the name these callers use; see
 * com.ixdaria.obc.core.BackupContext.
 */
public class AppContext extends com.ixdaria.obc.core.BackupContext
{
	public AppContext(String appHome, String settingHome)
		throws IOException,
		ParserConfigurationException,
		SAXException
	{
		super(appHome, settingHome);
	}
}
