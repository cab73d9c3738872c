/*
 * Creates trial accounts on a server started in trial mode. A new login name gets an account that
 * UserExistenceChecker then finds, while ann, already added by ServerStandIn.start, is refused
 * with an IOException.
 */
package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.obc.core.ObcHome;

import backupserver.BackupServer;

class TrialAccountCreatorTest
{
	@TempDir
	File data;

	@TempDir
	File homeDir;

	@Test
	void aNewNameGetsAnAccountAndATakenOneIsRefused() throws Exception
	{
		BackupServer server = ServerStandIn.start(data, true);
		try
		{
			// The home logs in as carl with an empty password, before that account exists.
			ObcHome home = ServerStandIn.home(homeDir, server, "carl", "");
			new TrialAccountCreator(home, "carl", "Carl", "Co", "carl@example.com", "123", null).createTrialAccount();
			new UserExistenceChecker(home, "carl").checkUserExists();

			IOException e = assertThrows(IOException.class,
				() -> new TrialAccountCreator(home, "ann", "Ann", "Co", "ann@example.com", "123", null).createTrialAccount());
			// The refusal's message must be the NEW_TRIAL_ACCOUNT_EXIST text of the ObcCoreRes
			// bundle, filled in with the taken name.
			assertEquals(new ResourceMessages("ObcCoreRes").getMessage("NEW_TRIAL_ACCOUNT_EXIST", new Object[] {"ann"}), e.getMessage());
		}
		finally
		{
			server.stop();
		}
	}
}
