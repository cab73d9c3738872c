package com.ixdaria.backup;

import com.ixdaria.obc.core.JobContext;

import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

/**
 * Sends the job context's profile back to the backup server (SetProfile, the profile XML in
 * OTHERS). The server keeps the account figures as it has them and takes the backup sets,
 * contacts and the user's own settings.
 */
public class ProfileSaver
{
	private final JobContext jobContext;

	private final String loginName;

	private final String password;

	public ProfileSaver(JobContext jobContext, String loginName, String password)
	{
		this.jobContext = jobContext;
		this.loginName = loginName;
		this.password = password;
	}

	/**
	 * Throws the server's error when it refuses the profile.
	 */
	@SneakyThrows
	public void save()
	{
		StringWriter xml = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(jobContext.getUserProfile().getProfile()), new StreamResult(xml));

		AbstractRemoteRequest request = new AbstractRemoteRequest(loginName, password, jobContext)
		{
			public String getRequestUrl()
			{
				return config.getPlatform().getServicePath() + "SetProfile." + AppConstants.REQUEST_EXT + getQueryString();
			}
		};
		request.setParameter("OTHERS", xml.toString());

		InputStream in = request.openStream();
		try
		{
			String reply = new String(in.readAllBytes(), "UTF-8");
			if (reply.indexOf("<OK/>") < 0)
			{
				throw new ProfileException(reply.replaceAll("<[^>]*>", ""));
			}
		}
		finally
		{
			in.close();
		}
	}
}
