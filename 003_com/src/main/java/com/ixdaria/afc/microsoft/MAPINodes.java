package com.ixdaria.afc.microsoft;

import com.ixdaria.obc.UrlCodec;
import com.ixdaria.obc.StringUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * A list of MAPI nodes
 */
public class MAPINodes extends Vector implements MAPIConstants
{
	/**
	 * Used as both the initial capacity and the growth increment, so the list grows 64 slots at a
	 * time instead of doubling.
	 */
	private static final int INIT_SIZE = 64;

	/**
	 * Shared by every instance. getActualFilePath searches its values for a display name and puts
	 * the matching key back into the path.
	 */
	public static HashMap userMap = new HashMap();

	public MAPINodes()
	{
		super(INIT_SIZE, INIT_SIZE);
	}

	/**
	 * constructor contains the initial size of the list
	 * 
	 * @param iInitialSize int
	 */
	public MAPINodes(int iInitialSize)
	{
		super(iInitialSize, iInitialSize);
	}

	/**
	 * This method is used to add MAPI Nodes
	 * 
	 * @param sServerName String
	 * @param sPath String
	 * @param sType String
	 * @param bDir boolean
	 */
	public final void addMAPINode(String sServerName, String sPath, String sType,
		boolean bDir)
	{
		// Server names are upper-cased on every add method, so nodes of one server share the same
		// first path segment whatever case the caller used.
		sServerName = sServerName.toUpperCase();
		add(new MAPINodes$MAPINode(sServerName, sPath, sType, bDir, sServerName));
	}

	/**
	 * This method is use to add MAPI Type Node (ie. Server level)
	 * 
	 * @param sServerName String
	 */
	public final void addMAPITypeNode(String sServerName)
	{
		sServerName = sServerName.toUpperCase();
		// Adds one node for each store, and the store name is used as the display name. Both are
		// directories.
		add(new MAPINodes$MAPINode(sServerName, sServerName + MAPI_SEPARATOR +
											 PRIVATE_STORE, PRIVATE_STORE_TYPE, true,
											 PRIVATE_STORE));
		add(new MAPINodes$MAPINode(sServerName, sServerName + MAPI_SEPARATOR +
											 PUBLIC_STORE, PUBLIC_STORE_TYPE, true,
											 PUBLIC_STORE));
	}

	/**
	 * This method is used to add MAPI User Node (ie. Store level)
	 * 
	 * @param sServerName String
	 * @param displayName String
	 * @param sType String
	 * @param sUserDN String
	 */
	public final void addMAPIUserNode(String sServerName, String displayName,
																		String sType, String sUserDN)
	{
		sServerName = sServerName.toUpperCase();

		// Encodes the DN in the same way as removePrefixToPath, so the user node path and the
		// message paths under it share one prefix.
		String sPath = sServerName + MAPI_SEPARATOR + PRIVATE_STORE + MAPI_SEPARATOR + UrlCodec.encode(sUserDN);

		add(new MAPINodes$MAPIUserNode(sServerName, sPath, sType, sUserDN, displayName));
	}

	/**
	 * This method is used to add MAPI Message Node (ie. mapi message level)
	 * 
	 * @param sServerName String
	 * @param sPath String
	 * @param sType String
	 * @param sUserDN String
	 * @param cb int
	 * @param lpb byte[]
	 * @param extendType long
	 * @param displayName String
	 */
	public final void addMAPIMessageNode(String sServerName, String sPath,
																			 String sType, String sUserDN, int cb,
																			 byte[] lpb, long extendType, String displayName)
	{
		sServerName = sServerName.toUpperCase();

		if (MAPI_DEBUG)
			System.out.println("[addMAPIMessageNode] sServerName: " + sServerName +
												 " sPath: " + sPath + " sType: " + sType + " sUserDN " +
												 sUserDN + " DisplayName: " + displayName +
												 " extendType: " + extendType);

		// Remove prefix to path if exists
		sPath = removePrefixToPath(sPath, sServerName, sUserDN);

		// Message nodes are always folders; the mail leaves are added by addMAPIMailNode.
		add(new MAPINodes$MAPIMessageNode(sServerName, sPath, sType, sUserDN, true,
														new PT_BINARY(cb, lpb), extendType,
														displayName));
	}

