package com.ixdaria.obc;

import com.ixdaria.obx.reader.RdrObc;

/**
 * The licence the redirector named for the user last signed up (see TrialRegistrationDialog):
 * the free licence shows the free edition's messages, images and look.
 */
public class LoginGuard
{
	/** Licence type of the free edition. */
	public static final long FREE_LICENSE_TYPE = 0;

	private static RdrObc reader;

	public static synchronized void setReader(RdrObc rdrObc)
	{
		reader = rdrObc;
	}

	/**
	 * False until the redirector has answered.
	 */
	public static synchronized boolean isFreeEdition()
	{
		return reader != null && reader.getLicenseType() == FREE_LICENSE_TYPE;
	}

	public static boolean ok() { return isFreeEdition(); }
	public static boolean isFreeMode() { return isFreeEdition(); }

	/** The free edition asks who referred the user. */
	public static boolean isReferrerEnabled() { return isFreeEdition(); }

	/** The free edition shows no background images. */
	public static boolean isBackgroundEnabled() { return !isFreeEdition(); }
}
