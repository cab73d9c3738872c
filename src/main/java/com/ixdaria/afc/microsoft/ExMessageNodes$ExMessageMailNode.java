package com.ixdaria.afc.microsoft;

/**
 * A mail item. Its id is its display name; the received date is the time the store created the
 * item, the sent date is the message's own date.
 */
public class ExMessageNodes$ExMessageMailNode extends ExMessageNodes$ExMessageNode {
	private String sMsgSender;
	private String sMsgReceiver;
	private String sMsgSubject;
	private String sMsgDate;
	private String sMsgSize;
	private boolean bAttachment;

	public ExMessageNodes$ExMessageMailNode(ExMessageNodes nodes, String sDomain, String sDisplayName, String sType,
			String sPath, boolean bState, String sLastModified, String sCreationTime, String sMsgSender,
			String sMsgReceiver, String sMsgSubject, String sMsgDate, String sMsgSize, boolean bAttachment) {
		super(nodes, sDomain, sDisplayName, sType, sPath, bState, sLastModified, sCreationTime);
		this.sMsgSender = sMsgSender;
		this.sMsgReceiver = sMsgReceiver;
		this.sMsgSubject = sMsgSubject;
		this.sMsgDate = sMsgDate;
		this.sMsgSize = sMsgSize;
		this.bAttachment = bAttachment;
	}

	public String getId() {
		return sDisplayName;
	}

	public String getFrom() {
		return sMsgSender;
	}

	public String getTo() {
		return sMsgReceiver;
	}

	public String getSubject() {
		return sMsgSubject;
	}

	public String getReceivedDate() {
		return sCreationTime;
	}

	public String getSentDate() {
		return sMsgDate;
	}

	public String getSize() {
		return sMsgSize;
	}

	public boolean hasAttachment() {
		return bAttachment;
	}
}
