/*
 * Adds a binary entry id and a numeric extended type to a MAPI tree node. The entry id can be
 * written as "cb: <count> lpb: <base64>" and read back from that text. For generic note folders,
 * the extended type chooses a more specific folder type name.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.backup.Base64Codec;

public class MAPINodes$MAPIMessageNode extends MAPINodes$MAPIUserNode {

	private PT_BINARY ptEntryID;
	final String PREFIX_CB = "cb: ";
	final String PREFIX_LPB = " lpb: ";
    private long extendType;
	public MAPINodes$MAPIMessageNode(String sDomainName, String sPath, String sType, String sDisplayName,
			boolean bIsLate, PT_BINARY pt, // Entry id
			long extendType, String sClassName) {
		super(sDomainName, sPath, sType, bIsLate, sDisplayName, sClassName);
		this.ptEntryID = pt;
		this.extendType = extendType;
	}

	public final PT_BINARY getPtEntryID() {
		return ptEntryID;
	}

	public final void setPtEntryID(PT_BINARY pt) {
		ptEntryID = pt;
	}

	public final String getEntryID() {
		return PREFIX_CB + ptEntryID.getCB() + PREFIX_LPB + ptEntryID.getBase64LPB();
	}

	public final void setEntryID(String target) {

		// Expects exactly the form getEntryID writes. Without " lpb: ", the substring end is -1
		// and it throws; a non-numeric count throws NumberFormatException.
		int nLPBPos = target.indexOf(PREFIX_LPB);
		int nCB = Integer.parseInt(target.substring(PREFIX_CB.length(), nLPBPos));
		byte[] b = Base64Codec.decode(target.substring(nLPBPos + PREFIX_LPB.length(), target.length()));
		ptEntryID = new PT_BINARY(nCB, b);

	}

	public final String getType() {
		// Only for an empty type or one starting with "IPF.Note" do codes 0–4 pick the name. Other
		// codes and other types return sType, and a null sType throws here.
		if ("".equals(sType) || sType.startsWith("IPF.Note")) {
			switch ((int) extendType) {
				case 0:
					return "IPF.Note";
				case 1:
					return "IPF.Inbox";
				case 2:
					return "IPF.Outbox";
				case 3:
					return "IPF.SentItems";
				case 4:
					return "IPF.DeletedItems";
			}
		}
		return sType;
	}

	public String getDisplayName() {
		return this.sDisplayName;
	}
}
