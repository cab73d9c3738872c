import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.CdpUtil;

/**
 * The backup type RunBackupSet asks for on the console when a Lotus Domino or Oracle set is run
 * without one: the choice typed maps to the type's name, and any other answer stops the run.
 */
class BackupTypeNameTest
{
	private static String answer(String typed, BackupSet set)
	{
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream(typed.getBytes()));
		try
		{
			return DatabaseLogTypeName.getBackupTypeName(set);
		}
		finally
		{
			System.setIn(in);
		}
	}

	@Test
	void theChoiceGivesTheBackupTypeAndAnotherAnswerStopsTheRun() throws Exception
	{
		String xml = "<ROOT><USER/><BACKUP_SET ID=\"3\" NAME=\"mail\" TYPE=\"Lotus Domino\"/></ROOT>";
		BackupSet set = new CdpUtil(null, new ByteArrayInputStream(xml.getBytes())).getBackupSet("3");

		assertEquals("DATABASE", answer("1\n", set));
		assertEquals("LOG", answer("2\n", set));
		assertThrows(Exception.class, () -> answer("3\n", set));
	}
}
