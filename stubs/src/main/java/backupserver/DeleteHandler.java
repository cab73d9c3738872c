package backupserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the backup server's deletion of backed-up files from the backup data of the data
 * folder (see {@link Store#getBackupSetDir}): deleteBackupFile deletes, from every job of the set
 * BSET (its ID or its name), the data and the fields of each file or folder S1, S2 ... names (as
 * the restore services read a selection, see {@link RestoreHandler}), or, when it names none, all
 * the set's backed-up files, and answers the SESSION_ID the client then asks about;
 * refreshDeleteBackupFile answers what the deletion deleted (PATH N, NUM, T, IBJ and BBJ under
 * DELETED_FILES; T "BSET" for a whole set) and that it has finished; stopDeleteBackupFile ends it.
 * The deletion is done before the first answer. The login comes as LOGIN and PWD; the replies go
 * deflated, as the client reads them.
 */
class DeleteHandler extends Handler
{
	/** A selection value: the path, then the jobs and the type the client appends to it. */
	private static final Pattern SELECTION = Pattern.compile("^(.*?)((?:\\d{4}(?:-\\d\\d){5}|ALL|Current)*)(T|F|C|D|I|CD|LC|LD)?(?:\\d{4}(?:-\\d\\d){5})?$");

	/** What the deletion of each login deleted and has not yet reported, as PATH elements. */
	private final Map<String, List<String>> sessions = new HashMap<String, List<String>>();

	DeleteHandler(Store store)
	{
		super(store);
	}

	boolean serve(String service, Map<String, String> fields, HttpExchange ex) throws IOException
	{
		if(!Arrays.asList("deleteBackupFile", "refreshDeleteBackupFile", "stopDeleteBackupFile").contains(service))
		{
			return false;
		}
		String login = fields.get("LOGIN");
		String error = checkLogin(login, fields.get("PWD"));
		if(error != null)
		{
			deflated(ex, "<ROOT><Err>" + error + "</Err></ROOT>");
		}
		else if(service.equals("deleteBackupFile"))
		{
			deflated(ex, delete(login, fields));
		}
		else if(service.equals("refreshDeleteBackupFile"))
		{
			StringBuilder buff = new StringBuilder("<ROOT><DELETED_FILES>");
			synchronized(sessions)
			{
				List<String> deleted = sessions.remove(login);
				for(int i = 0; deleted != null && i < deleted.size(); i++)
				{
					buff.append(deleted.get(i));
				}
			}
			deflated(ex, buff.append("</DELETED_FILES><STATUS><STATUS>finishedDeleting</STATUS></STATUS></ROOT>").toString());
		}
		else
		{
			synchronized(sessions)
			{
				sessions.remove(login);
			}
			deflated(ex, "<Reply><OK/></Reply>");
		}
		return true;
	}

	private String delete(String login, Map<String, String> fields) throws IOException
	{
		String name = fields.get("BSET");
		String bset = idOf(login, name);
		if(bset == null || !Store.isValidName(bset))
		{
			return "<ROOT><Err>NO_BACKUP_SET</Err></ROOT>";
		}
		File setDir = store.getBackupSetDir(login, bset);
		List<String> deleted = new ArrayList<String>();
		if(!fields.containsKey("S1"))
		{
			File[] all = setDir.listFiles();
			for(int i = 0; all != null && i < all.length; i++)
			{
				deleteAll(all[i]);
			}
			deleted.add("<PATH N=\"" + escape(name) + "\" NUM=\"1\" T=\"BSET\" IBJ=\"\" BBJ=\"\"/>");
		}
		for(int i = 1; fields.containsKey("S" + i); i++)
		{
			Matcher m = SELECTION.matcher(fields.get("S" + i));
			String path = m.matches() ? m.group(1).replace('\\', '/').replaceAll("^/+", "") : "";
			if(path.isEmpty() || Arrays.asList(path.split("/")).contains(".."))
			{
				continue;
			}
			File[] roots = { setDir, new File(setDir, "index"), new File(setDir, "checksum") };
			for(int r = 0; r < roots.length; r++)
			{
				String[] jobs = roots[r].list();
				for(int j = 0; jobs != null && j < jobs.length; j++)
				{
					deleteAll(new File(new File(roots[r], jobs[j]), path));
					deleteAll(new File(new File(roots[r], jobs[j]), path + ".properties"));
				}
			}
			String type = m.group(3) == null ? "F" : m.group(3);
			deleted.add("<PATH N=\"" + escape(m.group(1)) + "\" NUM=\"" + i + "\" T=\"" + type + "\" IBJ=\"" + m.group(2) + "\" BBJ=\"" + m.group(2) + "\"/>");
		}
		synchronized(sessions)
		{
			sessions.put(login, deleted);
		}
		return "<ROOT><DELETE><SESSION_ID>" + escape(login) + "</SESSION_ID></DELETE></ROOT>";
	}

	/**
	 * The ID of the set of the profile with this ID or name.
	 */
	private String idOf(String login, String bset) throws IOException
	{
		Document profile = store.getProfile(login);
		if(bset == null || profile == null || store.getBackupSetIds(profile).contains(bset))
		{
			return bset;
		}
		for(Node n = profile.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
		{
			if(n instanceof Element && n.getNodeName().equals("BACKUP_SET") && bset.equals(((Element) n).getAttribute("NAME")))
			{
				return ((Element) n).getAttribute("ID");
			}
		}
		return null;
	}

	private static void deleteAll(File f)
	{
		File[] files = f.listFiles();
		for(int i = 0; files != null && i < files.length; i++)
		{
			deleteAll(files[i]);
		}
		f.delete();
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void deflated(HttpExchange ex, String text) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try(DeflaterOutputStream zip = new DeflaterOutputStream(out))
		{
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		send(ex, out.toByteArray());
	}
}
