/*
 * Builds a growable list of nodes for an Exchange message tree: domain, mailbox-store and
 * public-folder branches, then folders, items and mails below them. Most add methods take paths in
 * the backofficestorage URL form. They cut that prefix by its length and use the shared
 * ExDomainPathMgr to replace the first segment with the Active Directory domain, so those stored
 * paths all start with that domain. How a user's mailbox path is built depends on the server
 * version read from the Windows registry. Some steps also ask the backup manager singleton whether
 * a path exists or what type a mailbox is. The nested Node classes only hold values and return
 * them through getters.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.backup.StringUtil;

import java.util.Vector;

public class ExMessageNodes extends Vector {
	/**
	 * Used both as the initial capacity and as the growth step of the underlying Vector.
	 */
	final static private int INIT_SIZE = 64;
	/**
	 * Incoming paths are cut by this prefix's length without checking that they start with it, so
	 * a path in any other form loses its first characters.
	 */
	final static public String sHeaderPath = "file://./backofficestorage/";
	/**
	 * Must be non-null before any add method that reads getADDomain is called.
	 */
	public ExDomainPathMgr exDomainPathMgr;

	public ExMessageNodes(ExDomainPathMgr exDomainPathMgr) {
		super(INIT_SIZE, INIT_SIZE);
		this.exDomainPathMgr = exDomainPathMgr;
	}

	/**
	 * Capacity doubles as the growth step. A negative value makes Vector throw
	 * IllegalArgumentException.
	 */
	public ExMessageNodes(int nCapacity, ExDomainPathMgr exDomainPathMgr) {
		super(nCapacity, nCapacity);
		this.exDomainPathMgr = exDomainPathMgr;
	}

	/**
	 * Adds a domain node, or a mailbox node when a user is given
	 * 
	 * @param sRootPath
	 *            e.g - user@site
	 */
	public final void addNode(String sDomain, String sRootPath)
			throws MSExMessageExpt, MSExMessageExpt.ExchangeNotInstalled, MSExMessageExpt.UnableToLoadLibrary {

		final String sExchangeServer = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\Services Version";

		final long ExchangeServer2000 = 60;
		final long ExchangeServer2003 = 65;

		// With no root path, a domain node is added whose display name and path are both the
		// domain. If the domain is also missing, the method throws.
		if (sRootPath == null || "".equals(sRootPath)) {
			if (sDomain == null || "".equals(sDomain)) {
				throw new MSExMessageExpt("[ExMessageNodes.addNode]Fail to add null Node");
			}
			// Add Domain
			add(new ExNode(this, sDomain, sDomain, "DOMAIN_TYPE", true));
		} else {
			WindowsUtil windowsUtil = new WindowsUtil();
			long lVersion = -1;
			// The registry value picks the path form. Any value other than the two version
			// constants ends in the invalid-version exception.
			lVersion = windowsUtil.getRegistryDWORD(sExchangeServer);

			if (lVersion == ExchangeServer2000) {
				String sTmpRootPath;
				// The root path must contain '@', or lastIndexOf gives -1 and substring throws.
				// For example, "jo@site" yields user "jo" and site "site".
				String sUser = sRootPath.substring(0, sRootPath.lastIndexOf('@'));
				String sExchangeSite = sRootPath.substring(sRootPath.lastIndexOf('@') + 1, sRootPath.length());
				int nPrefixLength = sHeaderPath.length();

				// Path form: domain/MBX/user
				sTmpRootPath = sDomain + "/" + "MBX" + "/" + sUser;

				add(new ExNode(this, sDomain, sTmpRootPath, "USER_TYPE", true));
			} else if (lVersion == ExchangeServer2003) {
				String sTmpRootPath;
				String sUser = sRootPath.substring(0, sRootPath.lastIndexOf('@'));
				String sExchangeSite = sRootPath.substring(sRootPath.lastIndexOf('@') + 1, sRootPath.length());
				int nPrefixLength = sHeaderPath.length();

				// Path form: domain/MBX/user
				if (sExchangeSite.equals(sDomain)) {
					sTmpRootPath = sDomain + "/" + "MBX" + "/" + sUser;
					add(new ExNode(this, sDomain, sTmpRootPath, "USER_TYPE", true));
				} else {
					sTmpRootPath = sDomain + "/" + "MBX" + "/" + sUser;
					String sFile = sHeaderPath + sTmpRootPath;
					String sFileType = null;

					MSExchangeMessageBackupManager exchBckMgr = MSExchangeMessageBackupManager
							.getInstance(new MSExchangeMessageBackupEvent());

					// For another site, the short form is kept only if that mailbox path exists in
					// the store. Otherwise the full "user@site" becomes the last segment, as in
					// "corp/MBX/jo@other".
					if (exchBckMgr.pathExist(sFile, sFile)) {
						sTmpRootPath = sDomain + "/" + "MBX" + "/" + sUser;
					} else {
						sTmpRootPath = sDomain + "/" + "MBX" + "/" + sRootPath;
					}
					add(new ExNode(this, sDomain, sTmpRootPath, "USER_TYPE", true));

				}

			} else {
				throw new MSExMessageExpt("[addNode] Error - Invalid Exchange Server Version");
			}
		}
	}

	/*
	 * add Private/Public Type Node
	 */
	public final void addTypeNode(String sDomain) {
		// Adds the two fixed branches under a domain, "domain/MBX" and "domain/Public Folders".
		// The type of each is its own last segment.
		String sRootPath = sDomain + "/" + "MBX";
		add(new ExNode(this, sDomain, sRootPath, "MBX", true));
		sRootPath = sDomain + "/" + "Public Folders";
		add(new ExNode(this, sDomain, sRootPath, "Public Folders", true));
	}

	public final void addPublicNode(String sDomain, String sPath, boolean bState, String sLastModified,
			String sCreationTime) {
		int nPrefixLength = sHeaderPath.length();
		sPath = sPath.substring(nPrefixLength);
		String sAdDomain = exDomainPathMgr.getADDomain();
		// The node's domain and leading segment both come from the AD domain, not from sDomain. If
		// no slash follows the prefix, indexOf returns -1 and substring throws.
		String sAdPath = sAdDomain + sPath.substring(sPath.indexOf("/"), sPath.length());
		add(new ExMessageNode(this, sAdDomain, "", "PUBLIC_FILE_TYPE", sAdPath, // Actual
																								// Path
				bState, sLastModified, sCreationTime));
	}

	public final void addPublicMessageNode(String sDomain, String sPath, boolean bState, String sLastModified,
			String sCreationTime, String sMsgSender, String sMsgReceiver, String sMsgSubject, String sMsgDate,
			String sMsgSize, boolean bAttachment) {
		int nPrefixLength = sHeaderPath.length();
		// Uses the same prefix cut and domain swap as addPublicNode. The mail node gets an empty
		// display name and the public file type.
		sPath = sPath.substring(nPrefixLength);
		String sAdDomain = exDomainPathMgr.getADDomain();
		String sAdPath = sAdDomain + sPath.substring(sPath.indexOf("/"), sPath.length());
		add(new ExMessageMailNode(this, sAdDomain, "", "PUBLIC_FILE_TYPE", sAdPath, bState,
				sLastModified, sCreationTime, sMsgSender, sMsgReceiver, sMsgSubject, sMsgDate, sMsgSize, bAttachment));
	}

	/*
	 * add File/Folder Type Node
	 */
	public final void addNode(String sDomain, String sDisVar,
			String sPath, // Original Path
			boolean bState, String sLastModified, String sCreationTime) throws MSExMessageExpt,
			MSExMessageExpt.ExchangeNotInstalled, MSExMessageExpt.UnableToLoadLibrary {

		int nPrefixLength = sHeaderPath.length();
		// Prefix removal and domain swap work the same as in addPublicNode.
		sPath = sPath.substring(nPrefixLength);
		String sAdDomain = exDomainPathMgr.getADDomain();
		String sAdPath = sAdDomain + sPath.substring(sPath.indexOf("/"), sPath.length());

		// Only nodes with a true state are added. A false state adds nothing and raises no error.
		if (bState) {
			String sType = "";
			String[] sPaths = StringUtil.split(sAdPath, String.valueOf('/'));

			// Four nodes with "MBX" second, such as "corp/MBX/jo/Inbox", mark a folder directly
			// under a user mailbox. Its type comes from the backup manager, and "OTHERS" is mapped
			// to USR_ITEM_TYPE. All other paths get USR_ITEM_TYPE directly.
			if (sPaths.length == 4 && sPaths[1].equals("MBX")) {
				sType = MSExchangeMessageBackupManager.getInstance(new MSExchangeMessageBackupEvent())
						.getMailboxType(sAdPath);
				if ("OTHERS".equals(sType)) {
					sType = "USR_ITEM_TYPE";
				}
			} else {
				sType = "USR_ITEM_TYPE";
			}

			add(new ExMessageNode(this, sAdDomain, sDisVar, sType, sAdPath, // Actual
																							// Path
					bState, sLastModified, sCreationTime));
		}
	}

	/**
	 * for msg node
	 */
	public final void addNode(String sDomain, String sDisVar, String sPath, boolean bState, String sLastModified,
			String sCreationTime, String sMsgSender, String sMsgReceiver, String sMsgSubject, String sMsgDate,
			String sMsgSize, boolean bAttachment) {
		int nPrefixLength = sHeaderPath.length();
		// Unlike the folder variant, this adds the mail node whatever bState is, and always with
		// USR_ITEM_TYPE.
		sPath = sPath.substring(nPrefixLength);
		String sAdDomain = exDomainPathMgr.getADDomain();
		String sAdPath = sAdDomain + sPath.substring(sPath.indexOf("/"), sPath.length());

		add(new ExMessageMailNode(this, sAdDomain, sDisVar, "USR_ITEM_TYPE", sAdPath, // Actual
																										// Path
				bState, sLastModified, sCreationTime, sMsgSender, sMsgReceiver, sMsgSubject, sMsgDate, sMsgSize,
				bAttachment));
	}

	private final void jbInit() {

	}

	/**
	 * A mail item. Its id is its display name; the received date is the time the store created the
	 * item, the sent date is the message's own date.
	 */
	public static class ExMessageMailNode extends ExMessageNode {
		private String sMsgSender;
		private String sMsgReceiver;
		private String sMsgSubject;
		private String sMsgDate;
		private String sMsgSize;
		private boolean bAttachment;

		public ExMessageMailNode(ExMessageNodes nodes, String sDomain, String sDisplayName, String sType,
				String sPath, boolean bState, String sLastModified, String sCreationTime, String sMsgSender,
				String sMsgReceiver, String sMsgSubject, String sMsgDate, String sMsgSize, boolean bAttachment) {
			super(nodes, sDomain, sDisplayName, sType, sPath, bState, sLastModified, sCreationTime);
			this.sMsgSender = sMsgSender;
			this.sMsgReceiver = sMsgReceiver;
			this.sMsgSubject = sMsgSubject;
			this.sMsgDate = sMsgDate;
			this.sMsgSize = sMsgSize;
			this.bAttachment = bAttachment;
		}

		/**
		 * Mail nodes made by addPublicMessageNode have an empty display name, so their id is empty
		 * too.
		 */
		public String getId() {
			return sDisplayName;
		}

		public String getFrom() {
			return sMsgSender;
		}

		public String getTo() {
			return sMsgReceiver;
		}

		public String getSubject() {
			return sMsgSubject;
		}

		public String getReceivedDate() {
			return sCreationTime;
		}

		public String getSentDate() {
			return sMsgDate;
		}

		public String getSize() {
			return sMsgSize;
		}

		public boolean hasAttachment() {
			return bAttachment;
		}
	}

	/**
	 * A folder or item of a mailbox or public folder, with its last modified and creation times as the
	 * store gives them.
	 */
	public static class ExMessageNode extends Node {
		/**
		 * Kept as the strings passed in; nothing here parses or checks them.
		 */
		protected String sLastModified;
		protected String sCreationTime;

		public ExMessageNode(ExMessageNodes nodes, String sDomain, String sDisplayName, String sType,
				String sPath, boolean bState, String sLastModified, String sCreationTime) {
			super(nodes, sDomain, sDisplayName, sType, sPath, bState);
			this.sLastModified = sLastModified;
			this.sCreationTime = sCreationTime;
		}

		public String getLastModified() {
			return sLastModified;
		}

		public String getCreationTime() {
			return sCreationTime;
		}
	}

	/**
	 * A branch of the Exchange message tree (domain, mailbox store, user, public folders); its display
	 * name is its path.
	 */
	public static class ExNode extends Node {
		public ExNode(ExMessageNodes nodes, String sDomain, String sPath, String sType, boolean bState) {
			super(nodes, sDomain, sPath, sType, sPath, bState);
		}
	}

	/**
	 * A node of the Exchange message tree held in an ExMessageNodes list: its domain, display name,
	 * type (DOMAIN_TYPE, USER_TYPE, MBX, USR_ITEM_TYPE, ...) and path.
	 */
	public static abstract class Node {
		protected ExMessageNodes nodes;
		protected String sDomain;
		protected String sDisplayName;
		protected String sType;
		protected String sPath;
		protected boolean bState;

		/**
		 * Stores every argument as given, with no null checks. The nodes field points back to the
		 * list that created the node.
		 */
		protected Node(ExMessageNodes nodes, String sDomain, String sDisplayName, String sType,
				String sPath, boolean bState) {
			this.nodes = nodes;
			this.sDomain = sDomain;
			this.sDisplayName = sDisplayName;
			this.sType = sType;
			this.sPath = sPath;
			this.bState = bState;
		}

		public String getDomainName() {
			return sDomain;
		}

		public String getDisplayName() {
			return sDisplayName;
		}

		public String getType() {
			return sType;
		}

		public String getPath() {
			return sPath;
		}

		/**
		 * Nodes made by ExNode and by the folder form of addNode always hold true here.
		 */
		public boolean getState() {
			return bState;
		}
	}
}
