package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcHome;

/**
 * Asks for a new trial account; the reply is &lt;Reply&gt;&lt;OK/&gt;&lt;/Reply&gt; or the reason it was refused.
 */
public class CreateTrialAccountRequest extends HomeRequest
{
	public CreateTrialAccountRequest(ObcHome home, String loginName, String contactName, String companyName,
			String email, String phoneNumber, String referralKey)
	{
		super(home, "NewTrial", loginName, "");
		addHeader("ALIAS", contactName);
		addHeader("COMPANY", companyName);
		addHeader("EMAIL", email);
		addHeader("PHONE", phoneNumber);
		addHeader("ReferralKey", referralKey);
	}

	public void setReferralCode(String referralCode)
	{
		setHeader("ReferralCode", referralCode);
	}
}
