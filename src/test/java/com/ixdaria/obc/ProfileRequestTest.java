/*
 * Sends GetProfileRequest straight to a BackupServer and parses the reply with ProfileResponse,
 * checking the password it returns and its single backup set, then that a wrong password and an
 * unknown login each come back as their own exception type.
 */
package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import com.ixdaria.obc.core.ObcHome;

import backupserver.BackupServer;

class ProfileRequestTest
{
	@TempDir
	File data;

	@TempDir
	File homeDir;

	/**
	 * Closes the reply stream in finally whether ProfileResponse returns or throws, so a refused
	 * login still releases the stream before the exception reaches assertThrows.
	 */
	private ProfileResponse fetch(ObcHome home, String login, String password) throws Exception
	{
		InputStream in = new GetProfileRequest(home, login, password, null).send();
		try
		{
			return new ProfileResponse(home, in);
		}
		finally
		{
			in.close();
		}
	}

	@Test
	void theProfileListsTheBackupSetsAndARefusedLoginThrowsItsError() throws Exception
	{
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			ObcHome home = ServerStandIn.home(homeDir, server, "ann", "secret");
			ProfileResponse res = fetch(home, "ann", "secret");
			assertEquals("secret", res.getPassword());
			ArrayList sets = res.getBackupSets();
			assertEquals(1, sets.size());
			assertEquals("BackupSet-1", ((Element) sets.get(0)).getAttribute("NAME"));
			assertThrows(InvalidPasswordException.class, () -> fetch(home, "ann", "wrong"));
			assertThrows(UserNotFoundException.class, () -> fetch(home, "bob", "secret"));
		}
		finally
		{
			server.stop();
		}
	}
}
