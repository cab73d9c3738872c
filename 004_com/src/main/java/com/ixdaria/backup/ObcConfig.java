/*
 * Loads and holds the client configuration for one installation: custom.xml and config.ini from
 * the installation path, and config.sys under a data path taken from the argument, the user's home
 * or the installation path. Order matters: config.ini chooses the static platform, the default
 * data path depends on that platform, and the data path locates config.sys. When config.sys is
 * missing, the store is filled from custom.xml's protocol, host, port and language. The stored
 * language then sets the profile key and the resource language, and reload repeats the loading in
 * place.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ObcConfig
{
	public static final boolean DEBUG = PlatformFlags.DEBUG;

	/**
	 * Shared resource bundle for messages; getRes returns this same instance.
	 */
	public static final ObcRes RES = new ObcRes("ObcCoreRes");

	//The installation path containing custom.xml and config.ini
	private String canonicalPath = null;

	//The data path containing the config, log and temp directories
	private String dataPath;

	private ConfigurationFile configStore;
	private SessionInfo sessionInfo;
	private XmlSettings customConfig;
	private ConfigFile iniConfig;

	private String productName;
	private ConnectionInfo connection;
	private boolean initialized = false;
	
	/**
	 * Static, so setPlatform, whether from any instance or from reload, replaces the platform for
	 * all code that calls getPlatform.
	 */
	public static AppConstants platform;
	
	private String profileKey;

	public ObcConfig(String path)
		throws IOException,
		ParserConfigurationException,
		SAXException
	{
		this(path, null);
	}

	public ObcConfig(String path, String dataPath)
		throws IOException,
		ParserConfigurationException,
		SAXException
	{
		canonicalPath = new File(path).getCanonicalPath();
		File customFile = new File(new File(path), "custom.xml");

		customConfig = new XmlSettings(customFile);
		if (customFile.exists())
		{
			customConfig.load();
		}


		File iniFile = getIniFile();
		iniConfig = new ConfigFile(iniFile);
		if (iniFile.exists())
		{
			iniConfig.load();
		}
		else
		{
			// Without config.ini, the VM heap settings get these defaults in place of loaded
			// values.
			iniConfig.setVmMinHeap("32");
			iniConfig.setVmMaxHeap("384");
		}

		// Must run before getDefaultDataPath, which reads the product directory from the platform
		// chosen here.
		setPlatform(iniConfig.getProductName());
		productName = iniConfig.getProductName();

		if ((dataPath == null) || ("".equals(dataPath)))
		{
			String defaultPath = getDefaultDataPath();
			File df = new File(defaultPath).getCanonicalFile();
			dataPath = df.getAbsolutePath();
			if (!df.exists())
			{
				FileUtil.makeDirectoriesRecursive(df, true);
				// fall back to the installation path when the directory cannot be created
				if (!df.exists())
				{
					// Falls back to the installation path as given, not its canonical form.
					dataPath = path;
				}
			}
		}

		this.dataPath = dataPath;

		// Depends on dataPath, so this must follow the assignment above; for data path /d it is
		// /d/config/config.sys.
		File sysFile = getConfigSysFile();

		this.configStore = new ConfigurationFile(sysFile);
		this.configStore.setRootPath(canonicalPath);
		if (sysFile.exists())
		{
			try
			{
				this.configStore.load();
			}
			catch (Exception e)
			{
			   // A corrupt config.sys is printed and otherwise ignored, and construction
			   // continues.
			   System.out.println(e);
			}
		}
		else
		{
			String protocol = customConfig.getProtocol().toLowerCase();
			String host = customConfig.getHost();
			String port = customConfig.getPort();

			this.configStore.setProtocol(protocol);
			// the port is left out when it is the protocol's default
			if ("http".equals(protocol) && "80".equals(port))
			{
				this.configStore.setHost(host);
			}
			else if ("https".equals(protocol) && "443".equals(port))
			{
				this.configStore.setHost(host);
			}
			else if ((host != null) && !host.equals(""))
			{
				// For example, http with host h and port 8080 gives h:8080; an empty or null host
				// is stored without a port.
				this.configStore.setHost(new StringBuffer().append(host).append(":").append(port).toString());
			}
			else
			{
				this.configStore.setHost(host);
			}
			String language = customConfig.getLanguage();
			this.configStore.setLanguage(language);

			// Set only when the store is built from custom.xml, not when config.sys is loaded.
			configStore.setValue("SET_VERSION_52_SCHEDULE_TAG", "Y");
		}

		if(!isInitialized())
		{
			// ServerUtil receives this partly built configuration before the profile key and
			// resource language are set below.
			ServerUtil.initialize(this, null, null);
		}

		// The configured language doubles as the profile key and is passed to ObcRes.
		profileKey = configStore.getLanguage();

		ObcRes.setLanguage(profileKey);
	}

	public final String getDefaultDataPath()
	{
		// For user.home /home/u and product directory app, this gives /home/u/.app.
		String userHome = System.getProperty("user.home");
		String productDirectory = getPlatform().getProductDirectory();
		return userHome + File.separator + "." + productDirectory;
	}

	public static final ObcRes getRes()
	{
		return RES;
	}

	public final File getCanonicalDir()
	{
		if (canonicalPath == null)
		{
			return null;
		}
		else
		{
			return new File(canonicalPath);
		}
	}

	public final File getDataDir()
	{
		// dataPath is set once in the constructor, so the log, temp and config files all share
		// this one root.
		return new File(dataPath);
	}

	/**
	 * The user's setting home, as home.txt lists it.
	 */
	public final File getHomeDir()
	{
		return getDataDir();
	}

	private final File getConfigSysFile()
	{
		File dataDir = new File(dataPath);
		File configDir = new File(dataDir, "config");
		return new File(configDir, "config.sys");
	}

	
	public final File getProfileSysFile()
	{
		File dataDir = new File(dataPath);
		File configDir = new File(dataDir, "config");
		return new File(configDir, "Profile.sys");
	}
	
	
    public final File getBsListFile()
    {
		File dataDir = new File(dataPath);
		File configDir = new File(dataDir, "config");
		return new File(configDir, "BsList.ini");
    }
	public final File getLogDir()
	{
		return new File(getDataDir(), "log");
	}

	public final ConfigurationFile getConfigStore()
	{
		return configStore;
	}

	public final SessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public final XmlSettings getCustomConfig()
	{
		return customConfig;
	}

	public final void setSessionInfo(SessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	private final File getIniFile()
		throws IOException
	{
		String parent = getCanonicalDir().getCanonicalPath();
		return new File(parent, "config.ini");
	}

	public final ConfigFile getIniConfig()
	{
		return iniConfig;
	}

	public static final void setPlatform(String product)
	{
		// Only the exact product name obm selects ObmProductSettings; any other value, null
		// included, selects AcbPathConfig.
		if ("obm".equals(product))
		{
			platform = new ObmProductSettings();
		}
		else
		{
			platform = new AcbPathConfig();
		}
	}
	
	public static final AppConstants getPlatform()
	{
		return platform;
	}
	
	public final boolean isProfileEnabled()
	{
		// OBM installations never report profiles enabled, whatever custom.xml says.
		if (isObm())
		{
			return false;
		}
		else
		{
			return customConfig.isProfileEnabled();
		}
	}

	public final boolean isObm()
	{
		return "obm".equals(productName);
	}

	public final String getProfileKey()
	{
		return profileKey;
	}

	/**
	 * Reloads the configuration files.
	 */
	public final void reload()
		throws IOException,
		ParserConfigurationException,
		SAXException
	{
		// Existing objects are reloaded in place, where their files exist. Unlike the constructor,
		// this does not resolve the data path again and does not update productName, so isObm keeps
		// its value from construction.
		if ((customConfig != null) && new File(getCanonicalDir(), "custom.xml").exists())
		{
			customConfig.load();
		}
		if ((iniConfig != null) && getIniFile().exists())
		{
			iniConfig.load();
		}
		else
		{
			iniConfig.setVmMinHeap("32");
			iniConfig.setVmMaxHeap("384");
		}

		setPlatform(iniConfig.getProductName());

		if (configStore != null)
		{
			try
			{
				this.configStore.load();
			}
			catch (Exception e)
			{
			   System.out.println(e);
			   // A load failure becomes an IOException that keeps its cause only when config.sys
			   // exists; if the file is missing, the failure is printed and ignored.
			   if (getConfigSysFile().exists())
			   {
				   throw (IOException) new IOException(e.toString()).initCause(e);
			   }
			}
		}
		else
		{
			String protocol = customConfig.getProtocol().toLowerCase();
			String host = customConfig.getHost();
			String port = customConfig.getPort();

			this.configStore.setProtocol(protocol);
			if ("http".equals(protocol) && "80".equals(port))
			{
				this.configStore.setHost(host);
			}
			else if ("https".equals(protocol) && "443".equals(port))
			{
				this.configStore.setHost(host);
			}
			else if ((host != null) && !host.equals(""))
			{
				this.configStore.setHost(new StringBuffer().append(host).append(":").append(port).toString());
			}
			else
			{
				this.configStore.setHost(host);
			}
			String language = customConfig.getLanguage();
			this.configStore.setLanguage(language);

			configStore.setValue("SET_VERSION_52_SCHEDULE_TAG", "Y");
		}

		// As in the constructor, the store's language sets the profile key and the resource
		// language.
		profileKey = configStore.getLanguage();

		ObcRes.setLanguage(profileKey);
	}

	public final File getTempDir()
	{
		File dataDir = getDataDir();
		return new File(dataDir, "temp");
	}

	public final ConnectionInfo getConnection()
	{
		return connection;
	}

	public final void setConnection(ConnectionInfo connection)
	{
		this.connection = connection;
	}

	public final boolean isInitialized()
	{
		return initialized;
	}
}
