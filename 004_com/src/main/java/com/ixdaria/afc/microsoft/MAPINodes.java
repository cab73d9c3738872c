/*
 * Keeps a growable list of MAPI tree nodes and provides static helpers that convert store paths to
 * display paths and back. Node paths are backslash-separated: the upper-cased domain, then
 * "Mailbox Store" or "Public Folder Store", then URL-encoded user segments for mailboxes. Incoming
 * paths whose second segment is "IPM_SUBTREE" or "@PR_IPM_SUBTREE_ENTRYID" are rewritten into that
 * form before a node is added. The static userMap caches user segment to display name and is
 * shared by all instances. getWebDisplayPath fills it and getActualFilePath reads it, so only
 * users already shown can be mapped back.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.backup.StringUtil;
import com.ixdaria.backup.UrlCodec;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class MAPINodes extends Vector implements MAPIConstants {
	final static private int INIT_SIZE = 64;

	/**
	 * Keys are user segments as they appear in paths, and values come from getUserDisplayName. The
	 * code here only ever adds entries.
	 */
	public static HashMap userMap = new HashMap();

	public MAPINodes() {
		super(INIT_SIZE, INIT_SIZE);

	}

	public MAPINodes(int nCapacity) {
		super(nCapacity, nCapacity);
	}

	public final void addMAPINode(String sDomainName, String sRootPath, String sType, boolean bIsLate) {

		String sDomain = sDomainName.toUpperCase();
		// The upper-cased domain is used as both the node's domain and its display name.
		add(new MAPINodes$MAPINode(sDomain, sRootPath, sType, bIsLate, sDomain));
	}

	public final void addMAPITypeNode(String sDomainName) {
		String sRootPath = sDomainName.toUpperCase();

		// For example, "corp" yields "CORP\Mailbox Store" and "CORP\Public Folder Store".
		add(new MAPINodes$MAPINode(sRootPath, sRootPath + "\\" + "Mailbox Store", "PRIVATE_STORE_TYPE", true,
				"Mailbox Store"));

		add(new MAPINodes$MAPINode(sRootPath, sRootPath + "\\" + "Public Folder Store", "PUBLIC_STORE_TYPE", true,
				"Public Folder Store"));
	}

	public final void addMAPIUserNode(String sDomainName, String sCurrentActualPath, String sCurrentDisplayPath,
			String sUser) {

		sDomainName = sDomainName.toUpperCase();
		// For example, user "jo" in "corp" gives "CORP\Mailbox Store\" followed by the URL-encoded
		// "jo".
		String sRootPath = sDomainName + "\\" + "Mailbox Store" + "\\" + UrlCodec.encode(sUser);
		add(new MAPINodes$MAPIUserNode(sDomainName, sRootPath, sCurrentDisplayPath, sUser, sCurrentActualPath));
	}

	public final void addMAPIMessageNode(String sDomainName, String sPath, String sType, String sDisplayName,
			int size, byte[] b, long extendType, String sClassName) {
		sDomainName = sDomainName.toUpperCase();
		// The display name also serves as the mailbox segment when the path is under the private
		// subtree root.
		String newPath = removePrefixToPath(sPath, sDomainName, sDisplayName);
		add(new MAPINodes$MAPIMessageNode(sDomainName, newPath, sType, sDisplayName, true, new PT_BINARY(size, b),
				extendType, sClassName));
	}

	public final void addMAPIMailNode(String sDomainName, String sPath, String sType, String sDisplayName, int size,
			byte[] b, String sSubject, String sFrom, String sTo, long lReceviedDate, long lSendDate, long lSize,
			String sClassName, long lLastModified) {
		sDomainName = sDomainName.toUpperCase();

		String newPath = removePrefixToPath(sPath, sDomainName, sDisplayName);

		System.out.println("[addMAPIMailNode] prefix path" + sPath);
		System.out.println("[addMAPIMailNode] sNewPath path" + newPath);

		add(new MAPINodes$MAPIMailNode(sDomainName, newPath, sType, sDisplayName, new PT_BINARY(size, b), sSubject,
				sFrom, sTo, lReceviedDate, lSendDate, lSize, sClassName, lLastModified));
	}

	private final String removePrefixToPath(String sPath, String store, String sDisplayName) {

		String sNewPath = sPath;
		char c = '\\';
		String sSpliter = String.valueOf(c);
		String sNodes[] = StringUtil.split(sNewPath, sSpliter);

		if (sNodes.length > 1) {

			if ("IPM_SUBTREE".equals(sNodes[1])) {
				if (sNodes.length == 2) {
					return store + "\\" + "Public Folder Store";
				} else {

					String sData = sPath.substring(sPath.indexOf("\\") + 1, sPath.length());
					sData = sData.substring(sData.indexOf("\\") + 1, sData.length());
					sNewPath = store + "\\" + "Public Folder Store" + "\\" + sData;
					return sNewPath;
				}
			} else if ("@PR_IPM_SUBTREE_ENTRYID".equals(sNodes[1])) {

				if (sNodes.length == 2) {
					return store + "\\" + "Mailbox Store" + "\\" + UrlCodec.encode(sDisplayName);
				} else {
					String sData = sPath.substring(sPath.indexOf("\\") + 1, sPath.length());
					sData = sData.substring(sData.indexOf("\\") + 1, sData.length());
					sNewPath = store + "\\" + "Mailbox Store" + "\\" + UrlCodec.encode(sDisplayName) + "\\" + sData;
					return sNewPath;
				}
			} else {
				return sNewPath;
			}

		} else {
			return sNewPath;
		}
	}

	/**
	 * Builds the same path as removePrefixToPath, except that the display name is inserted as is,
	 * without URL encoding.
	 */
	private final String removePrefixToDisplayPath(String sPath, String store, String sDisplayName) {

		String sNewPath = sPath;
		char c = '\\';
		String sSpliter = String.valueOf(c);
		String sNodes[] = StringUtil.split(sNewPath, sSpliter);

		if (sNodes.length > 1) {

			if ("IPM_SUBTREE".equals(sNodes[1])) {
				if (sNodes.length == 2) {
					return store + "\\" + "Public Folder Store";
				} else {

					String sData = sPath.substring(sPath.indexOf("\\") + 1, sPath.length());
					sData = sData.substring(sData.indexOf("\\") + 1, sData.length());
					sNewPath = store + "\\" + "Public Folder Store" + "\\" + sData;
					return sNewPath;
				}
			} else if ("@PR_IPM_SUBTREE_ENTRYID".equals(sNodes[1])) {

				if (sNodes.length == 2) {
					return store + "\\" + "Mailbox Store" + "\\" + sDisplayName;
				} else {
					String sData = sPath.substring(sPath.indexOf("\\") + 1, sPath.length());
					sData = sData.substring(sData.indexOf("\\") + 1, sData.length());
					sNewPath = store + "\\" + "Mailbox Store" + "\\" + sDisplayName + "\\" + sData;
					return sNewPath;
				}
			} else {
				return sNewPath;
			}

		} else {
			return sNewPath;
		}
	}

	/**
	 * URL-decodes the name and keeps the last '/' segment without its first three characters when
	 * it contains "CN=" and is longer than three. For example, "/O=ORG/CN=RECIPIENTS/CN=jo" gives
	 * "jo". The check is case-sensitive, so "cn=jo" is kept whole.
	 */
	public final static String getUserDisplayName(String sUserName) {

		sUserName = new String(UrlCodec.decode(sUserName));
		String sPrefix = "CN=";

		String sNodes[] = StringUtil.split(sUserName, "/");
		int k = sNodes.length - 1;
		// k is -1 only when the split yields no nodes.
		if (k != -1) {
			String sCN = sNodes[k];
			int nLen = sPrefix.length();
			if (sCN.length() > nLen && (sCN.indexOf(sPrefix) >= 0)) {
				sUserName = sCN.substring(nLen);
			}
		}
		return sUserName;

	}

	public final static String getDisplayPath(String sCurrentPath) {
		char c = '\\';
		String sSpliter = String.valueOf(c);
		String sNodes[] = StringUtil.split(sCurrentPath, sSpliter);

		// Only paths with more than two segments and "Mailbox Store" second are changed. The user
		// segment is replaced by its display name, and 0x1f separators are turned into
		// backslashes.
		if (sNodes.length > 2) {
			if (sNodes[1].equals("Mailbox Store")) {
				String sUser = sNodes[2];
				sCurrentPath = StringUtil.replace(sCurrentPath, sUser, MAPIExMessageBackupManager.getDisplayName(sUser));
				sCurrentPath = ConvertSpeicalSepartorCharToNormal(sCurrentPath);
			}
		}

		return sCurrentPath;
	}

	public final static String getDisplayPath(String sCurrentPath, String sMAPIDisplayName) {
		char c = '\\';
		String sSpliter = String.valueOf(c);
		String sNodes[] = StringUtil.split(sCurrentPath, sSpliter);

		if (sNodes.length > 2) {
			if (sNodes[1].equals("Mailbox Store")) {
				String sUser = sNodes[2];
				sCurrentPath = StringUtil.replace(sCurrentPath, sUser, MAPIExMessageBackupManager.getDisplayName(sUser));
				sCurrentPath = ConvertSpeicalSepartorCharToNormal(sCurrentPath);
			}

			// A ".msg" file name is replaced by the display name. A name longer than 32 characters
			// keeps its first 31 and gets "...", so 40 characters become 34. A blank name becomes
			// "No Subject". The parent is joined with File.separator.
			if (sCurrentPath.endsWith(".msg")) {
				final int SUBJECT_LENGTH = 32;
				File fTemp = new File(sCurrentPath);
				String sParent = fTemp.getParent();
				if (sMAPIDisplayName.length() > SUBJECT_LENGTH) {
					String sPrefix = sMAPIDisplayName.substring(0, SUBJECT_LENGTH - 1);
					sMAPIDisplayName = sPrefix + "...";
				}
				sMAPIDisplayName = sMAPIDisplayName.trim();
				if ("".equals(sMAPIDisplayName)) {
					sMAPIDisplayName = "No Subject";
				}
				sCurrentPath = sParent + File.separator + sMAPIDisplayName;
			}
		}
		return sCurrentPath;
	}

	/**
	 * This function get web display path
	 * e.g. From SERVER\Mailbox Store\User Name to SERVER\Mailbox Store\Display Name
	 * 
	 * @param sCurrentPath
	 *            The current or original path
	 * @return The display path
	 */
	public final static String getWebDisplayPath(String sCurrentPath) {
		char c = '\\';
		String sSpliter = String.valueOf(c);
		String sNodes[] = StringUtil.split(sCurrentPath, sSpliter);
		String sDisplayPath;
		String sUser;

		if (sNodes.length > 2) {
			if (sNodes[1].equals("Mailbox Store")) {
				sUser = sNodes[2];
			
					if (!userMap.containsKey(sUser)) {
						userMap.put(sUser, getUserDisplayName(sUser));
					}
					sDisplayPath = StringUtil.replace(sCurrentPath, sUser, (String) userMap.get(sUser));
				
				return sDisplayPath;
			}
		}

		return sCurrentPath;
	}

	/**
	 * This function will return the actual file path
	 * 
	 * @param sCurrentPath
	 *            The current or original path
	 * @return The actual path
	 */
	public final static String getActualFilePath(String sCurrentPath) {
		// Expects the whole path URL-encoded and splits it on the encoded backslash. The third
		// segment is compared with each encoded cached display name, and the first match is
		// replaced by its cache key. With no match, the input comes back unchanged.
		String sNodes[] = StringUtil.split(sCurrentPath, UrlCodec.encode("\\"));
		Set s;
		Iterator it;
		String sUser = "";

		if (sNodes.length > 2) {
			if (sNodes[1].equals(UrlCodec.encode("Mailbox Store"))) {
				sUser = sNodes[2];
				for (s = userMap.entrySet(), it = s.iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();

					if (sUser.equals(UrlCodec.encode((String) entry.getValue()))) {
						sNodes[2] = (String) entry.getKey();
						return StringUtil.join(sNodes, UrlCodec.encode("\\"));
					}
				}
			}
		}

		return sCurrentPath;
	}

	public final static String ConvertSpeicalSepartorCharToNormal(String sTarget) {
		Character c = new Character((char) 31); // ASCII CODE 0x1f
		return StringUtil.replace(sTarget, c.toString(), "\\");
	}

}
