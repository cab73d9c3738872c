/*
 * Describes one mail item as a leaf node holding subject, sender, recipient, received and sent
 * times, size and last-modified time. It passes server, folder path, type, user DN, entry ID and
 * display name up the message-node chain with directory false and type code 0, so an empty or
 * 'IPF.Note' type reads back as 'IPF.Note'. Its path is the folder path plus a file name made from
 * the entry ID, giving each item its own '.msg' entry. Several date and address accessors reuse
 * the same two time fields and the sender.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.vmhost.Base64Codec;

import java.util.Date;

public class MAPINodes$MAPIMailNode extends MAPINodes$MAPIMessageNode
{
	private String subject = "";
	private String from = ""; 
		private String to = ""; 
		private long   recDate; 
		private long   sendDate; 
		private long size;
		private  long   lastModified;

		/**
		 * Times are milliseconds since the epoch, which is how the string accessors below hand
		 * them to java.util.Date.
		 */
		public MAPINodes$MAPIMailNode(String in_sServerName, String in_sPath, String in_sType, String in_sUserDN, PT_BINARY in_ptEntryID, String in_sSubject, String in_sFrom, String in_sTo, long in_lRecDate, long in_lSendDate, long in_lSize, String in_sDisplayName, long in_lLastModified)
		{
		super(in_sServerName, in_sPath, in_sType, in_sUserDN, false, in_ptEntryID, 0, in_sDisplayName);
		subject = in_sSubject;
			type =  in_sType;
			from = in_sFrom; 
			to =  in_sTo; 
			recDate =  in_lRecDate; 
			sendDate = in_lSendDate;
			size =  in_lSize;
			lastModified = in_lLastModified;
		}

		/**
		 * Builds '<folder>\<base64 of entry ID bytes>.msg'. Each '/' of the encoding becomes '_'
		 * so the ID cannot add a path level, and the bare folder stays available through
		 * getFolderPath.
		 */
		public String getPath()
		{
			return path + "\\" + Base64Codec.encode(this.getPtEntryID().getLPB()).replace('/', '_') + ".msg";
		}
	public String getFolderPath()
	{
		return path;
	}
		public String getSubject()
		{
		return subject;
		}
		public void setSubject(String subject)
		{
		this.subject = subject;
		}
		public long getSize()
		{
		return size;
		}
		public void setSize(long size)
		{
		this.size = size;
		}
		public String getTo()
		{
		return to;
		}
		public void setTo(String to)
		{
		this.to = to;
		}
		public long getSendDate()
		{
		return sendDate;
		}
		public String getStringSendDate()
		{
			return new Date(sendDate).toString();
		}
		public void setSendDate(long sendDate)
		{
		this.sendDate = sendDate;
		}
		public String getFrom()
		{
		return from;
		}
		public void setFrom(String from)
		{
		this.from = from;
		}
		public long getRecDate()
		{
		return recDate;
		}
		public String getStringRecDate()
		{
			return new Date(recDate).toString();
		}
		public void setRecDate(long recDate)
		{
		this.recDate = recDate;
		}
	/**
	 * The start, end, posted and due views read recDate or sendDate: start maps to received, all
	 * others to sent, and the string forms use Date.toString in the default time zone.
	 */
	public long getStartDate() 
	{
		return recDate;
	}
	public String getStringStartDate()
	{
		return  new Date(recDate).toString();
	}
	public long getEndDate() 
	{
		return sendDate;
	}
	public String getStringEndDate()
	{
		return new Date(sendDate).toString();
	}
	public String getEmail() 
	{
		return from;
	}
	public long getPostedDate() 
	{
		return sendDate;
	}
	public String getStringPostedDate()
	{
		return new Date(sendDate).toString();
	}
	public long getDueDate() 
	{
		return sendDate;
	}
	public String getStringDueDate()
	{
		return new Date(sendDate).toString();
	}
	public long getLastModified()
	{
		return lastModified;
	}
	}
