package backupserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the backup server's backup log services: LogStartBackup, EndBackup, LogInfo,
 * LogWarn, LogError (and their Cdp ones) of a backup set named by "bset", and SkipBackupLog of
 * BACKUP_SET_ID. Each adds a line to the set's log in the data folder; SkipBackupLog's reply is
 * gzip-compressed.
 */
class LogHandler extends Handler
{
	private static final String[] SERVICES = { "LogStartBackup", "EndBackup", "LogInfo", "LogWarn", "LogError", "CdpEndBackup", "CdpLogWarn", "SkipBackupLog" };

	LogHandler(Store store)
	{
		super(store);
	}

	boolean serve(String service, Map<String, String> fields, HttpExchange ex) throws IOException
	{
		if(!Arrays.asList(SERVICES).contains(service))
		{
			return false;
		}
		String login = fields.get("LOGIN_NAME");
		String error = checkLogin(login, fields.get("PASSWORD"));
		String bset = service.equals("SkipBackupLog") ? fields.get("BACKUP_SET_ID") : fields.get("bset");
		if(error == null && bset != null && Store.isValidName(bset))
		{
			StringBuilder line = new StringBuilder().append(System.currentTimeMillis()).append(' ').append(service);
			for(Map.Entry<String, String> e : fields.entrySet())
			{
				if(!e.getKey().equals("PASSWORD") && !e.getKey().equals("LOGIN_NAME"))
				{
					line.append(' ').append(e.getKey()).append('=').append(e.getValue());
				}
			}
			store.log(login, bset, line.toString());
		}
		String text = error != null ? "<ROOT><USER ERROR=\"" + error + "\"/></ROOT>" : bset == null || !Store.isValidName(bset) ? "<Reply><Err>NO_BACKUP_SET</Err></Reply>" : "<Reply><OK/></Reply>";
		if(service.equals("SkipBackupLog"))
		{
			ByteArrayOutputStream buff = new ByteArrayOutputStream();
			try(GZIPOutputStream out = new GZIPOutputStream(buff))
			{
				out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
			}
			send(ex, buff.toByteArray());
		}
		else
		{
			reply(ex, text);
		}
		return true;
	}
}
