/*
 * Asks the server to locate the OBSR for a login name, sending an empty password and sequence 0
 * through the config-based address of BaseRequest. The response stream is wrapped in a 4 KB
 * buffer.
 */
package com.ixdaria.net;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Request that locates the OBSR for the current login name.
 */
public class ObsrLocateRequest extends BaseRequest {

	protected String clientType;

	/**
	 * Constructor
	 */
	public ObsrLocateRequest(ConnectionConfig config, String loginName, String clientType) {
		super(loginName, "", config);
		this.clientType = clientType;
	}

	/**
	 * Open a buffered stream for the request.
	 */
	public InputStream openStream() throws IOException {
		// A 4 KB buffer is placed over whatever BaseRequest returns.
		return new BufferedInputStream(super.openStream(), 4 * 1024);
	}

	/**
	 * @see com.ixdaria.net.BaseRequest#getPath()
	 */
	public String getPath() {
		StringBuilder buff = new StringBuilder();

		// The login name is URL-encoded and sent twice, as u and LoginName, followed by the client
		// type.
		buff.append("/rdr/obc/locateObsr.obc?u=");
		buff.append(UrlUtil.encode(loginName));

		buff.append("&");
		buff.append("LoginName");
		buff.append("=");
		buff.append(UrlUtil.encode(loginName));

		buff.append("&");
		buff.append("BACKUP_CLIENT_TYPE");
		buff.append("=");
		buff.append(UrlUtil.encode(clientType));

		return buff.toString();
	}
}
