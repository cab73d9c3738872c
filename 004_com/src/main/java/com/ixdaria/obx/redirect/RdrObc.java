package com.ixdaria.obx.redirect;

import com.ixdaria.backup.BaseTransport;
import com.ixdaria.backup.UrlCodec;
import com.ixdaria.backup.ConfigValidationException;
import com.ixdaria.backup.ConfigReader;
import com.ixdaria.backup.ConfigKey;
import com.ixdaria.backup.ConfigValueException;
import com.ixdaria.backup.HttpTransport;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class RdrObc extends ConfigKey implements Comparable
{
	/** The default buffer size (in bytes) **/
	private final static int bufferSize = 4096;

	/** XML key name for user login name **/
	private final static String loginNameKey = "LoginName";

	/** XML key name for password **/
	private final static String passwordKey = "Password";

	/** HTTP protocol **/
	private final static String httpScheme = "http";

	/** HTTPS protocol **/
	private final static String httpsScheme = "https";

	/** URL path for locating the OBSR **/
	private final static String locatePath = "/rdr/obc/locateObsr.obc";

	/** The value for the integer fields where no value is set **/
	private final static long unsetValue = -1;

	/** The package path and class name of this class **/
	private final static String className = "com.ixdaria.obx.cxp.RdrObc";

	/** XML key name for ID **/
	private final static String idKey = "rsv-id";

	/** XML key name for version **/
	private final static String versionKey = "rsv-version";

	/** XML key name for hostname **/
	private final static String hostnameKey = "rsv-hostname";

	/** XML key name for port **/
	private final static String portKey = "rsv-port";

	/** XML key name for protocol **/
	private final static String protocolKey = "rsv-protocol";

	/** XML key name for licensee name **/
	private final static String licenseeNameKey = "rsv-licensee-name";

	/** XML key name for license key **/
	private final static String licenseKeyKey = "rsv-license-key";

	/** XML key name for license type **/
	private final static String licenseTypeKey = "rsv-license-type";

	/** ID of the RSV server **/
	private String id;

	/** Version of the RSV server **/
	private String version;

	/** Hostname of the RSV server **/
	private String hostname;

	/** Port of the RSV socket to communicate with **/
	private long port;

	/** Protocol to use for communicating with the RSV **/
	private String protocol;

	/** Licensee name used to identify the holder of this license **/
	private String licenseeName;

	/** License key for connection **/
	private String licenseKey;

	/** Type of the license **/
	private long licenseType;

	/**
	 * Default constructor.
	 */
	public RdrObc()
	{
		this(className);
	}

	/**
	 * @param sClassName
	 *            The namespace of this config key.
	 */
	protected RdrObc(String sClassName)
	{
		super(sClassName);
	}

	/**
	 * Cloning constructor from an existing RdrObc.
	 * 
	 * @param orsv
	 *            The existing config key to clone from.
	 */
	public RdrObc(RdrObc orsv)
	{
		this(orsv.id,
			orsv.version,
			orsv.hostname,
			orsv.port,
			orsv.protocol,
			orsv.licenseeName,
			orsv.licenseKey,
			orsv.licenseType);
	}

	/**
	 * Constructor with the necessary arguments for instantiating this config key.
	 * 
	 * @param sID
	 *            ID of the RSV server.
	 * @param sVersion
	 *            Version of the RSV server.
	 * @param sHostname
	 *            Hostname of the RSV server.
	 * @param lPort
	 *            Port of the RSV socket to communicate with.
	 * @param sProtocol
	 *            Protocol to use for communicating with the RSV.
	 * @param sLicenseeName
	 *            Licensee name used to identify the holder of this license.
	 * @param sLicenseKey
	 *            License key for connection.
	 * @param lLicenseType
	 *            Type of the license.
	 */
	public RdrObc(String sID,
		String sVersion,
		String sHostname,
		long lPort,
		String sProtocol,
		String sLicenseeName,
		String sLicenseKey,
		long lLicenseType)
	{
		super(className);

		this.id = sID;
		this.version = sVersion;
		this.hostname = sHostname;
		this.port = lPort;
		this.protocol = sProtocol;
		this.licenseeName = sLicenseeName;
		this.licenseKey = sLicenseKey;
		this.licenseType = lLicenseType;
	}

	/**
	 * Returns the ID of the RSV server.
	 * 
	 * @return The ID of the RSV server.
	 */
	public final String getID()
	{
		return id;
	}

	/**
	 * Sets the ID of the RSV server.
	 * 
	 * @param sID
	 *            The ID of the RSV server.
	 */
	public final void setID(String sID)
	{
		this.id = sID;
	}

	/**
	 * Returns the version of the RSV server.
	 * 
	 * @return The version of the RSV server.
	 */
	public final String getVersion()
	{
		return version;
	}

	/**
	 * Sets the version of the RSV server.
	 * 
	 * @param sVersion
	 *            The version of the RSV server.
	 */
	public final void setVersion(String sVersion)
	{
		this.version = sVersion;
	}

	/**
	 * Returns the hostname of the RSV server.
	 * 
	 * @return The hostname of the RSV server.
	 */
	public final String getHostname()
	{
		return hostname;
	}

	/**
	 * Sets the hostname of the RSV server.
	 * 
	 * @param sHostname
	 *            The hostname of the RSV server.
	 */
	public final void setHostname(String sHostname)
	{
		this.hostname = sHostname;
	}

	/**
	 * Returns the port of the RSV socket to communicate with.
	 * 
	 * @return The port of the RSV socket to communicate with.
	 */
	public final long getPort()
	{
		return port;
	}

	/**
	 * Sets the port of the RSV socket to communicate with.
	 * 
	 * @param lPort
	 *            The port of the RSV socket to communicate with.
	 */
	public final void setPort(long lPort)
	{
		this.port = lPort;
	}

	/**
	 * Returns the protocol to use for communicating with the RSV.
	 * 
	 * @return The protocol to use for communicating with the RSV.
	 */
	public final String getProtocol()
	{
		return protocol;
	}

	/**
	 * Sets the protocol to use for communicating with the RSV.
	 * 
	 * @param sProtocol
	 *            The protocol to use for communicating with the RSV.
	 */
	public final void setProtocol(String sProtocol)
	{
		this.protocol = sProtocol;
	}

	/**
	 * Returns the licensee name used to identify the holder of this license.
	 * 
	 * @return The licensee name used to identify the holder of this license.
	 */
	public final String getLicenseeName()
	{
		return licenseeName;
	}

	/**
	 * Sets the licensee name used to identify the holder of this license.
	 * 
	 * @param sLicenseeName
	 *            The licensee name used to identify the holder of this license.
	 */
	public final void setLicenseeName(String sLicenseeName)
	{
		this.licenseeName = sLicenseeName;
	}

	/**
	 * Returns the license key for connection.
	 * 
	 * @return The license key for connection.
	 */
	public final String getLicenseKey()
	{
		return licenseKey;
	}

	/**
	 * Sets the license key for connection.
	 * 
	 * @param sLicenseKey
	 *            The license key for connection.
	 */
	public final void setLicenseKey(String sLicenseKey)
	{
		this.licenseKey = sLicenseKey;
	}

	/**
	 * Returns the type of the license.
	 * 
	 * @return The type of the license.
	 */
	public final long getLicenseType()
	{
		return licenseType;
	}

	/**
	 * Sets the type of the license.
	 * 
	 * @param lLicenseType
	 *            The type of the license.
	 */
	public final void setLicenseType(long lLicenseType)
	{
		this.licenseType = lLicenseType;
	}

	/**
	 * Takes the member values of this config key and sets them into the config key value slots.
	 */
	protected final void writeFields()
	{
		clearValues();

		setStringValue(idKey, this.id);

		setStringValue(versionKey, this.version);

		setStringValue(hostnameKey, this.hostname);

		setLongValue(portKey, this.port);

		setStringValue(protocolKey, this.protocol);

		setStringValue(licenseeNameKey, this.licenseeName);

		setStringValue(licenseKeyKey, this.licenseKey);

		setLongValue(licenseTypeKey, this.licenseType);
	}

	/**
	 * Takes the value slots and sets them to the member fields when necessary.
	 * 
	 * @throws ConfigValueException
	 *             When it failed to read all the values from the value slots.
	 */
	protected final void readFields() throws ConfigValueException
	{
		this.id = getStringValue(idKey);

		this.version = getStringValue(versionKey);

		this.hostname = getStringValue(hostnameKey);

		this.port = getLongValue(portKey);

		this.protocol = getStringValue(protocolKey);

		this.licenseeName = getStringValue(licenseeNameKey);

		this.licenseKey = getStringValue(licenseKeyKey);

		this.licenseType = getLongValue(licenseTypeKey);
	}

	public final boolean equals(Object obj)
	{
		if (!(obj instanceof RdrObc))
		{
			return false;
		}
		return compareTo(obj) == 0;
	}

	public final int hashCode()
	{
		return id == null ? -1 : id.hashCode();
	}

	public final int compareTo(Object obj)
	{
		RdrObc key = (RdrObc) obj;

		if (id == null)
		{
			return (key.id == null ? 0 : -1);
		}
		else
		{
			return (key.id == null ? 1 : id.compareTo(key.id));
		}
	}

	/**
	 * Validates the configuration key with the member fields to the value keys.
	 * 
	 * @throws ConfigValidationException
	 *             When the configuration object's member values violate conditions as set out by
	 *             the config key specification of this class.
	 */
	public final void validate() throws ConfigValidationException
	{
		if (!getNamespace().startsWith(className))
		{
			throw new ConfigValidationException("Namespace must start with " + className);
		}

		if (id == null)
		{
			throw new ConfigValidationException("sID cannot be null");
		}

		if (version == null)
		{
			throw new ConfigValidationException("sVersion cannot be null");
		}

		if (hostname == null)
		{
			throw new ConfigValidationException("sHostname cannot be null");
		}

		if (port < 0)
		{
			throw new ConfigValidationException("lPort cannot be smaller than 0");
		}

		if (protocol == null)
		{
			throw new ConfigValidationException("sProtocol cannot be null");
		}

		if (licenseeName == null)
		{
			throw new ConfigValidationException("sLicenseeName cannot be null");
		}

		if (licenseKey == null)
		{
			throw new ConfigValidationException("sLicenseKey cannot be null");
		}

		if (licenseType < 0)
		{
			throw new ConfigValidationException("lLicenseType cannot be smaller than 0");
		}
	}

	/**
	 * Static factory method to return a new instance of RdrObc by retrieving it from the
	 * server.
	 * 
	 * @param sLoginName
	 *            Login name of the user account for authentication.
	 * @param sPassword
	 *            Raw password of the user account for authentication.
	 * @param sProtocol
	 *            Protocol to use for communicating with the server.
	 * @param sHostname
	 *            The hostname of the server.
	 * @param iPort
	 *            The port of the socket to communicate with.
	 * @return A new instance of RdrObc when it is available from the server.
	 */
	public static final RdrObc getNewInstance(String sLoginName,
		String sPassword,
		String sProtocol,
		String sHostname,
		int iPort) throws IOException
	{
		InputStream in = null;
		HttpTransport transport = null;

		if (httpsScheme.equals(sProtocol))
		{
			transport = new BaseTransport();
		}
		else
		{
			transport = new HttpTransport();
		}

		HashMap headers = new HashMap(2);
		headers.put(loginNameKey, sLoginName);
		headers.put(passwordKey, sPassword);

		ConfigReader parser = new ConfigReader();

		try
		{
			String url = sProtocol + "://" + sHostname + ":" + Integer.toString(iPort) + locatePath;

			String parameters = url + "?u=" + UrlCodec.encode(sLoginName);
			in = new BufferedInputStream(transport.openStream(parameters, headers), bufferSize);
			parser.read(in);

			ArrayList configKeys = new ArrayList(parser.getConfigKeys());

			for (int i = 0; i < configKeys.size(); i++)
			{
				ConfigKey ckClone = (ConfigKey) configKeys.get(i);

				if (className.equals(ckClone.getNamespace()))
				{
					return (RdrObc) ckClone;
				}
			}
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}
		}

		return null;
	}

	/**
	 * Static factory method to return a new instance of RdrObc from input.
	 * 
	 * @param in
	 *            Input of the XML config tree.
	 * @return A new instance of RdrObc when it is available from the XML config tree.
	 */
	public static final RdrObc getNewInstance(InputStream in) throws IOException
	{
		ConfigReader parser = new ConfigReader();
		parser.read(in);

		ArrayList configKeys = new ArrayList(parser.getConfigKeys());

		for (int i = 0; i < configKeys.size(); i++)
		{
			ConfigKey ckClone = (ConfigKey) configKeys.get(i);

			if (className.equals(ckClone.getNamespace()))
			{
				return (RdrObc) ckClone;
			}
		}

		return null;
	}

	public static final void main(String adfadf[])
	{
		try
		{
			RdrObc whoknows = RdrObc.getNewInstance("testuser",
				"<password>",
				httpScheme,
				"redirector.example",
				80);
			System.out.print(whoknows.getHostname() + ":"
					+ whoknows.getPort());

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
