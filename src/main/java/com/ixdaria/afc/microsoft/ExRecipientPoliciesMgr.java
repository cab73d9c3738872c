package com.ixdaria.afc.microsoft;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The recipient policies of an Active Directory domain, as the native
 * MSExchangeMessageBackupManager.getRecipientPoliciesMgr reports them: the primary SMTP domains,
 * kept in the order they were reported.
 */
public class ExRecipientPoliciesMgr {
	private String sDomain;
	private Set primarySMTPDomainSet = new LinkedHashSet();

	public ExRecipientPoliciesMgr(String sDomain) {
		this.sDomain = sDomain;
	}

	/**
	 * Called from native code for each primary SMTP domain; a repeated one is kept once.
	 */
	public void addPrimarySMTPDomain(String sSMTPDomain) {
		primarySMTPDomainSet.add(sSMTPDomain);
	}

	public Set getPrimarySMTPDomainSet() {
		return primarySMTPDomainSet;
	}
}
