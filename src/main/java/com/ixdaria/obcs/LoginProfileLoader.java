/*
 * load first sends CheckUser and reads only the first line of the reply; only the exact text
 * <Reply><OK/></Reply> lets it go on to the profile download in ProfileLoader.load.
 */
package com.ixdaria.obcs;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Checks that the user exists on the server (CheckUser) before getting the profile.
 */
public class LoginProfileLoader extends ProfileLoader
{
	public LoginProfileLoader(ProjectInfo projectInfo)
	{
		super(projectInfo);
	}

	public void load() throws Exception
	{
		UserConfig auth = projectInfo.getUserConfig();
		ServerRequest req = new ServerRequest("CheckUser", auth.getLoginName(), auth.getPassword(), projectInfo) {};
		BufferedReader reader = new BufferedReader(new InputStreamReader(req.getResponseStream()));
		String res;

		try
		{ res = reader.readLine(); }
		finally
		{ reader.close(); }

		// An empty reply (null line) or any other text, even with extra spaces, throws
		// UserNotFoundException quoting the reply.
		if (!"<Reply><OK/></Reply>".equals(res))
		{ throw new UserNotFoundException("User '" + auth.getLoginName() + "' not found. Reply='" + res + "'"); }

		super.load();
	}
}
