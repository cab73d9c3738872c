package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.net.BaseRequest;
import com.ixdaria.net.UrlUtil;
import com.ixdaria.obc.core.CoreConfig;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request about one backup set to the log server. Subclasses give the stub URI; it ends with
 * getQueryString(), "?u=<user>&vendor=<vendor>&bset=<set>&id=<id>" followed by "&os=", "&mtime=",
 * "&uip=" and "&ip=" where the request has them, each value URL-encoded.
 */
public abstract class LogServerRequest extends BaseRequest
{
	protected String sVendor;

	protected String sBackupSetName;

	protected String sIDSubFix;

	protected String sUsername;

	protected String sOsType;

	protected String sMTime;

	protected String sUserIP;

	protected String sMyIP;

	public LogServerRequest(String sVendor, String sBackupSetName, String sIDSubFix, String sUsername, String sMTime, CoreConfig objCfg)
	{
		super(sUsername, objCfg.getPassword(), 0, objCfg.getSettings());
		this.sVendor = sVendor;
		this.sBackupSetName = sBackupSetName;
		this.sIDSubFix = sIDSubFix;
		this.sUsername = sUsername;
		this.sMTime = sMTime;
	}

	public LogServerRequest(String sVendor, String sBackupSetName, String sIDSubFix, String sUsername, int nOsType, String sMTime, CoreConfig objCfg)
	{
		this(sVendor, sBackupSetName, sIDSubFix, sUsername, sMTime, objCfg);
		this.sOsType = Integer.toString(nOsType);
	}

	public LogServerRequest(String sVendor, String sBackupSetName, String sIDSubFix, String sUsername, int nOsType, String sMTime, String sUserIP, String sMyIP, CoreConfig objCfg)
	{
		this(sVendor, sBackupSetName, sIDSubFix, sUsername, nOsType, sMTime, objCfg);
		this.sUserIP = sUserIP;
		this.sMyIP = sMyIP;
	}

	public abstract String getStubURI();

	public String getPath()
	{
		return getStubURI();
	}

	protected String getQueryString()
	{
		StringBuffer sb = new StringBuffer("?u=").append(UrlUtil.encode(sUsername));
		append(sb, "vendor", sVendor);
		append(sb, "bset", sBackupSetName);
		append(sb, "id", sIDSubFix);
		append(sb, "os", sOsType);
		append(sb, "mtime", sMTime);
		append(sb, "uip", sUserIP);
		append(sb, "ip", sMyIP);
		return sb.toString();
	}

	private static void append(StringBuffer sb, String sName, String sValue)
	{
		if (sValue != null)
		{
			sb.append('&').append(sName).append('=').append(UrlUtil.encode(sValue));
		}
	}

	/**
	 * Sends the request; the reply is returned for the caller to read and close.
	 */
	public InputStream send() throws IOException
	{
		return openStream();
	}
}