	/**
	 * This method is used to add MAPI Mail Node (contains extra fields for mail)
	 * 
	 * @param sServerName String
	 * @param sPath String
	 * @param sType String
	 * @param sUserDN String
	 * @param cb int
	 * @param lpb byte[]
	 * @param sSubject String
	 * @param sFrom String
	 * @param sTo String
	 * @param recDate long
	 * @param sendDate long
	 * @param size long
	 * @param sDisplayName String
	 * @param lLastModified long
	 */
	public final void addMAPIMailNode(String sServerName, String sPath,
																		String sType, String sUserDN,
																		int cb, byte[] lpb, String sSubject,
																		String sFrom, String sTo, long recDate,
																		long sendDate, long size, String sDisplayName, long lLastModified)
	{
		sServerName = sServerName.toUpperCase();
		// Rewrites the folder part only. MAPIMailNode.getPath adds the file name later.
		String sNewPath = removePrefixToPath(sPath, sServerName, sUserDN);

		if (MAPI_DEBUG)
		{
			System.out.println("[addMAPIMailNode] prefix path" + sPath);
			System.out.println("[addMAPIMailNode] sNewPath path" + sNewPath);
			System.out.println("[addMAPIMailNode] sSubject := " + sSubject + " Type: " + sType +
												 " Received Date: " + (new Date(recDate)).toString() +
												 " Sent Date: " + (new Date(sendDate)).toString() +
												 " From: " + sFrom + " To: " + sTo +
												 " Display name:" + sDisplayName);
		}
		add(new MAPINodes$MAPIMailNode(sServerName, sNewPath, sType, sUserDN,
												 new PT_BINARY(cb, lpb), sSubject, sFrom, sTo, recDate,
												 sendDate, size, sDisplayName, lLastModified));
	}

	/**
	 * This method removes path from prefix. So to remove the SERVER path from displayName.
	 * 
	 * @param sPath String
	 * @param sServerName String
	 * @param sUserDN String
	 * @return String
	 */

	private final String removePrefixToPath(String sPath, String sServerName, String sUserDN)
	{
		// Example: "X\IPM_SUBTREE\A\B" becomes "SRV\Public Folder Store\A\B". The first segment is
		// replaced by sServerName, and the prefix segment by the store name. A path with one
		// segment, or with any other second segment, is returned unchanged.
		final String[] tempPathArray = StringUtil.split(sPath, MAPI_SEPARATOR);

		if (tempPathArray.length > 1)
		{
			if (PUBLIC_STORE_PREFIX.equals(tempPathArray[1]))
			{
				// If there are no folderes under IPM_SUBTREE folder
				if (tempPathArray.length == 2)
					return sServerName + MAPI_SEPARATOR + PUBLIC_STORE;

				// Drops the first two segments by skipping past the first two separators, and
				// keeps the rest as it is.
				int startIndex = sPath.indexOf(MAPI_SEPARATOR) + 1;
				String tempNewPath = sPath.substring(startIndex, sPath.length());
				int startNewIndex = tempNewPath.indexOf(MAPI_SEPARATOR) + 1;
				tempNewPath = tempNewPath.substring(startNewIndex, tempNewPath.length());

				return sServerName + MAPI_SEPARATOR + PUBLIC_STORE + MAPI_SEPARATOR +
							 tempNewPath;
			}
			// The private root goes under the encoded user DN, so the result matches the path
			// built by addMAPIUserNode.
			if (PRIVATE_STORE_PREFIX.equals(tempPathArray[1]))
			{
				// If there are no folderes under the private store root folder
				if (tempPathArray.length == 2)
					return sServerName + MAPI_SEPARATOR + PRIVATE_STORE + MAPI_SEPARATOR +
								 UrlCodec.encode(sUserDN);

				int startIndex = sPath.indexOf(MAPI_SEPARATOR) + 1;

				String tempNewPath = sPath.substring(startIndex, sPath.length());
				int startNewIndex = tempNewPath.indexOf(MAPI_SEPARATOR) + 1;
				tempNewPath = tempNewPath.substring(startNewIndex, tempNewPath.length());

				return sServerName + MAPI_SEPARATOR + PRIVATE_STORE + MAPI_SEPARATOR +
							 UrlCodec.encode(sUserDN) + MAPI_SEPARATOR + tempNewPath;
			}

		}
		return sPath;
	}

	/**
	 * Same as removePrefixToPath, but puts the display name in place of the encoded user DN.
	 * 
	 * @param sPath String
	 * @param sServerName String
	 * @param sDisplayName String
	 * @return String
	 */
	private final String removePrefixToDisplayPath(String sPath, String sServerName, String sDisplayName)
	{
		final String[] tempPathArray = StringUtil.split(sPath, MAPI_SEPARATOR);

		if (tempPathArray.length > 1)
		{
			if (PUBLIC_STORE_PREFIX.equals(tempPathArray[1]))
			{
				if (tempPathArray.length == 2)
					return sServerName + MAPI_SEPARATOR + PUBLIC_STORE;

				int startIndex = sPath.indexOf(MAPI_SEPARATOR) + 1;
				String tempNewPath = sPath.substring(startIndex, sPath.length());
				int startNewIndex = tempNewPath.indexOf(MAPI_SEPARATOR) + 1;
				tempNewPath = tempNewPath.substring(startNewIndex, tempNewPath.length());

				return sServerName + MAPI_SEPARATOR + PUBLIC_STORE + MAPI_SEPARATOR +
							 tempNewPath;
			}
			if (PRIVATE_STORE_PREFIX.equals(tempPathArray[1]))
			{
				if (tempPathArray.length == 2)
					return sServerName + MAPI_SEPARATOR + PRIVATE_STORE + MAPI_SEPARATOR +
								 sDisplayName;

				int startIndex = sPath.indexOf(MAPI_SEPARATOR) + 1;
				String tempNewPath = sPath.substring(startIndex, sPath.length());
				int startNewIndex = tempNewPath.indexOf(MAPI_SEPARATOR) + 1;
				tempNewPath = tempNewPath.substring(startNewIndex, tempNewPath.length());

				return sServerName + MAPI_SEPARATOR + PRIVATE_STORE + MAPI_SEPARATOR +
							 sDisplayName + MAPI_SEPARATOR + tempNewPath;
			}
		}
		return sPath;
	}

