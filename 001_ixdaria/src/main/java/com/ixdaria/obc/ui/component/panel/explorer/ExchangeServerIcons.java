/*
 * Supplies the shared Swing icons for an Exchange server tree, each built once at class
 * initialization from an image resource on the classpath. getTypeIcon maps a node type string to
 * one of these icons and hands the root type to getVersionIcon. It returns null for anything it
 * does not know, so callers can fall back to their own lookup. ExchangeTreeIcons extends this
 * class and reuses these fields.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ExchangeServerIcons
{
	/**
	 * Resources are resolved through the class object loaded by name, and the leading slash makes
	 * each path absolute from the classpath root.
	 */
	public static final Icon msEx2007Icon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeServerIcons").getResource("/images/subtitle_app_msex07.gif"));

	public static final Icon msEx2010Icon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeServerIcons").getResource("/images/subtitle_app_msex.gif"));

	protected static final Icon dagIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeServerIcons").getResource("/images/node_ex_dag.gif"));
	protected static final Icon storageGroupIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeServerIcons").getResource("/images/node_ex_storageGroup.gif"));
	protected static final Icon svrIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeServerIcons").getResource("/images/node_ex_svr.gif"));

	protected static final Icon mailboxDirIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeServerIcons").getResource("/images/node_ex_mailboxDir.gif"));
	protected static final Icon mailboxDbIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeServerIcons").getResource("/images/node_ex_mailboxDb.gif"));

	protected static final Icon publicFolderDirIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeServerIcons").getResource("/images/node_ex_PublicFolderDir.gif"));
	protected static final Icon publicFolderDbIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeServerIcons").getResource("/images/node_ex_PublicFolderDb.gif"));

	protected static final Icon unknownDbIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeServerIcons").getResource("/images/node_ex_db-unknown.gif"));

	protected static final Icon dbIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeServerIcons").getResource("/images/node_ex_db.gif"));

	/**
	 * Only the three exact strings below pick msEx2007Icon; null, empty or any other string,
	 * including a variant such as "6.50", gets msEx2010Icon.
	 */
	public static Icon getVersionIcon(String sVersion_)
	{
		if ("6.0".equals(sVersion_) || "6.5".equals(sVersion_) || "8".equals(sVersion_))
			return msEx2007Icon;
		else
			return msEx2010Icon;
	}

	public static Icon getTypeIcon(String sVersion_, String sDir_)
	{
		// A null or empty type and any unmatched type both yield null rather than a default icon.
		if (sDir_ == null || "".equals(sDir_))
			return null;
		else if ("ROOT_TYPE".equals(sDir_))
			return getVersionIcon(sVersion_);
		else if ("DAG_TYPE".equals(sDir_))
			return dagIcon;
		else if ("SERVER_TYPE".equals(sDir_))
			return svrIcon;
		else if ("STORAGE_GROUP_TYPE".equals(sDir_))
			return storageGroupIcon;
		else if ("END_POINT_ANNOTATION_TYPE".equals(sDir_))
			return mailboxDirIcon;
		else if ("MAILBOX_DATABASE_TYPE".equals(sDir_))
			return mailboxDbIcon;
		else if ("PUBLIC_FOLDER_DIR_TYPE".equals(sDir_))
			return publicFolderDirIcon;
		else if ("PUBLIC_FOLDER_DATABASE_TYPE".equals(sDir_))
			return publicFolderDbIcon;
		else if ("DATABASE_TYPE".equals(sDir_))
			return dbIcon;
		else
			return null;
	}

	/**
	 * A missing class becomes a NoClassDefFoundError carrying the original exception as its cause;
	 * rethrow then throws whatever was caught without this method having to declare it.
	 */
	static Class loadClass(String c)
	{
		try
		{
			try
			{
				return Class.forName(c);
			}
			catch(java.lang.ClassNotFoundException e)
			{
				throw new java.lang.NoClassDefFoundError().initCause(e);
			}
		}
		catch(Throwable e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * The unchecked cast to T lets a checked Throwable escape as if unchecked; the
	 * RuntimeException return type only lets callers write throw rethrow(e), and the method never
	 * returns.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T
	{
		throw (T)x;
	}
}
