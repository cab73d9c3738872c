/*
 * Runs only when MYSQL_TEST_USER is set; otherwise the assumption skips it. It fills a table in
 * the test database with two rows and creates a second database with the suffix "_other". It then
 * builds a MySQL backup set from XML that selects only the first database and runs
 * DbHandler.backup into the temporary folder. Finally it checks the dump of the chosen database
 * and confirms that no dump of the other one exists.
 */
package com.ixdaria.encryptedio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.afc.event.BackupSetEvent;

/**
 * The MySQL set's spool step against a real MySQL server (.ci/mariadb.sh): each database chosen in
 * the set is dumped with mysqldump from the host, port and user of the set's settings.
 */
class DbHandlerTest
{
	@TempDir
	File dir;

	@Test
	void theChosenDatabaseIsDumpedWithItsRowsAndAnUnchosenOneIsNot() throws Exception
	{
		String user = System.getenv("MYSQL_TEST_USER");
		Assumptions.assumeTrue(user != null, "MYSQL_TEST_USER unset: no MySQL server (.ci/mariadb.sh)");
		String password = System.getenv("MYSQL_TEST_PASSWORD");
		String database = System.getenv("MYSQL_TEST_DATABASE");
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + database, user, password);
			Statement s = c.createStatement())
		{
			// Dropping the table first means every run starts from the same two rows.
			s.execute("DROP TABLE IF EXISTS fruit");
			s.execute("CREATE TABLE fruit (id INT PRIMARY KEY, name VARCHAR(20))");
			s.execute("INSERT INTO fruit VALUES (1, 'apple'), (2, 'pear')");
			// The second database exists on the server but is not named in SEL-SOURCE, so it must
			// not be dumped.
			s.execute("CREATE DATABASE IF NOT EXISTS " + database + "_other");
		}
		// The shell finds mysqldump on PATH and its folder becomes BIN_DIR; if mysqldump is not
		// found, readLine gives null and new File throws.
		String bin = new File(new ProcessBuilder("sh", "-c", "command -v mysqldump").start().inputReader().readLine()).getParent();
		// SEL-SOURCE "MySQL/" plus the database name selects the one database; the set's ID "9" is
		// looked up on the next line.
		String xml = "<ROOT><USER/><BACKUP_SET ID=\"9\" NAME=\"db\" TYPE=\"MySQL\" HOST=\"127.0.0.1\" PORT=\"3306\" USER=\"" + user
			+ "\" PASSWORD=\"" + password + "\" BIN_DIR=\"" + bin + "\"><SEL-SOURCE>MySQL/" + database + "</SEL-SOURCE></BACKUP_SET></ROOT>";
		BackupSet set = new CdpUtil(null, new ByteArrayInputStream(xml.getBytes())).getBackupSet("9");

		new DbHandler(set.getDbHost(), set.getDbUser(), set.getDbPassword(), dir.getPath(), System.currentTimeMillis(), set, new BackupSetEvent()).backup();

		// The dump is expected at MySQL/<database>.sql under the spool folder.
		String dump = Files.readString(new File(dir, "MySQL/" + database + ".sql").toPath());
		// The dump is passed as the failure message, so a mismatch shows its content.
		assertTrue(dump.contains("CREATE TABLE `fruit`") && dump.contains("(1,'apple')") && dump.contains("(2,'pear')"), dump);
		assertFalse(new File(dir, "MySQL/" + database + "_other.sql").exists());
	}
}
