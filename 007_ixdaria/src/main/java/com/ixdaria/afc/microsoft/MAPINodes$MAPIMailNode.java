/*
 * Holds one mail message in the MAPI tree: header metadata (subject, sender, recipient, received
 * and sent times in epoch milliseconds, size) plus lists of MAPI properties and attachments. The
 * two lists round-trip through a byte layout: write emits a count and then each property, then a
 * count and then each attachment, and parseBytes reads them back in the same order.
 * getNodeProperties sizes its buffer with a measuring pass of write and returns the bytes as an
 * encoded string, which parsePropertiesString decodes and parses. Several date and address getters
 * are aliases that map generic node accessors onto the received date, the sent date and the
 * sender.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.ByteUtil;
import com.ixdaria.vmbackup.ByteArrayUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
* Represent node in the Tree.
*/		
public class MAPINodes$MAPIMailNode extends MAPINodes$MAPIMessageNode
{
	private String subject = "";
	private String from = "";
	private String to = "";	
	/**
	 * Received time in epoch milliseconds; also served as the start date.
	 */
	private long recDate;
	/**
	 * Sent time in epoch milliseconds; also served as the end, posted and due date.
	 */
	private long sendDate;
	private long size;
	private long lastModified;
	/**
	 * Serialized before the attachments by write; parseBytes replaces this list rather than
	 * appending to it.
	 */
	private ArrayList properties = new ArrayList();
	private ArrayList attachments = new ArrayList();
	
	public MAPINodes$MAPIMailNode()
	{
		// Empty node: blank strings, no prefix and zero size, with fields filled in later through
		// addResources or parsing.
		super("", "", "", "", false, null, 0, "");
	}

	public MAPINodes$MAPIMailNode(String serverName, String path, String type, int prefixBasePath, byte[] prefixBinary )
	{
		// Wraps prefixBasePath and prefixBinary into the PT_BINARY prefix; user DN and display
		// name stay empty.
		super(serverName, path, type, "", false, new PT_BINARY(prefixBasePath, prefixBinary),0,"");
	}
	
	public MAPINodes$MAPIMailNode(String sServerName, String path, String type, String userDN, PT_BINARY prefix, String subject, String from, String to, long recDate,long sendDate,long size, String displayName, long lastModified)
	{
		super(sServerName, path, type, userDN, false, prefix, 0, displayName);
		this.subject = subject;
		this.type = type;
		this.from = from;
		this.to = to;
		this.recDate = recDate;
		this.sendDate = sendDate;
		this.size = size;
		this.lastModified = lastModified;
	}

	public String getPath()
	{		
		// Appends a file name built from the entry ID bytes, encoded and with '/' swapped for '_',
		// so the encoded ID cannot add a path separator; getFolderPath returns the path without
		// this name.
		return path+"\\"+ByteArrayUtil.encode(getPtEntryID().getLPB()).replace('/','_')+".msg"; 
	}	
	
	public String getFolderPath()
	{
		return path;
	}
	
