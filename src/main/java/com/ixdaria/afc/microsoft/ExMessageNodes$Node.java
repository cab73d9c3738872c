package com.ixdaria.afc.microsoft;

/**
 * A node of the Exchange message tree held in an ExMessageNodes list: its domain, display name,
 * type (DOMAIN_TYPE, USER_TYPE, MBX, USR_ITEM_TYPE, ...) and path.
 */
public abstract class ExMessageNodes$Node {
	protected ExMessageNodes nodes;
	protected String sDomain;
	protected String sDisplayName;
	protected String sType;
	protected String sPath;
	protected boolean bState;

	protected ExMessageNodes$Node(ExMessageNodes nodes, String sDomain, String sDisplayName, String sType,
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

	public boolean getState() {
		return bState;
	}
}
