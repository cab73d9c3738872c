package com.ixdaria.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads the agent's settings file, APP_HOME/aua/config.xml:
 * <pre>
 * &lt;config&gt;
 *   &lt;dataDir&gt;data&lt;/dataDir&gt;                  (a relative path is taken from APP_HOME)
 *   &lt;server host="127.0.0.1" port="8080"/&gt;   (the backup server that offers the updates)
 * &lt;/config&gt;
 * </pre>
 * and the application's version file in APP_HOME.
 */
public class SettingsLoader
{
	private String      settingsPath;
	private Paths       paths;
	private String      serverHost;
	private String      serverPort;
	private File        versionFile;
	private VersionInfo versionInfo;

	/**
	 * @throws java.io.FileNotFoundException when the settings file is missing
	 */
	public void load(String settingsPath) throws IOException, SettingsException
	{
		File file      = (new File(settingsPath)).getAbsoluteFile();
		Element root;
		InputStream in = new FileInputStream(file);
		try{
			root = new SAXBuilder().build(in).getRootElement();
		} catch(JDOMException e){
			throw new SettingsException("Settings file "+settingsPath+" is corrupted: "+e.getMessage());
		} finally {
			in.close();
		}

		File appHome = file.getParentFile().getParentFile();
		File dataDir = new File(root.getChildTextTrim("dataDir"));
		if(dataDir.isAbsolute() == false)
		{
			dataDir = new File(appHome, dataDir.getPath());
		}
		Element server    = root.getChild("server");
		this.serverHost   = server.getAttributeValue("host");
		this.serverPort   = server.getAttributeValue("port");
		this.paths        = new Paths(appHome, dataDir);
		this.settingsPath = settingsPath;
		VersionTracker.paths = this.paths;
	}

	/**
	 * Reads the settings file of the last load again.
	 */
	public void reload() throws IOException, SettingsException
	{
		load(this.settingsPath);
	}

	/**
	 * @param fileName name of the version file in APP_HOME
	 */
	public void loadVersionFile(String fileName) throws IOException, SettingsException
	{
		this.versionFile = new File(paths.getAppHome(), fileName);
		this.versionInfo = VersionInfo.read(versionFile);
	}

	/**
	 * @return the version read by loadVersionFile, the one running
	 */
	public VersionInfo getVersionInfo()
	{
		return versionInfo;
	}

	/**
	 * @return the version now in the version file, which an install changes
	 */
	public String getCurrentVersion()
	{
		try{
			return VersionInfo.read(versionFile).getVersion();
		} catch(Exception e){
			return versionInfo.getVersion();
		}
	}

	public Paths getPaths()
	{
		return paths;
	}

	public String getServerHost()
	{
		return serverHost;
	}

	public String getServerPort()
	{
		return serverPort;
	}

	/**
	 * The application's folder (the parent of the settings file's folder) and the data folder.
	 */
	public static class Paths
	{
		private File appHome;
		private File dataDir;

		public Paths(File appHome, File dataDir)
		{
			this.appHome = appHome;
			this.dataDir = dataDir;
		}

		public File getAppHome()
		{
			return appHome;
		}

		public File getDataDir()
		{
			return dataDir;
		}
	}
}
