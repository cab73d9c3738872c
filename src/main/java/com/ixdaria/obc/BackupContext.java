package com.ixdaria.obc;

import com.ixdaria.backup.AppConstants;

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

	/**
	 * The server paths of this product, under the names the request classes read them.
	 */
	public static AppConstants getPaths()
	{
		return getPlatform();
	}

	public static AppConstants getUrlConfig() { return getPaths(); }
	public static AppConstants getLogPaths() { return getPaths(); }
	public static AppConstants getDirectories() { return getPaths(); }
	public static AppConstants getPathConfig() { return getPaths(); }
	public static AppConstants getServerPaths() { return getPaths(); }
	public static AppConstants getConfig() { return getPaths(); }
	public static AppConstants getBranding() { return getPaths(); }
}
