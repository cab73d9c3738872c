package com.ixdaria.obcs;

import com.ixdaria.encryptedio.EncodingOutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets the user's profile from the server (GetProfile), loads it into the ProjectInfo and keeps
 * it as config/Profile.sys; a removed user's profile is not kept.
 */
public class ProfileLoader
{
	protected ProjectInfo projectInfo;

	public ProfileLoader(ProjectInfo projectInfo)
	{
		this.projectInfo = projectInfo;
	}

	public void load() throws Exception
	{
		UserConfig auth = projectInfo.getUserConfig();
		ServerRequest req = new ServerRequest("GetProfile", auth.getLoginName(), auth.getPassword(), projectInfo) {};
		InputStream in = req.getResponseStream();
		byte[] data;

		try
		{ data = in.readAllBytes(); }
		finally
		{ in.close(); }

		UserProfile profile = projectInfo.getUserProfile();
		profile.load(new ByteArrayInputStream(data));

		if ("USER-REMOVED".equals(profile.getType()))
		{ return; }

		File f = new File(projectInfo.getHomeDir(), "config" + File.separator + "Profile.sys");
		f.getParentFile().mkdirs();
		OutputStream out = new EncodingOutputStream(new FileOutputStream(f));

		try
		{ out.write(data); }
		finally
		{ out.close(); }
	}
}