	/**
	 * Example: "/o=Org/cn=Recipients/CN=jsmith" gives "jsmith". The last segment must be longer
	 * than "CN=" and must contain it in upper case; then its first three characters are dropped.
	 * Otherwise the whole path comes back unchanged.
	 */
	public static final String getUserDisplayName(String path)
	{
		final String RDN_START = "CN=";

		String[] nameParts = StringUtil.split(path, LDAP_SEPARATOR);

		int lastPartIndex = nameParts.length - 1;

		if (lastPartIndex != -1)
		{
			String lastPart = nameParts[lastPartIndex];
			int lengthRdn = RDN_START.length();

			// make sure user name at least contain the starting CN=
			if (lastPart.length() > lengthRdn && lastPart.indexOf(RDN_START) >= 0)
				return lastPart.substring(lengthRdn);
		}

		return path;
	}

	public static final String getDisplayPath(String path)
	{
		return getDisplayPath(path, "");
	}

	public static final String getDisplayPath(String path, String displayName)
	{
		return getDisplayPath(path, displayName, true);
	}

	/**
	 * Paths with fewer than three segments come back unchanged. For the private store, the third
	 * segment is the encoded user, and it is swapped for its display name before U+001F is turned
	 * back into a separator.
	 */
	public static final String getDisplayPath(String path, String displayName,
																						boolean usedDirectoryPartOfFilePath)
	{
		final int MAX_NAME_LENGTH = 32;

		String[] nodeName = StringUtil.split(path, MAPI_SEPARATOR);

		// path contain server and Mailbox Store only
		if (nodeName.length > 2)
		{
			if (nodeName[1].equals(PRIVATE_STORE))
			{
				// private store, node[2] is user, try to get display name
				String strUser = nodeName[2];
				// update with user name
				path = ConvertSpeicalSepartorCharToNormal(StringUtil.replace(path, strUser,
																							 MAPIExMessageBackupManager.
																							 getDisplayName(strUser)));

			}
			// For a .msg leaf the encoded entry-ID file name is replaced by displayName. When the
			// full name is not wanted, a 40-character subject becomes its first 31 characters plus
			// "...", which is 34 characters. A blank result becomes "No Subject".
			if (path.endsWith(MSG_EXT))
			{
				// e-mail message
				final String strFullPath = new File(path).getParent();

				// Trim display name if too big

				if (!usedDirectoryPartOfFilePath && displayName.length() > MAX_NAME_LENGTH)
				{
					displayName = displayName.substring(0, MAX_NAME_LENGTH - 1);
					displayName = displayName + "...";
				}

				displayName = displayName.trim();
				if (displayName.equals(""))
				{
					displayName = "No Subject";
				}

				path = strFullPath + File.separator + displayName;
			}
		}
		return path;
	}

	/**
	 * Does the reverse of getDisplayPath for the user segment. The path is split on the encoded
	 * separator, and the first userMap entry whose value equals the segment wins. If two users
	 * share a display name, which key is used depends on HashMap iteration order.
	 */
	public static final String getActualFilePath(String path)
	{
		final String[] nodeName = StringUtil.split(path, UrlCodec.encode(MAPI_SEPARATOR));

		// path contain server and Mailbox Store only
		if (nodeName.length > 2)
		{
			if (nodeName[1].equals(UrlCodec.encode(PRIVATE_STORE)))
			{
				// private store, node[2] is the display name, look up the actual user name
				String strUser = nodeName[2];

				Iterator its = userMap.entrySet().iterator();

				while (its.hasNext())
				{
					Map.Entry mapEntry = (Map.Entry) its.next();

					if (strUser.equals((String) mapEntry.getValue()))
					{
						nodeName[2] = (String) mapEntry.getKey();
						return StringUtil.join(nodeName, UrlCodec.encode(MAPI_SEPARATOR));
					}
				}

			}

		}
		return path;
	}

	/**
	 * Display names may hold U+001F where a separator belongs. getDisplayPath calls this after
	 * putting the display name into the path.
	 */
	public static final String ConvertSpeicalSepartorCharToNormal(String path)
	{

		String cVal = new Character('\u001f').toString();

		return (StringUtil.replace(path, cVal, MAPIConstants.MAPI_SEPARATOR));

	}
}