	public void setFolderPath(String s)
	{
		// Replaces only the folder part; getPath still appends the entry-ID file name.
		path = s;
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
	 * The start, end, posted and due dates below reuse recDate and sendDate; there is no separate
	 * storage for them.
	 */
	public long getStartDate()
	{
		return recDate;
	}
	
	public String getStringStartDate()
	{
		return new Date(recDate).toString();
	}

	public long getEndDate()
	{
		return sendDate;
	}
	
	public String getStringEndDate()
	{
		return new Date(sendDate).toString();
	}

	/**
	 * The sender address doubles as the node's email.
	 */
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

	public ArrayList getProperties()
	{
		return properties;
	}

	public ArrayList getAttachmentProperties()
	{
		return attachments;
	}
	
	public String getNodeProperties()
	{
		// With no properties the result is empty, even if attachments exist.
		if (properties.size() == 0)
			return "";
		
		// The first pass measures the layout and the second fills the exactly sized buffer.
		int iBytesLen = getBytesSize();
		byte[] aFileHashBytes = new byte[iBytesLen];
		write(aFileHashBytes, 0, iBytesLen);
		
		return ByteArrayUtil.encode(aFileHashBytes);
	}
	
	public void parsePropertiesString(String sProperties)
	{
		// A parse IOException is ignored; because parseBytes replaces the lists as it goes, a
		// failure can leave them partly filled.
		try
		{
			// An empty string means no properties were stored, so the lists are left untouched.
			if (!"".equals(sProperties))
			{
				byte[] aFileHashBytes = ByteArrayUtil.decode(sProperties);
				parseBytes(aFileHashBytes, 0, aFileHashBytes.length);
			}	
		}
		catch (IOException e)
		{
		}
	}	

	public long getPropertiesSize()
	{
		long lSize = 0;
		
		for (Iterator iter = properties.iterator(); iter.hasNext();) 
		{
			MAPIProperty property = (MAPIProperty) iter.next();
			// Sums each property's reported size; the header count ints are not included.
			lSize += property.getPropertiesSize();
		}
		
		return lSize;
	}
		
	public long getAttachmentSize()
	{
		long lSize = 0;
		
		for (Iterator iter = attachments.iterator(); iter.hasNext();) 
		{
			Attachment attachment = (Attachment) iter.next();
			// Each attachment reports its size through its own getPropertiesSize.
			lSize += attachment.getPropertiesSize();
		}
		
		return lSize;	
	}	
	
	public int getBytesSize()
	{
		// A null destination with an unbounded limit makes write a size count; from offset 0 the
		// returned end index equals the length.
		return write(null, 0, Integer.MAX_VALUE);
	}

	
	/**
	 * Returns the index just past the last byte written, not the count, so the result equals the
	 * length only when iBytesOffset is 0. Each element's write returns its own end index, which
	 * feeds the next write.
	 */
	public int write(byte[] dest, int iBytesOffset, int iMaxLen)
	{
		int iBytesLen = 0;

		int iIdx = iBytesOffset;

		iIdx = ByteUtil.writeInt(properties.size(), dest, iIdx, true);
		
		for (int i = 0; i < properties.size(); i++)
		{
			MAPIProperty property = (MAPIProperty) properties.get(i);			
			iIdx = property.write(dest, iIdx, iMaxLen);
		}
		
		iIdx = ByteUtil.writeInt(attachments.size(), dest, iIdx, true);
		
		for (int i = 0; i < attachments.size(); i++)
		{
			Attachment attachment = (Attachment) attachments.get(i);										
			iIdx = attachment.write(dest, iIdx, iMaxLen);
		}
		
		iBytesLen = iIdx;

		return iBytesLen;
	}
	
	// ----------------------------
	// public method(s)
	// ----------------------------
	public int parseBytes(byte[] dest, int iBytesOffset, int iMaxLen)
	throws IOException
	{
		int iIdx = iBytesOffset;

		// properties
		int iNumProperties = ByteUtil.readInt(dest, iIdx, true);
		// Counts are 4-byte ints, mirroring the writeInt calls in write.
		iIdx += 4;

		// The list is rebuilt and earlier contents are discarded; a count of 0 yields an empty
		// list.
		properties = new ArrayList(iNumProperties);

		for (int i = 0; i < iNumProperties; i++)
		{
			MAPIProperty property = new MAPIProperty();
			iIdx = property.parseBytes(dest, iIdx, iMaxLen);
			properties.add(property);
		}

		// attachments
		int iNumAttachments = ByteUtil.readInt(dest, iIdx, true);
		iIdx += 4;

		attachments = new ArrayList(iNumAttachments);

		for (int i = 0; i < iNumAttachments; i++)
		{
			Attachment attachment = new Attachment();
			iIdx = attachment.parseBytes(dest, iIdx, iMaxLen);
			attachments.add(attachment);
		}

		// The bounds check runs only after all elements are read; for example, offset 10, limit 20
		// and end index 35 throws because 35 > 30.
		if (iIdx > iMaxLen + iBytesOffset)
			throw new IOException("[MAPIMailNode.parse] iIdx=" + iIdx + " > iLength+iOffset=" + (iMaxLen + iBytesOffset));

		return iIdx;
	}

	public void addProperties(MAPIProperty prop)
	{
		// Debug output only; the property is then appended at the end, which keeps its order for
		// serialization.
		if(MAPIConstants.DEBUG)
		{
			ArrayList values = prop.getValues();
			for(int i=0; i<values.size(); ++i)
			{
				System.out.println("[addProperties] Property Tag:"+prop.getTag()+", Value #:"+i+" ="+prop.getTag()+", sValueType = "+prop.getValueType()+", Size:"+size);
			}
		}
		properties.add(prop);
	}

	public void addAttachmentProperties(Attachment attachment)
	{
		// Debug output lists the attachment's own properties; the attachment is then appended in
		// order.
		if(MAPIConstants.DEBUG)
		{
			System.out.println("[addAttachmentProperties] Attachment index:"+attachment.getIndex());
			ArrayList properties = attachment.getProperties();
			for(int i=0; i<properties.size(); ++i)
			{
				MAPIProperty prop = (MAPIProperty)properties.get(i);
				System.out.println("[addAttachmentProperties] Property Tag:"+prop.getTag()+", Value #:"+i+" ="+prop.getTag()+", sValueType = "+prop.getValueType()+", Size:"+size);
			}
		}
		attachments.add(attachment);
	}

	public void addResources (String sType, String sSubject, String from, String to,long startDate,long endDate,long lMessageSize, String displayName, long lastModified)
	{
		// Overwrites every metadata field, including the inherited type and displayName; startDate
		// becomes recDate and endDate becomes sendDate.
		this.subject = sSubject;		
		this.type = sType;
		this.from = from;	
		this.to = to;
		this.recDate = startDate;
		this.sendDate = endDate;
		this.size = lMessageSize;
		this.displayName = displayName;
		this.lastModified = lastModified;	
		
		if (MAPIConstants.DEBUG)
		{
			System.out.println("addResources sSubject="+sSubject+", sType:"+sType);
		}
	}
}
