package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.backup.ProfileException;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.ui.ComponentAccessHelper;
import com.ixdaria.obc.ui.ProductContext;
import com.ixdaria.obc.ui.ProfileHandler;
import com.ixdaria.obc.ui.UIResources;

import backupserver.BackupServer;

/**
 * The desktop login as obc and its login frame run it: the job context of the application and
 * user homes, then the profile loaded through ProfileHandler.
 */
class DesktopLoginTest
{
	@TempDir
	File data;

	@TempDir
	File appHome;

	@TempDir
	File userHome;

	/**
	 * Starts as obc does on the home (its first start takes the server from custom.xml), with the
	 * login the login frame saves, and loads the profile.
	 */
	private void login(BackupServer server, String password) throws Exception
	{
		Files.writeString(new File(appHome, "custom.xml").toPath(),
			"<custom><protocol>http</protocol><host>127.0.0.1</host><port>" + server.getPort() + "</port></custom>");
		ConfigurationFile config = new JobContext(appHome.getPath(), userHome.getPath()).getConfigurationFile();
		config.setId("ann");
		config.setPassword(password);
		config.save();
		ProductContext.initialize(new JobContext(appHome.getPath(), userHome.getPath()));
		ProfileHandler.loadProfile("USER_LOGIN");
	}

	@Test
	void aLoginLoadsTheAccountAndItsBackupSetsASaveKeepsThemAndAWrongPasswordIsRefused() throws Exception
	{
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			login(server, "secret");
			assertTrue(ProfileHandler.isConnected());
			assertEquals("ann", ProfileHandler.getUserProfile().getLoginName());
			((BackupSetInfo) ProfileHandler.getUserProfile().getBackupSets().get(0)).setName("Documents");
			ProfileHandler.saveProfile();
			login(server, "secret");
			assertEquals(1, ProfileHandler.getUserProfile().getBackupSets().size());
			assertEquals("Documents", ((BackupSetInfo) ProfileHandler.getUserProfile().getBackupSets().get(0)).getName());
			ProfileException e = assertThrows(ProfileException.class, () -> login(server, "wrong"));
			assertEquals(UIResources.resources.getMessage("PASSWORD_INCORRECT"), e.getMessage());
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * The windows' feature control after the login: an area the server shows but does not enable
	 * for reading is hidden, an area it does not name is allowed.
	 */
	@Test
	void theServersFunctionAreasDecideWhatTheWindowsShow() throws Exception
	{
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			Files.writeString(new File(data, "function-areas.properties").toPath(), "ACB-MF-10009=YNYY\n");
			login(server, "secret");
			assertFalse(ComponentAccessHelper.canRead("ACB-MF-10009"));
			assertTrue(ComponentAccessHelper.canRead("ACB-MF-10010"));
		}
		finally
		{
			server.stop();
		}
	}
}
