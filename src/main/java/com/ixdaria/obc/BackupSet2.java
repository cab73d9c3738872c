package com.ixdaria.obc;

import com.ixdaria.encryptedio.BackupSet;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A backup set of the user's profile as the jobs and screens of this package use it: the set's
 * BACKUP_SET element (encryptedio.BackupSet), with its commands run before and after a backup as
 * Command entries and its database logon.
 */
public class BackupSet2 extends BackupSet
{
	private MonthlySchedule2 monthlySchedule;
	private WeeklySchedule weeklySchedule;

	public BackupSet2(Element element)
	{
		super(element);
	}

	/**
	 * The commands run before a backup, in their order: each a Command of the element's ID, NAME,
	 * command line (its text) and WORKING_DIR.
	 */
	public ArrayList getPreCommands()
	{
		return readCommands("PRE-COMMAND");
	}

	public ArrayList getPostCommands()
	{
		return readCommands("POST-COMMAND");
	}

	public ArrayList getPostBackupCommands()
	{
		return getPostCommands();
	}

	/** Replaces the commands run after a backup by those of the list. */
	public void setPostBackupCommands(ArrayList commands)
	{
		writeCommands("POST-COMMAND", commands);
	}

	/** Replaces the commands run before a backup by those of the list. */
	public void setPreCommands(ArrayList commands)
	{
		writeCommands("PRE-COMMAND", commands);
	}

	private ArrayList readCommands(String tag)
	{
		ArrayList l = new ArrayList();
		for (Node n = getElement().getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && tag.equals(n.getNodeName()))
			{
				Element e = (Element) n;
				l.add(new Command(e.getAttribute("ID"), e.getAttribute("NAME"), e.getTextContent(),
					e.getAttribute("WORKING_DIR")));
			}
		}
		return l;
	}

	private void writeCommands(String tag, ArrayList commands)
	{
		Element element = getElement();
		for (Node n = element.getFirstChild(); n != null;)
		{
			Node next = n.getNextSibling();
			if (n instanceof Element && tag.equals(n.getNodeName()))
			{
				element.removeChild(n);
			}
			n = next;
		}
		for (int i = 0; commands != null && i < commands.size(); i++)
		{
			Command command = (Command) commands.get(i);
			Element e = element.getOwnerDocument().createElement(tag);
			e.setAttribute("ID", command.getProgram());
			e.setAttribute("NAME", command.getArgument());
			e.setAttribute("WORKING_DIR", command.getTarget());
			e.setTextContent(command.getAction());
			element.appendChild(e);
		}
	}

	// the database logon

	public String getUsername()
	{
		return getUser();
	}

	public void setUsername(String user)
	{
		setAttribute("USER", user);
	}

	public void setPassword(String password)
	{
		setAttribute("PASSWORD", password);
	}

	public void setHost(String host)
	{
		setAttribute("HOST", host);
	}

	public void setPort(String port)
	{
		setAttribute("PORT", port);
	}

	/** The Oracle database's SID, kept as its service name. */
	public String getSid()
	{
		return getServiceName();
	}

	public void setSid(String sid)
	{
		setAttribute("SERVICE_NAME", sid);
	}

	private void setAttribute(String name, String value)
	{
		getElement().setAttribute(name, value == null ? "" : value);
	}

	/** The set's own folder, where its temporary files and restore sets are kept. */
	public String getHomePath()
	{
		return getTempPath();
	}

	/** The folder of the set's local copy. */
	public String getLocalRoot()
	{
		return getLocalCopyPath();
	}

	// the schedules being edited

	public MonthlySchedule2 getMonthlySchedule()
	{
		return monthlySchedule;
	}

	public void setMonthlySchedule(MonthlySchedule2 monthlySchedule)
	{
		this.monthlySchedule = monthlySchedule;
	}

	public WeeklySchedule getWeeklySchedule()
	{
		return weeklySchedule;
	}

	public void setWeeklySchedule(WeeklySchedule weeklySchedule)
	{
		this.weeklySchedule = weeklySchedule;
	}
}
