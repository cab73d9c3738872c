package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.SizeFormatter;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.vmhost.BackupJobContext;
import com.ixdaria.vmhost.BackupPathCollector;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.vmhost.BackupSetInfo;
import com.ixdaria.vmhost.DecryptListCmd;
import com.ixdaria.vmhost.FileFilter2;
import com.ixdaria.vmhost.MailDateResolver;
import com.ixdaria.obc.ui.TreeNodeFactory;
import com.ixdaria.obc.ui.UiContext;

import java.util.Date;
import java.util.List;

import javax.swing.Icon;

/**
 * Backup-file node for Exchange mail. The mailType value is passed down from the parent node and
 * decides which date column is shown.
 */
public class MailNode extends BackupObjectNode {
	protected byte mailType = 0;

	public MailNode() {
		super();
	}

	public MailNode(BackupFile file, BackupJobContext context, String parentPath) {
		super(file, context, parentPath);

		// Text, date, size and icon are only replaced for the MAPI mail application. Any other set
		// keeps the values built by the superclass.
		BackupSetInfo backupSetInfo = session.getBackupSetInfo();
		if (backupSetInfo == null) {
			return;
		}

		String appName = backupSetInfo.getAppName();
		if (!"Microsoft Exchange Mail (MAPI)".equals(appName)) {
			return;
		}

		text = getDisplayLabel(file);
		modifiedText = getDateText(file);
		sizeText = getSizeText(file);
		icon = ExchangeIcons.getNodeIcon(!file.isFile(), file.getExtType(), file.getExMailSubject());
	}

	public MailNode(BackupFile file, BackupJobContext context, Icon icon, String parentPath,
			boolean marked, boolean visible, boolean loaded) {
		super(file, context, icon, parentPath, marked, visible, loaded);
	}

	// -- Extended methods --

	/**
	 * Gets the title of user object.
	 * @param fileInfo the user object.
	 * @return a String.
	 */
	@Override
	protected String getDisplayLabel(BackupFile fileInfo) {
		// A null file gets an empty label.
		if (fileInfo == null) {
			return "";
		}

		if (fileInfo.isFile()) {
			return fileInfo.getExMailSubject();
		}

		String title = "";

		String type = fileInfo.getExtType();
		if (type != null && "USER_TYPE".equals(type)) {
			title = fileInfo.getDisplayName();
			// A user entry with a blank display name falls back to the last component of its
			// display path.
			if (title == null || "".equals(title.trim())) {
				title = MAPINodes.getDisplayPath(fileInfo.getFullPath());
				title = FileOps.getName(title);
			}
		} else {
			title = FileOps.getName(fileInfo.getFullPath());
			// The explorer separator is shown as a backslash in the label.
			if (title != null && title.indexOf(JMSExchangeMailTreeRestorer.PATH_SEPARATOR) != -1) {
				title = StringUtil.replace(title, JMSExchangeMailTreeRestorer.PATH_SEPARATOR, "\\");
			}
		}

		return title;
	}

	/**
	 * Gets the modified time text from user object.
	 * @param fileInfo the user object.
	 * @return a String.
	 */
	protected String getDateText(BackupFile fileInfo) {
		// Folders show no date.
		if (!fileInfo.isFile()) {
			return "";
		}

		long time = 0;
		String type = fileInfo.getExtType();
		// Documents and contacts use the resolved modified time in the fixed pattern and locale.
		// They show "-" when no time can be resolved.
		if (type != null && (type.startsWith("IPM.Document") || type.startsWith("IPM.Contact"))) {
			Date modifiedTime = MailDateResolver.resolve(fileInfo);
			if (modifiedTime != null) {
				return DateFormatter.format(modifiedTime, "EEE M/d/yyyy h:mm a",
							JMSExchangeMailTreeRestorer.LOCALE);
			} else {
				return "-";
			}
		}

		try {
			// Codes 52, 57 and 58 show the sent date, and 53 and 55 the received date. Any other
			// code uses the resolved modified time in the UI date format.
			if (mailType == 52 ||
				mailType == 57 ||
				mailType == 58) {

				// A missing or non-numeric date throws here. The time then stays 0, and the
				// formatted epoch is shown instead of an error. The same happens when the fallback
				// resolves no time.
				time = Long.parseLong(fileInfo.getExMailSentDate());

			} else if (mailType == 53 ||
				 	 mailType == 55) {

				time = Long.parseLong(fileInfo.getExMailRecievedDate());

			} else {
				Date modifiedTime = MailDateResolver.resolve(fileInfo);
				if (modifiedTime != null) {
					return DateFormatter.format(modifiedTime, UiContext.getDateFormat());
				}
			}
		} catch (Exception e) {
			// keep the default time of 0
		}

		return DateFormatter.format(new Date(time), "EEE M/d/yyyy h:mm a",
					JMSExchangeMailTreeRestorer.LOCALE);
	}

