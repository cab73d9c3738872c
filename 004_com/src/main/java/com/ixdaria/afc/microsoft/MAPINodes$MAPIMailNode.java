/*
 * Represents one mail message in the MAPI tree. On top of the entry-id node it extends, it holds
 * subject, sender, recipients, received and send dates, size and last-modified time. Dates are
 * long values that are turned into java.util.Date, so they count milliseconds since the epoch. The
 * start date reuses the received date, and the end and due dates reuse the send date. getPath adds
 * a file name made from the entry id, while getFolderPath returns only the folder.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.backup.Base64Codec;

import java.util.Date;

public class MAPINodes$MAPIMailNode extends MAPINodes$MAPIMessageNode {

	private String sSubject = "";
	private String sFrom = "";
	private String sTo = "";
	private long lRecDate;
	private long lSendDate;
	private long lSize;
	private long lLastModified;

	public MAPINodes$MAPIMailNode(String sDomainName, String sPath, String sType, String sDisplayName,
			PT_BINARY pt, // Entry id
			String sSubject, String sFrom, String sTo, long lReceviedDate, long lSendDate, long lSize,
			String sClassName, long lLastModified) {
		// Passing extend type 0 makes the parent's getType report "IPF.Note" when the type is
		// empty or starts with "IPF.Note".
		super(sDomainName, sPath, sType, sDisplayName, false, pt, 0, sClassName);
		this.sSubject = sSubject;
		this.sType = sType;
		this.sFrom = sFrom;
		this.sTo = sTo;
		this.lRecDate = lReceviedDate;
		this.lSendDate = lSendDate;
		this.lSize = lSize;
		this.lLastModified = lLastModified;
	}

	public final String getPath() {
		// The entry-id bytes are Base64-encoded and '/' is replaced by '_', so the name holds no
		// slash, then ".msg" is appended. For example, folder "S\Mailbox Store\jo\Inbox" gives
		// "S\Mailbox Store\jo\Inbox\<encoded id>.msg". The entry id must not be null.
		return sPath + "\\" + Base64Codec.encode(this.getPtEntryID().getLPB()).replace('/', '_') + ".msg";
	}

	public final String getFolderPath() {
		return sPath;
	}

	public final long getStartDate() {
		return lRecDate;
	}

	public final long getEndDate() {
		return lSendDate;
	}

	public final long getDueDate() {
		return lSendDate;
	}

	public final String getDisplayName() {
		return sDisplayName;
	}

	public final String getSubject() {
		return sSubject;
	}

	public final String getTo() {
		return sTo;
	}

	public final long getRecDate() {
		return lRecDate;
	}

	public final String getStringRecDate() {
		// Date.toString formats in the JVM default time zone, so the text depends on where it
		// runs.
		return new java.util.Date(lRecDate).toString();
	}

	public final long getSendDate() {
		return lSendDate;
	}

	public final String getStringSendDate() {
		return new java.util.Date(lSendDate).toString();
	}

	public final String getStringStartDate() {
		return new java.util.Date(lRecDate).toString();
	}

	public final String getStringEndDate() {
		return new java.util.Date(lSendDate).toString();
	}

	public final String getStringDueDate() {
		return new java.util.Date(lSendDate).toString();
	}

	public final String getFrom() {
		return sFrom;
	}

	public final long getSize() {
		return lSize;
	}

	public final long getLastModified() {
		return lLastModified;
	}

	public final void setTo(String sTo) {
		this.sTo = sTo;
	}

	public final void setSubject(String sSubject) {
		this.sSubject = sSubject;
	}

	public final void setRecDate(long recDate) {
		lRecDate = recDate;
	}

	public final void setSendDate(long sendDate) {
		lSendDate = sendDate;
	}

	public final void setFrom(String sFrom) {
		this.sFrom = sFrom;
	}

	public final void setSize(long lSize) {
		this.lSize = lSize;
	}

}
