package com.ixdaria.afc.microsoft;

/**
 * A folder or item of a mailbox or public folder, with its last modified and creation times as the
 * store gives them.
 */
public class ExMessageNodes$ExMessageNode extends ExMessageNodes$Node {
	protected String sLastModified;
	protected String sCreationTime;

	public ExMessageNodes$ExMessageNode(ExMessageNodes nodes, String sDomain, String sDisplayName, String sType,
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