	/**
	 * Gets the file size text from user object.
	 * @param fileInfo the user object.
	 * @return a String.
	 */
	protected String getSizeText(BackupFile fileInfo) {
		if (!fileInfo.isFile()) {
			return "";
		}
		return SizeFormatter.format(fileInfo.getActualOrgFileSize(), 0);
	}

	/**
	 * Creates a new child node.
	 * @param userObject the user object.
	 * @return ExplorerNode2
	 */
	protected ExplorerNode2 createChild(Object userObject, boolean fromServer) {
		// User objects that are not backup files get an empty placeholder node.
		if (!(userObject instanceof BackupFile)) {
			return new MailNode();
		}
		return createFileNode((BackupFile)userObject);
	}

	/**
	 * Creates a file node.
	 */
	@Override
	protected FileObjectNode createFileNode(BackupFile file) {
		String parentPath = "";
		// Returns null outside a backup job context, so callers must allow for a null child.
		if (!(session instanceof BackupJobContext)) {
			return null;
		}
		// The child's parent path is this node's own full path.
		if (userObject instanceof BackupFile) {
			parentPath = ((BackupFile)userObject).getFullPath();
		}
		MailNode child = new MailNode(file, (BackupJobContext)session, parentPath);

		BackupSet backupSet = TreeNodeFactory.getBackupSet(session.getBackupSetName());

		// For MAPI backup sets the child's code comes from its type, its folder flag and this
		// node's code. Otherwise the child inherits this node's code unchanged.
		if (backupSet != null && "Microsoft Exchange Mail (MAPI)".equals(backupSet.getBackupType())) {
			child.mailType = JMSExchangeMailTreeExplorer.getMailType(file.getExtType(), !file.isFile(), mailType);
		} else {
			child.mailType = mailType;
		}

		// The date column depends on the code, so it is built again once the code is known.
		BackupSetInfo backupSetInfo = session.getBackupSetInfo();
		if (backupSetInfo != null && "Microsoft Exchange Mail (MAPI)".equals(backupSetInfo.getAppName())) {
			child.modifiedText = child.getDateText(file);
		}

		return child;
	}

	// -- Collector methods --

	/**
	 * Collectes mail entries from source to result.
	 */
	protected int collectEntries(BackupPathCollector collector, List result,
			String parentPath, int start, int count,
			FileFilter2 filter, String targetPath,
			String encryptKey, String backupJob) {
		if (collector == null || !(collector instanceof BackupJobContext) || result == null || parentPath == null) {
			return 0;
		}

		try {
			BackupJobContext context = (BackupJobContext)collector;

			// An empty job name means the encrypt key is passed as the path, together with "ALL".
			// Otherwise the job name is passed with "".
			boolean emptyJob = context.getBackupJob().equals("");
			String path;
			if (emptyJob) {
				path = encryptKey;
			} else {
				path = context.getBackupJob();
			}

			int total = DecryptListCmd.collectDecryptFiles(context, result, parentPath, path,
						start, count, "FILE", filter,
						targetPath, emptyJob ? "ALL" : "", backupJob);

			return total;
		} catch (Throwable throwable) {
			return 0;
		}
	}

	/**
	 * Queries the children of the specified parent mail folder node.
	 * @param collector - the source of the entries
	 * @param result - the file info list
	 * @param folder - the parent folder
	 * @param start - the start node index to return
	 * @param count - the max # of nodes to collect
	 * @param filter - the file filter
	 * @return the total # of children
	 */
	protected int queryChildren(BackupPathCollector collector, List result,
			BackupFile folder, int start, int count, FileFilter2 filter) {
		// Files and null folders have no children.
		if (folder == null || folder.isFile()) {
			return 0;
		}
		String parentPath = folder.getFullPath();

		if (collector == null || !(collector instanceof BackupJobContext) || result == null || parentPath == null) {
			return 0;
		}

		try {
			BackupJobContext context = (BackupJobContext)collector;

			boolean emptyJob = context.getBackupJob().equals("");
			String backupJob;
			// With no current job, the folder's own full backup job is listed.
			if (emptyJob) {
				backupJob = folder.getFullBackupJob();
			} else {
				backupJob = context.getBackupJob();
			}
			String path = backupJob;

			int total = DecryptListCmd.collectDecryptFiles(context, result, parentPath, path,
						start, count, "FILE", filter,
						folder.getFileSystemObjectTargetCanonicalPath(), emptyJob ? "ALL" : "", context.getBackupJob());

			return total;
		} catch (Throwable throwable) {
			return 0;
		}
	}
}
