/*
 * Shared Exchange tree icons, loaded once as static ImageIcons from classpath images, plus lookups
 * that map a version string and a node-type string to one of them. getIconForType returns null for
 * types it does not know, so ExchangeMailIcons, which extends this class, can fall back to its own
 * mail-folder and message icons.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ExchangeIcons
{
    public static final Icon msEx2007Icon = new ImageIcon(ExchangeIcons.class.getResource("/images/subtitle_app_msex07.gif"));
    public static final Icon msEx2010Icon = new ImageIcon(ExchangeIcons.class.getResource("/images/subtitle_app_msex.gif"));

    /**
     * Protected so that subclasses such as ExchangeMailIcons can return these icons directly.
     */
    protected static final Icon dagIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_ex_dag.gif"));
    protected static final Icon storageGroupIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_ex_storageGroup.gif"));
    protected static final Icon svrIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_ex_svr.gif"));
    protected static final Icon mailboxDirIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_ex_mailboxDir.gif"));
    protected static final Icon mailboxDbIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_ex_mailboxDb.gif"));
    protected static final Icon publicFolderDirIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_ex_PublicFolderDir.gif"));
    protected static final Icon publicFolderDbIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_ex_PublicFolderDb.gif"));
    protected static final Icon unknownDbIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_ex_db-unknown.gif"));
    protected static final Icon dbIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_ex_db.gif"));

    /**
     * Only the exact strings "6.0", "6.5" and "8" give msEx2007Icon; every other value, including
     * null or "14", gives msEx2010Icon.
     */
    public static Icon getRootIconForVersion(String exchVersion)
    {
        // Display different icons for Exchange Server versions
        if ("6.0".equals(exchVersion) || "6.5".equals(exchVersion) || "8".equals(exchVersion))
        {
            return msEx2007Icon;
        }
        else
        {
            return msEx2010Icon;
        }
    }

    /**
     * Matching is exact and case-sensitive, so "server_type" gets no icon. Null, empty and
     * unlisted types all return null rather than a default, so callers must handle that. Example:
     * ("6.5", "ROOT_TYPE") goes to getRootIconForVersion and yields msEx2007Icon.
     */
    public static Icon getIconForType(String exchVersion, String nodeType)
    {
        if (nodeType == null || "".equals(nodeType))
        {
            return null;
        }

        if ("ROOT_TYPE".equals(nodeType))
        {
            return getRootIconForVersion(exchVersion);
        }
        else if ("DAG_TYPE".equals(nodeType))
        {
            return dagIcon;
        }
        else if ("SERVER_TYPE".equals(nodeType))
        {
            return svrIcon;
        }
        else if ("STORAGE_GROUP_TYPE".equals(nodeType))
        {
            return storageGroupIcon;
        }
        else if ("END_POINT_ANNOTATION_TYPE".equals(nodeType))
        {
            return mailboxDirIcon;
        }
        else if ("MAILBOX_DATABASE_TYPE".equals(nodeType))
        {
            return mailboxDbIcon;
        }
        else if ("PUBLIC_FOLDER_DIR_TYPE".equals(nodeType))
        {
            return publicFolderDirIcon;
        }
        else if ("PUBLIC_FOLDER_DATABASE_TYPE".equals(nodeType))
        {
            return publicFolderDbIcon;
        }
        else if ("DATABASE_TYPE".equals(nodeType))
        {
            return dbIcon;
        }
        else
        {
            return null;
        }
    }
}
