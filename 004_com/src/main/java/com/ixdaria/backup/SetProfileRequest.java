/*
 * Request that uploads a profile to the SetProfile service as the binary OTHERS parameter, with
 * SEND_REPORT set to Y or N.
 */
package com.ixdaria.backup;

public class SetProfileRequest extends AbstractRemoteRequest
{
	private String profileName;

	public SetProfileRequest(ObcConfig config, String profileName, String key, byte[] profile,
							 boolean sendReport)
	{
		super(profileName, key, config);
		this.profileName = profileName;
		setBinaryParameter("OTHERS", profile); //$NON-NLS-1$
		setParameter("SEND_REPORT", sendReport ? "Y" : "N"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public final String getRequestUrl()
	{
		String uri = new StringBuffer().append(config.getPlatform().getServicePathPrefix())
		   .append("SetProfile.").append(AppConstants.REQUEST_EXT).toString();
		// No getQueryString is appended here; the URL carries only the profile name as u, a fixed
		// ver, the OS name and the client address, each URL-encoded.
		StringBuffer sb = new StringBuffer();
		sb.append(uri);
		sb.append("?u=").append(UrlCodec.encode(profileName)); //$NON-NLS-1$
		sb.append("&ver=").append(UrlCodec.encode("3.3")); //$NON-NLS-1$
		sb.append("&os=").append(UrlCodec.encode(AppConstants.OS_NAME)); //$NON-NLS-1$
		sb.append("&ip=").append(UrlCodec.encode(getClientAddress())); //$NON-NLS-1$

		return sb.toString();
	}
}
