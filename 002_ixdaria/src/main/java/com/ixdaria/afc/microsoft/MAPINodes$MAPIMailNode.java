package com.ixdaria.afc.microsoft;

import com.ixdaria.encryptedio.ByteEncoder;

import java.util.Date;

/**
 * A single mail item. path holds the folder it sits in, and getPath adds the item's file name.
 */
public class MAPINodes$MAPIMailNode
        extends MAPINodes$MAPIMessageNode
{
    private String subject = "";

    private String from = "";

    private String to = "";

    private long recDate;

    private long sendDate;

    private long size;

    private long lastModified;

    public MAPINodes$MAPIMailNode(String sServerName, String sPath, String type, String sUserDN, PT_BINARY ptEntryID, String subject, String from, String to, long recDate, long sendDate, long size, String sDisplayName, long lastModified)
    {
        // A mail item is never a directory, and its messageKind is fixed at 0.
        super(sServerName, sPath, type, sUserDN, false, ptEntryID, 0L, sDisplayName);
        this.subject = subject;
        this.type = type;
        this.from = from;
        this.to = to;
        this.recDate = recDate;
        this.sendDate = sendDate;
        this.size =size;

        this.lastModified = lastModified;
    }

    @Override
    public String getPath()
    {
        // '/' is replaced by '_' so the encoded entry ID stays a single path segment. The ".msg"
        // suffix is what getDisplayPath looks for to substitute the subject.
        return path + "\\" + ByteEncoder.encode(getPtEntryID().getLPB()).replace('/', '_') + ".msg";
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

    public long getStartDate()
    {
        return this.recDate;
    }

    public String getStringStartDate()
    {
        return new Date(recDate).toString();
    }

    public long getEndDate()
    {
        return this.sendDate;
    }

    public String getStringEndDate()
    {
        return new Date(sendDate).toString();
    }

    public String getEmail()
    {
        return this.from;
    }

    public long getPostedDate()
    {
        return this.sendDate;
    }

    public String getStringPostedDate()
    {
        return new Date(sendDate).toString();
    }

    public long getDueDate()
    {
        return this.sendDate;
    }

    public String getStringDueDate()
    {
        return new Date(sendDate).toString();
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    public long getLastModified()
    {
        return lastModified;
    }

}
