package com.ixdaria.backup;

/**
 * <code>AcbProductInfo</code> contains information that is specific to the
 * client backup application.
 *
 * @see ProductInfo
 */
public class AcbProductInfo 
  extends ProductInfo {

	/**
	 * Gets the name of the application.
	 *
	 */
	public final String getName() {
		// Fixed values for this product. isSupported() below always returns false.
		return "acb";
	}

	/**
	 * Gets the remote folder.
	 *
	 */	
	public final String getRemoteFolder() {
		return "/obs/acb5.5/file/";
	}

	/**
	 * Always <code>false</code> for this application.
	 */
	public final boolean isSupported() {
		return false;
	}
}
