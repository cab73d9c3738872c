package backupserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the backup server's account services, answered from the users of the data folder:
 * locate (redirector), CheckUser, NewTrial, CheckNewTrialEnable, GetProfile, SetProfile,
 * GetDefaultBackupSet, GetFunctionArea, listBackupSet (deflated) and addBackupSet (a file set of
 * backupSetID joins the profile, unless it has one). The login and password come as
 * LOGIN_NAME and PASSWORD, or as LOGIN and PWD.
 */
class AccountHandler extends Handler
{
	/** Profile attributes of the user that the client may set; the others are the server's. */
	private static final String[] USER_SETTINGS = { "ALIAS", "LANGUAGE", "TIMEZONE", "EMAIL_NOTIFY" };

	private static final String[] AREA_FLAGS = { "show-read", "enable-read", "show-write", "enable-write" };

	AccountHandler(Store store)
	{
		super(store);
	}

	boolean serve(String service, Map<String, String> fields, HttpExchange ex) throws IOException
	{
		String login = fields.containsKey("LOGIN") ? fields.get("LOGIN") : fields.get("LOGIN_NAME");
		String password = fields.containsKey("PWD") ? fields.get("PWD") : fields.get("PASSWORD");
		if(service.equals("locateObsr"))
		{
			locate(fields.containsKey("LoginName") ? fields.get("LoginName") : fields.get("u"), ex);
		}
		else if(service.equals("CheckUser"))
		{
			reply(ex, store.hasUser(login) ? "<Reply><OK/></Reply>" : "<Reply><NO_SUCH_USER/></Reply>");
		}
		else if(service.equals("CheckNewTrialEnable"))
		{
			reply(ex, isTrialEnabled() ? "<Reply><OK/></Reply>" : "<Reply><FREE_TRIAL_NOT_ENABLED/></Reply>");
		}
		else if(service.equals("NewTrial"))
		{
			reply(ex, "<Reply><" + createTrial(login, password, fields) + "/></Reply>");
		}
		else if(service.equals("GetProfile"))
		{
			String error = checkLogin(login, password);
			if(error == null)
			{
				Document profile = store.getProfile(login);
				store.countData(login, (Element) profile.getElementsByTagName("USER").item(0));
				send(ex, Store.toBytes(profile));
			}
			else
			{
				reply(ex, "<ROOT><USER ERROR=\"" + error + "\"/></ROOT>");
			}
		}
		else if(service.equals("SetProfile"))
		{
			String error = checkLogin(login, password);
			if(error == null)
			{
				setProfile(login, fields.get("OTHERS"));
			}
			reply(ex, error == null ? "<Reply><OK/></Reply>" : "<Reply><Err>" + error + "</Err></Reply>");
		}
		else if(service.equals("GetDefaultBackupSet") || service.equals("GetFunctionArea"))
		{
			String error = checkLogin(login, password);
			if(error != null)
			{
				reply(ex, "<ROOT><USER ERROR=\"" + error + "\"/></ROOT>");
			}
			else if(service.equals("GetDefaultBackupSet"))
			{
				send(ex, store.getDefaultBackupSet());
			}
			else
			{
				reply(ex, functionAreas());
			}
		}
		else if(service.equals("listBackupSet"))
		{
			listBackupSets(login, password, ex);
		}
		else if(service.equals("addBackupSet"))
		{
			String error = checkLogin(login, password);
			reply(ex, error != null ? "<Reply><Err>" + error + "</Err></Reply>" : addBackupSet(login, fields.get("backupSetID")));
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * Adds a file backup set of the given ID, named by it, to the user's profile, unless the profile
	 * has one.
	 */
	private synchronized String addBackupSet(String login, String id) throws IOException
	{
		if(id == null || !Store.isValidName(id))
		{
			return "<Reply><Err>NO_BACKUP_SET</Err></Reply>";
		}
		Document profile = store.getProfile(login);
		if(!store.getBackupSetIds(profile).contains(id))
		{
			Element bset = profile.createElement("BACKUP_SET");
			bset.setAttribute("ID", id);
			bset.setAttribute("NAME", id);
			bset.setAttribute("TYPE", "FILE");
			profile.getDocumentElement().appendChild(bset);
			store.saveProfile(login, profile);
		}
		return "<Reply><OK/></Reply>";
	}

	/**
	 * Tells where the user's account is: on this server.
	 */
	private void locate(String login, HttpExchange ex) throws IOException
	{
		if(!store.hasUser(login))
		{
			reply(ex, "<Reply><NO_SUCH_USER/></Reply>");
			return;
		}
		reply(ex, "<Setting><Key name=\"com.ixdaria.obx.cxp.RdrObc\">"
			+ "<Value type=\"string\" name=\"rsv-id\" data=\"obs\"/>"
			+ "<Value type=\"string\" name=\"rsv-version\" data=\"5.5.5.0\"/>"
			+ "<Value type=\"string\" name=\"rsv-hostname\" data=\"" + ex.getLocalAddress().getAddress().getHostAddress() + "\"/>"
			+ "<Value type=\"long\" name=\"rsv-port\" data=\"" + ex.getLocalAddress().getPort() + "\"/>"
			+ "<Value type=\"string\" name=\"rsv-protocol\" data=\"http\"/>"
			+ "<Value type=\"string\" name=\"rsv-licensee-name\" data=\"\"/>"
			+ "<Value type=\"string\" name=\"rsv-license-key\" data=\"\"/>"
			+ "<Value type=\"long\" name=\"rsv-license-type\" data=\"0\"/>"
			+ "</Key></Setting>");
	}

	/**
	 * The function areas of function-areas.properties, each "area-id=" four Y/N of show-read,
	 * enable-read, show-write and enable-write.
	 */
	private String functionAreas() throws IOException
	{
		StringBuilder buff = new StringBuilder("<Setting>");
		Properties areas = store.getFunctionAreas();
		for(String id : areas.stringPropertyNames())
		{
			String yn = areas.getProperty(id).trim();
			buff.append("<Config><Key name=\"com.ixdaria.obx.cxp.FunctionAreaObc\">");
			buff.append("<Value type=\"string\" name=\"area-id\" data=\"").append(id).append("\"/>");
			for(int i = 0; i < AREA_FLAGS.length; i++)
			{
				buff.append("<Value type=\"string\" name=\"").append(AREA_FLAGS[i]).append("\" data=\"").append(yn.charAt(i)).append("\"/>");
			}
			buff.append("</Key></Config>");
		}
		return buff.append("</Setting>").toString();
	}

	private boolean isTrialEnabled() throws IOException
	{
		return "Y".equals(store.getSettings().getProperty("trial"));
	}

	/**
	 * @return the reply's tag
	 */
	private synchronized String createTrial(String login, String password, Map<String, String> fields) throws IOException
	{
		if(!isTrialEnabled())
		{
			return "FREE_TRIAL_NOT_ENABLED";
		}
		if(login != null && login.endsWith("."))
		{
			return "ENDS_WITH_DOT";
		}
		if(login == null || !Store.isValidName(login))
		{
			return "CONTAIN_INVALID_CHARACTERS";
		}
		if(store.hasUser(login))
		{
			return "LOGIN_NAME_IS_USED";
		}
		store.addUser(login, password == null ? "" : password, "TRIAL", null);
		Document profile = store.getProfile(login);
		Element user = (Element) profile.getElementsByTagName("USER").item(0);
		for(int i = 0; i < USER_SETTINGS.length; i++)
		{
			if(fields.get(USER_SETTINGS[i]) != null)
			{
				user.setAttribute(USER_SETTINGS[i], fields.get(USER_SETTINGS[i]));
			}
		}
		if(fields.get("EMAIL") != null)
		{
			Element contact = profile.createElement("CONTACT");
			contact.setAttribute("ID", "1");
			contact.setAttribute("NAME", fields.containsKey("ALIAS") ? fields.get("ALIAS") : login);
			contact.setAttribute("EMAIL", fields.get("EMAIL"));
			user.appendChild(contact);
		}
		store.saveProfile(login, profile);
		return "OK";
	}

	/**
	 * Takes the contacts, backup sets and the user's own settings from the profile the client
	 * sends; the account itself (password, quota, modules) stays as the server has it.
	 */
	private synchronized void setProfile(String login, String others) throws IOException
	{
		Document given = Store.parse(others.getBytes(StandardCharsets.UTF_8));
		Document profile = store.getProfile(login);
		Element root = profile.getDocumentElement();
		Element user = (Element) profile.getElementsByTagName("USER").item(0);
		Element givenUser = (Element) given.getElementsByTagName("USER").item(0);
		while(user.getFirstChild() != null)
		{
			user.removeChild(user.getFirstChild());
		}
		while(root.getLastChild() != user)
		{
			root.removeChild(root.getLastChild());
		}
		for(int i = 0; givenUser != null && i < USER_SETTINGS.length; i++)
		{
			if(givenUser.hasAttribute(USER_SETTINGS[i]))
			{
				user.setAttribute(USER_SETTINGS[i], givenUser.getAttribute(USER_SETTINGS[i]));
			}
		}
		for(Node n = givenUser == null ? null : givenUser.getFirstChild(); n != null; n = n.getNextSibling())
		{
			user.appendChild(profile.importNode(n, true));
		}
		for(Node n = given.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
		{
			if(n != givenUser)
			{
				root.appendChild(profile.importNode(n, true));
			}
		}
		store.saveProfile(login, profile);
	}

	private void listBackupSets(String login, String password, HttpExchange ex) throws IOException
	{
		String error = checkLogin(login, password);
		if(error != null)
		{
			reply(ex, "<Reply><Err>" + error + "</Err></Reply>");
			return;
		}
		StringBuilder buff = new StringBuilder("<ROOT>");
		List<String> ids = store.getBackupSetIds(store.getProfile(login));
		for(int i = 0; i < ids.size(); i++)
		{
			buff.append("<B BSET=\"").append(ids.get(i)).append("\"/>");
		}
		// The list goes deflated, as the listing services' replies do.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try(DeflaterOutputStream zip = new DeflaterOutputStream(out))
		{
			zip.write(buff.append("</ROOT>").toString().getBytes(StandardCharsets.UTF_8));
		}
		send(ex, out.toByteArray());
	}
}
