/*
 * Rewrites slash-separated Exchange store paths so that their first segment is either the Active
 * Directory domain or a primary SMTP domain, here called the valid domain. The two-argument
 * constructor picks the valid domain once, using the recipient policies that the backup manager
 * returns. After that, each call only swaps the leading segment or reads one of the two stored
 * domains. With the one-argument constructor, both domains stay null, so a rewritten path starts
 * with "null".
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.backup.StringUtil;

import java.util.Iterator;
import java.util.Set;

public class ExDomainPathMgr {

	private String sActiveDirectoryDomain;
	private String sValidDomain; // Primary SMTP domain

	private MSExchangeMessageBackupManager msExMsgMgr;

	public ExDomainPathMgr(MSExchangeMessageBackupManager msExMsgMgr) {
		this.msExMsgMgr = msExMsgMgr;
	}

	public ExDomainPathMgr(MSExchangeMessageBackupManager msExMsgMgr, String sActiveDirectoryDomain) {
		this.msExMsgMgr = msExMsgMgr;
		this.sActiveDirectoryDomain = sActiveDirectoryDomain;
		this.sValidDomain = getValidDomain(this.sActiveDirectoryDomain);
	}

	/**
	 * Prefers the first primary SMTP domain whose "Public Folders" path under backofficestorage
	 * exists. For example, with {a.com, b.com} where only b.com has public folders, the result is
	 * b.com.
	 */
	private final String getValidDomain(String sActiveDirectoryDomain) {
		char c = '/';
		Set primarySMTPDomainSet = msExMsgMgr.getRecipientPoliciesMgr(sActiveDirectoryDomain)
				.getPrimarySMTPDomainSet();
		Iterator iterator = primarySMTPDomainSet.iterator();
		while (iterator.hasNext()) {
			String sSMTPDomain = (String) iterator.next();
			String sPublicPath = "file://./backofficestorage/" + sSMTPDomain + c + "Public Folders";
			if (msExMsgMgr.pathExist(sPublicPath, sPublicPath))
				return sSMTPDomain;
		}
		// No domain had public folders, so iteration restarts and the first domain in the set's
		// order is used. An empty set falls back to the Active Directory domain itself.
		iterator = primarySMTPDomainSet.iterator();

		if (iterator.hasNext()) {
			return (String) iterator.next();
		} else {
			return sActiveDirectoryDomain;
		}
	}

	/**
	 * Keeps everything from the first slash on and puts sNewDomain in front of it. For example,
	 * "corp/MBX/jo" with "mail.com" becomes "mail.com/MBX/jo". A path that splits into a single
	 * node comes back unchanged.
	 */
	private final String replaceDomain(String sOldPath, String sNewDomain) {
		String sNewPath = "";
		char c = '/';
		String sSpliter = String.valueOf(c);
		String sNodes[] = StringUtil.split(sOldPath, sSpliter);
		if (sNodes.length > 1) {
			sNewPath = sNewDomain + sOldPath.substring(sOldPath.indexOf("/"), sOldPath.length());
			return sNewPath;
		} else {
			return sOldPath;
		}
	}

	/**
	 * Return valid Domain Path
	 */
	public final String getValidDomainPath(String sDomainOrPath) {
		// A bare domain with no slash comes back as given. Any longer path gets the valid SMTP
		// domain as its first segment.
		String sValidPath = sDomainOrPath;
		char c = '/';
		String sSpliter = String.valueOf(c);
		String sNodes[] = StringUtil.split(sDomainOrPath, sSpliter);

		// check is it a exchange path
		if (sNodes.length > 1) {
			sValidPath = replaceDomain(sDomainOrPath, sValidDomain);
		} else {
			sValidPath = sDomainOrPath;
		}
		return sValidPath;
	}

	/**
	 * Return Active Directory domain path
	 */
	public final String getADDomainPath(String sOldPath) {
		// Works in the other direction from getValidDomainPath. For example, "mail.com/Public
		// Folders/x" becomes "corp/Public Folders/x" when the AD domain is "corp".
		String sNewPath = sOldPath;
		char c = '/';
		String sSpliter = String.valueOf(c);
		String sNodes[] = StringUtil.split(sOldPath, sSpliter);

		// check is it a exchange path
		if (sNodes.length > 1) {
			sNewPath = replaceDomain(sOldPath, sActiveDirectoryDomain);
		} else {
			sNewPath = sOldPath;
		}
		return sNewPath;
	}

	public final String getValidDomain() {
		return sValidDomain;
	}

	public final String getADDomain() {
		return sActiveDirectoryDomain;
	}
}
