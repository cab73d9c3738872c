/*
 * Runs MySqlDumpBackup against a MySQL-protocol server named by MYSQL_TEST_USER,
 * MYSQL_TEST_PASSWORD and MYSQL_TEST_DATABASE. assumeTrue skips each test when the user is unset.
 * One test dumps a real database together with a missing one and expects no errors and one
 * warning. Another runs mysqldump through a shell wrapper to check the arguments it receives. The
 * third stops a run as it starts and then repeats the dump test.
 */
package com.ixdaria.vmbackup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ixdaria.afc.event.BackupEventAdapter;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.LogEvent;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Dumps a selected database of the MariaDB server on 127.0.0.1:3306 (.ci/mariadb.sh) with the
 * mysqldump found under the server's basedir, as a MySQL backup set does; without MYSQL_TEST_USER
 * it is skipped.
 */
class MySqlDumpBackupTest
{
	@TempDir
	File work;

	@Test
	void selectedDatabaseIsDumpedAndAMissingOneWarned() throws Exception
	{
		String user = System.getenv("MYSQL_TEST_USER");
		assumeTrue(user != null, "MYSQL_TEST_USER not set");
		String password = System.getenv("MYSQL_TEST_PASSWORD");
		String database = System.getenv("MYSQL_TEST_DATABASE");
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + database, user, password))
		{
			// The table gives the dump something to check; IF NOT EXISTS lets the test run again
			// against the same database.
			c.createStatement().execute("CREATE TABLE IF NOT EXISTS dump_probe (id INT)");
		}

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element set = doc.createElement("BackupSet");
		set.setAttribute("HOST", "127.0.0.1");
		// Each database is one SEL-SOURCE whose text is "MySQL", a separator and the database
		// name; no_such_db is expected to cause the single warning.
		for (String db : new String[] { database, "no_such_db" })
		{
			Element sel = doc.createElement("SEL-SOURCE");
			sel.setTextContent("MySQL" + File.separator + db);
			set.appendChild(sel);
		}

		// The listener copies each error and warning event's data here; the lists are final so the
		// anonymous class can use them.
		final List<Object> errors = new ArrayList<Object>();
		final List<Object> warnings = new ArrayList<Object>();
		BackupSetEvent event = new BackupSetEvent();
		event.addListener(new BackupEventAdapter()
		{
			public void doLogError(LogEvent e)
			{ errors.add(e.getData()); }

			public void doLogWarn(LogEvent e)
			{ warnings.add(e.getData()); }
		});

		MySqlDumpBackup backup = new MySqlDumpBackup("3306", user, password, work.getPath(), 60000, new QuotaItem(set), event);
		// mysqldump is looked for in the bin folder under the server's basedir, as a new set does
		set.setAttribute("BIN_DIR", new File(backup.getBaseDir(), "bin").getPath());
		backup.backup();

		assertEquals(new ArrayList<Object>(), errors);
		// The dump for database x is written as MySQL/x.sql under the work folder.
		String dump = new String(Files.readAllBytes(new File(work, "MySQL/" + database + ".sql").toPath()), "UTF-8");
		assertTrue(dump.contains("CREATE TABLE `dump_probe`"), dump);
		assertEquals(1, warnings.size());
	}

	@Test
	void thePasswordIsNotAmongMysqldumpsArguments() throws Exception
	{
		String user = System.getenv("MYSQL_TEST_USER");
		assumeTrue(user != null, "MYSQL_TEST_USER not set");
		String password = System.getenv("MYSQL_TEST_PASSWORD");
		String database = System.getenv("MYSQL_TEST_DATABASE");
		Element set = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("BackupSet");
		set.setAttribute("HOST", "127.0.0.1");
		// appendChild returns the appended node, so setTextContent fills the SEL-SOURCE element.
		set.appendChild(set.getOwnerDocument().createElement("SEL-SOURCE")).setTextContent("MySQL" + File.separator + database);
		MySqlDumpBackup backup = new MySqlDumpBackup("3306", user, password, work.getPath(), 60000, new QuotaItem(set), new BackupSetEvent());
		// a mysqldump that writes down its arguments (which any local user can read) and runs the server's own
		File wrapper = new File(work, "bin/mysqldump"), args = new File(work, "args.txt");
		wrapper.getParentFile().mkdirs();
		// The wrapper writes "$@" to args.txt and then execs the server's own mysqldump with the
		// same arguments; it needs /bin/sh.
		Files.write(wrapper.toPath(), ("#!/bin/sh\necho \"$@\" > " + args + "\nexec " + new File(backup.getBaseDir(), "bin/mysqldump")
			+ " \"$@\"\n").getBytes("UTF-8"));
		wrapper.setExecutable(true);
		// Pointing BIN_DIR at the wrapper's folder makes the backup run the wrapper instead of
		// mysqldump itself.
		set.setAttribute("BIN_DIR", wrapper.getParent());
		backup.backup();

		// A non-empty dump shows the real mysqldump ran through the wrapper.
		assertTrue(new File(work, "MySQL/" + database + ".sql").length() > 0);
		assertFalse(new String(Files.readAllBytes(args.toPath()), "UTF-8").contains(password));
	}

	@Test
	void aRunAfterAStoppedOneDumpsAgain() throws Exception
	{
		assumeTrue(System.getenv("MYSQL_TEST_USER") != null, "MYSQL_TEST_USER not set");
		// a run stopped as it starts dumps nothing
		final BackupSetEvent stopped = new BackupSetEvent();
		// The first info log fires a stop, so the run is stopped as soon as it starts.
		stopped.addListener(new BackupEventAdapter()
		{
			public void doLogInfo(LogEvent e)
			{ stopped.fireStopByJobInterruptedEvent("stop"); }
		});
		// No user, password or sources are given; this run exists only to be stopped.
		new MySqlDumpBackup("3306", null, null, work.getPath(), 60000, new QuotaItem(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("BackupSet")), stopped).backup();

		// Repeats the full dump test in the same work folder, so its assertions show the stopped
		// run did not keep the next one from dumping.
		selectedDatabaseIsDumpedAndAMissingOneWarned();
	}
}
