package com.ixdaria.backup;

import com.ixdaria.encryptedio.EncodingOutputStream;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.ui.UIResources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import lombok.SneakyThrows;

/**
 * Logs the user of the configuration file (ID, PWD) in to the backup server by fetching the
 * profile, and gives the job context the account it describes. A refused login comes back as the
 * USER's ERROR value ("PASSWORD_INCORRECT", "USER_NOT_EXIST", ...) and is thrown with the desktop's
 * message of that key (the key itself when the desktop has none). The profile is kept as
 * config/Profile.sys of the user's home.
 */
public class ProfileConnector
{
	private final JobContext jobContext;

	/** Sent as ACTION_TYPE, e.g. "USER_LOGIN"; null for none. */
	private final String actionType;

	public ProfileConnector(JobContext jobContext)
	{
		this(jobContext, null);
	}

	public ProfileConnector(JobContext jobContext, String actionType)
	{
		this.jobContext = jobContext;
		this.actionType = actionType;
	}

	public void connect() throws IOException, ProfileException
	{
		ConfigurationFile config = jobContext.getConfigurationFile();
		GetProfileRequest request = new GetProfileRequest(jobContext, config.getId(), config.getPassword());
		if (actionType != null)
		{
			request.setParameter("ACTION_TYPE", actionType);
		}

		Document profile;
		InputStream in = request.openStream();
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			profile = factory.newDocumentBuilder().parse(in);
		}
		catch (Exception e)
		{
			throw new ProfileException("Invalid profile: " + e.getMessage());
		}
		finally
		{
			in.close();
		}

		Element user = (Element) profile.getElementsByTagName("USER").item(0);
		if (user == null)
		{
			throw new ProfileException("No USER in profile");
		}
		if (!"".equals(user.getAttribute("ERROR")))
		{
			throw new ProfileException(UIResources.resources.getMessage(user.getAttribute("ERROR")));
		}

		jobContext.setUserProfile(new AccountInfo(jobContext, profile));
		jobContext.setConnected(true);

		// kept in the user's home as every profile fetch keeps it (a removed user's is not): the
		// tools and the scheduler's backups start from it
		if (!"USER-REMOVED".equals(user.getAttribute("STATUS")))
		{
			File file = jobContext.getProfileSysFile();
			file.getParentFile().mkdirs();
			OutputStream out = new EncodingOutputStream(new FileOutputStream(file));
			try
			{
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(profile), new StreamResult(out));
			}
			catch (TransformerException e)
			{
				throw new IOException("[ProfileConnector.connect] " + e.getMessage(), e);
			}
			finally
			{
				out.close();
			}
		}
	}

	/**
	 * Fetches the profile again for the context's user.
	 */
	@SneakyThrows
	public static void reload(JobContext jobContext)
	{
		new ProfileConnector(jobContext).connect();
	}
}
