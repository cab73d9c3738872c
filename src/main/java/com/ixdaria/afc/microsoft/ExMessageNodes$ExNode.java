package com.ixdaria.afc.microsoft;

/**
 * A branch of the Exchange message tree (domain, mailbox store, user, public folders); its display
 * name is its path.
 */
public class ExMessageNodes$ExNode extends ExMessageNodes$Node {
	public ExMessageNodes$ExNode(ExMessageNodes nodes, String sDomain, String sPath, String sType, boolean bState) {
		super(nodes, sDomain, sPath, sType, sPath, bState);
	}
}
