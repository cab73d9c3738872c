/*
 * Tree node for mail backup items that builds a display name, date, size and icon from each
 * BackupFile and creates child nodes of its own class. Every node shares the restorer given at
 * creation; in mailbox-restore mode, its options decide which item types are enabled and whether a
 * delete may span mailboxes. A parent computes each child's itemType from the child's extension
 * type, folder flag and the parent's own itemType, and that value then drives the date the child
 * shows. Children are listed through FileListing, across all snapshots when the backup job string
 * is empty.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.DateFormatUtil;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.SizeFormatter;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.vmhost.BackupPathCollector;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.vmhost.BackupSetInfo;
import com.ixdaria.vmhost.FileFilter2;
import com.ixdaria.vmhost.FileListing;
import com.ixdaria.vmhost.MailDateResolver;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.TreeNodeFactory;
import com.ixdaria.obc.ui.UiContext;

import java.util.Date;
import java.util.List;

import javax.swing.Icon;

public class MailNodeExplorer extends FileObjectNode
{
	/**
	 * Passed unchanged to every child node; its options are read by deleteEntry and isEnabled.
	 */
	private final JMSExchangeMailTreeRestorer restorer;
	/**
	 * Starts at 0 and is set by the parent's createFileNode; read by isEnabled and formatDate.
	 */
	protected byte	itemType = 0;

	// default constructor
	public MailNodeExplorer(JMSExchangeMailTreeRestorer restorer)
	{
		super();
		this.restorer = restorer;
	}	
	
	public MailNodeExplorer(JMSExchangeMailTreeRestorer restorer, BackupFile itemEntry, BackupPathCollector backup_item, String parent_path)
	{
		super(itemEntry, backup_item, parent_path);
		this.restorer = restorer;
		BackupSetInfo bsetInfo = backup_item.getBackupSetInfo();
		// Text, date, size and icon are replaced only for the mail backup-set type checked here;
		// other types keep what the superclass constructor set. The date computed here still sees
		// itemType at 0.
		if (bsetInfo != null && "Microsoft Exchange Mail (MAPI)".equals(bsetInfo.getType()))
		{
			text = resolveDisplayName(itemEntry);
			modifiedText = formatDate(itemEntry);
			sizeText = formatFileSize(itemEntry);
			icon = ExchangeIcons.getNodeIcon(!itemEntry.isFile(), itemEntry.getExtType(), itemEntry.getExMailSubject());
		}			
	}	
	
	public MailNodeExplorer(JMSExchangeMailTreeRestorer restorer,
			                    BackupFile itemEntry, 
			                    BackupPathCollector backup_item, 
			                    Icon icon, 
			                    String parent_path, 
			                    boolean isRoot, 
			                    boolean launchApp,	
			                    boolean showStatus)
	{
		super(itemEntry, backup_item, icon, parent_path, isRoot, launchApp, showStatus);	
		this.restorer = restorer;
	}
	

	protected void deleteEntry()
		throws NodeException
	{
		// Outside mailbox-restore mode, the superclass delete runs directly.
		if (restorer.options.isMailboxRestore())
		{	
			BackupFile itemEntry = getBackupItem();
			// With no session or item, the method returns without calling the superclass delete.
			if (session == null || itemEntry == null)
			{
				return;
			}
			// A selection spanning more than one mailbox is refused with a localized
			// NodeException.
			if (JMSExchangeMailTreeRestorer.spansMultipleMailboxes(session, itemEntry))
			{
				throw new NodeException(this, Messages.bundle.getMessage("SELECT_ITEMS_UNDER_SINGLE_MAILBOX_MSG"));	
			}
		}	
		super.deleteEntry();
	}	

	public boolean isEnabled()
	{
		if (super.isEnabled() == false)
		{
			return false;
		}
		if (restorer.options.isMailboxRestore() == false)
		{
			return true;
		}
		// In mailbox-restore mode, item types 1, 17 and 18 are disabled; every other type follows
		// the superclass result.
		return !(itemType == 1
		      || itemType == 17
			  || itemType == 18);
	}
	
	protected String resolveDisplayName(BackupFile itemEntry)
	{
		if (itemEntry == null)
		{
			return "";
		}
		// Files show their mail subject; folders show a name taken from their path.
		if (itemEntry.isFile())
		{
			return itemEntry.getExMailSubject();
		}
		String name = "";
		String extType = itemEntry.getExtType();	
		if (extType != null && "USER_TYPE".equals(extType))
		{
			name = itemEntry.getDisplayName();
			// A blank display name falls back to the last element of the display path derived from
			// the full path.
			if (name == null || "".equals(name.trim()))
			{
				name = MAPINodes.getDisplayPath(itemEntry.getFullPath());
				name = FileOps.getName(name);
			}
		}		
		else
		{
			name = itemEntry.getFullPath();
			name = FileOps.getName(name);
			// Restorer path separators left in the last path element are shown as backslashes.
			if (name != null && name.indexOf(JMSExchangeMailTreeRestorer.pathSeparator) != -1)
			{
				name = StringUtil.replace(name, JMSExchangeMailTreeRestorer.pathSeparator, "\\");
            }
		}
		return name;
	}
	
	protected String formatDate(BackupFile itemEntry)
	{
	    if (!itemEntry.isFile())
            return "";
        String extType = itemEntry.getExtType();
        // Document and contact types use the resolved metadata date, matched by prefix so
        // "IPM.Contact.X" qualifies, and show "-" when no date resolves.
        if (extType != null && (extType.startsWith("IPM.Document") || extType.startsWith("IPM.Contact")))
        {
            Date meta_date = MailDateResolver.resolveDate(itemEntry);
            if (meta_date != null)
                return DateFormatUtil.formatPattern(meta_date, "EEE M/d/yyyy h:mm a", JMSExchangeMailTreeRestorer.displayLocale);
            else
                return "-";
        }

        long dt = 0;
        try
        {   
            Date meta_date = null;
            // Item types 52, 57 and 58 parse the sent date, and 53 and 55 parse the received date,
            // as a long. Other types use the resolved metadata date in the UI date format.
            if ((itemType == 52)
              || (itemType == 57)
              || (itemType == 58))
            {
                dt = Long.parseLong(itemEntry.getExMailSentDate());
            }
            else if ((itemType == 53) 
                  || (itemType == 55))
            {
                dt = Long.parseLong(itemEntry.getExMailRecievedDate());
            }
            else if ((meta_date = MailDateResolver.resolveDate(itemEntry)) != null)
            {   
                return DateFormatUtil.format(meta_date, UiContext.getDateFormat());
            }
        }
        catch (Exception e)
        {   
            // ignore //
        }
        // If parsing fails or no date resolves, dt stays 0 and the epoch instant is formatted.
        return DateFormatUtil.formatPattern(new Date(dt), "EEE M/d/yyyy h:mm a", JMSExchangeMailTreeRestorer.displayLocale);
	}
	
	protected String formatFileSize(BackupFile itemEntry)
	{
	    if (!itemEntry.isFile())
            return "";
        // Folders show no size; files show their original size.
        return SizeFormatter.format(itemEntry.getActualOrgFileSize(), 0);
	}

	protected ExplorerNode2 createChild(Object userobject, boolean aFile)
	{
		if (userobject instanceof BackupFile == false)
		{
			// Non-BackupFile objects get an empty node that still shares the restorer.
			return new MailNodeExplorer(restorer);
		}
		
		return createFileNode((BackupFile)userobject);
	}
	
	protected FileObjectNode createFileNode(BackupFile itemEntry)
	{
		// The parent location is this node's full path, or empty when its user object is not a
		// BackupFile.
		String parentLocation = "";
		if(userObject instanceof BackupFile)
		{
			parentLocation = ((BackupFile)userObject).getFullPath();
		}
	
		MailNodeExplorer node = new MailNodeExplorer(restorer, itemEntry, session, parentLocation);
		BackupSet bset = TreeNodeFactory.getBackupSet(session.getBackupSetId());
		if (bset != null && "Microsoft Exchange Mail (MAPI)".equals(bset.getType()))
		{
	 		// The child's type depends on its extension type, its folder flag and this node's
	 		// itemType.
	 		node.itemType = JMSExchangeMailTreeExplorer.resolveItemType(itemEntry.getExtType(),
	 		                                        	!itemEntry.isFile(),
	 		                                        	itemType);
	 		// The date is formatted again because the constructor formatted it while itemType was
	 		// still 0.
	 		node.modifiedText = node.formatDate(itemEntry);
		}
		else
		{
			// Other set types inherit this node's itemType unchanged.
			node.itemType = itemType;
		}
		return node;
	}

    protected int queryChildren(BackupPathCollector bitem, List list, String path,
                                int from, int len, FileFilter2 fileFilter, String snapshot)
    {
        int count=0;
        // Null inputs return 0 without listing.
        if (bitem == null || list == null || path == null)
            return count;
        
        try
        {
            // An empty backup job means all snapshots: the given snapshot and "ALL" are passed.
            // Otherwise the job itself and an empty string are passed, so job "" with snapshot s
            // lists s under ALL.
            boolean isAllSnapshot=bitem.getBackupJob().equals("");
            count = FileListing.listFiles(AppContext.getBackupContext(), list, path, bitem.getBackupSetId(),
                    isAllSnapshot?snapshot:bitem.getBackupJob(), from, len,
                    "FILE", fileFilter, isAllSnapshot?"ALL":"");
        }
        catch(Throwable t)
        {
            // ignore //
        }
        // If listFiles throws, the error is swallowed and count remains 0.
        return count;
    }

}//end class
