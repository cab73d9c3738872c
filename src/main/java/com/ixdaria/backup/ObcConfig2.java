package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * An ObcConfig that the classes without one of their own reach through getInstance: the last one
 * made.
 */
public class ObcConfig2 extends ObcConfig
{
	private static ObcConfig2 instance = null;

	public ObcConfig2(String path, String dataPath)
		throws IOException,
		ParserConfigurationException,
		SAXException
	{
		super(path, dataPath);
		instance = this;
	}

	public static final ObcConfig2 getInstance()
	{
		return instance;
	}

	/**
	 * The data path with a separator at its end, so file names can follow it directly.
	 */
	public final String getHomePath()
	{
		return getDataDir().getPath() + File.separator;
	}
}
