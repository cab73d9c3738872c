package backupserver;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the backup server's updates for the auto-update agent, from DATA_DIR/updates:
 * /aua/checkUpdate?version=CURRENT answers "version=LATEST" (and "critical=true" for a critical
 * one); /aua/getUpdate?version=VERSION answers VERSION.zip, or 404 for a version it lacks.
 */
class UpdateHandler extends Handler
{
	UpdateHandler(Store store)
	{
		super(store);
	}

	boolean serve(String service, Map<String, String> fields, HttpExchange ex) throws IOException
	{
		if(service.equals("checkUpdate"))
		{
			String latest = store.getLatestVersion();
			reply(ex, latest == null ? "" : "version=" + latest + (store.isCritical(latest) ? "\ncritical=true" : ""));
			return true;
		}
		String version = fields.get("version");
		if(service.equals("getUpdate") && version != null && version.matches("[0-9.]+") && store.getUpdate(version).isFile())
		{
			send(ex, Files.readAllBytes(store.getUpdate(version).toPath()));
			return true;
		}
		return false;
	}
}
