/*
 * Holds one mail item: subject, sender, recipients, two dates, size and last-modified time, with
 * the entry ID kept by the parent. It is built as a leaf, because the parent gets bDir false and
 * extendType 0. Its path is the folder path followed by a file name made from the entry ID. The
 * two date fields also serve as start, end, posted and due dates through alias accessors, so one
 * pair of values covers several kinds of item.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.encryptedio.Base64Codec;

/**
 * Implementation of MAPI Node object (this can contain Mails)
 */
public class MAPINodes$MAPIMailNode extends MAPINodes$MAPIMessageNode
{
  private String sSubject = "";
  private String sFrom    = "";
  private String sTo      = "";
  /**
   * Millisecond timestamps as taken by java.util.Date; the String getters format them with
   * Date.toString, which uses the default time zone.
   */
  private long   lRecDate, lSendDate;
  private long   lSize;
  private long lLastModified;


  public MAPINodes$MAPIMailNode(String sServerName,
                              String sPath,
                              String sType,
                              String sUserDN,
                              PT_BINARY ptEntryID,
                              String sSubject,
                              String sFrom,
                              String sTo,
                              long lRecDate,
                              long lSendDate,
                              long lSize,
                              String sDisplayName, long lLastModified)
  {
    // With extendType 0, getType reports IPF.Note when sType is empty or starts with IPF.Note; a
    // type such as IPM.Note comes back unchanged.
    super(sServerName, sPath, sType, sUserDN, false, ptEntryID, 0, sDisplayName);

    this.sSubject = sSubject;
    this.sType    =	sType;
    this.sFrom    = sFrom;
    this.sTo      = sTo;

    this.lRecDate  = lRecDate;
    this.lSendDate = lSendDate;
    this.lSize     = lSize;
    this.lLastModified = lLastModified;    
  }

  public final String
  getPath()
  {
    // getPtEntryID must be non-null. Example: folder path SRV\Inbox and an entry ID whose Base64
    // form is ab/c give SRV\Inbox\ab_c.msg. Replacing '/' keeps the encoded ID from reading as a
    // path separator; getFolderPath returns sPath without this file name.
    return sPath + MAPIConstants.MAPI_SEPARATOR + Base64Codec.encode(getPtEntryID().getLPB()).replace('/','_') + MAPIConstants.MSG_EXT;
  }

  public final String
  getFolderPath()
  {
    return sPath;
  }

  public final String
  getSubject()
  {
    return sSubject;
  }

  public final void
  setSubject(String sSubject)
  {
    this.sSubject = sSubject;
  }

  public final long
  getSize()
  {
    return lSize;
  }

  public final void
  setSize(long lSize)
  {
    this.lSize = lSize;
  }

  public final String
  getTo()
  {
    return sTo;
  }

  public final void
  setTo(String sTo)
  {
    this.sTo = sTo;
  }

  public final long
  getSendDate()
  {
    return lSendDate;
  }

  public final String
  getStringSendDate()
  {
    return (new java.util.Date(lSendDate)).toString();
  }

  public final void
  setSendDate(long lSendDate)
  {
    this.lSendDate = lSendDate;
  }

  public final String
  getFrom()
  {
    return sFrom;
  }

  public final void
  setFrom(String sFrom)
  {
    this.sFrom = sFrom;
  }

  public final long
  getRecDate()
  {
    return lRecDate;
  }

  public final String
  getStringRecDate()
  {
    return (new java.util.Date(lRecDate)).toString();
  }

  public final void
  setRecDate(long lRecDate)
  {
    this.lRecDate = lRecDate;
  }

  // Appointment-style accessors
  public final long
  getStartDate()
  {
    // There is no separate start field: this reads lRecDate, so setRecDate changes the start date
    // too.
    return lRecDate;
  }

  public final String
  getStringStartDate()
  {
    return (new java.util.Date(lRecDate)).toString();
  }

  public final long
  getEndDate()
  {
    // The end, posted and due dates all read lSendDate, so setSendDate changes each of them.
    return lSendDate;
  }

  public final String
  getStringEndDate()
  {
    return (new java.util.Date(lSendDate)).toString();
  }

  // Activity-style accessors
  public final String
  getEmail()
  {
    // Returns the sender field, so setFrom also changes this value.
    return sFrom;
  }

  public final long
  getPostedDate()
  {
    return lSendDate;
  }

  public final String
  getStringPostedDate()
  {
    return (new java.util.Date(lSendDate)).toString();
  }

  // Task-style accessors
  public final long
  getDueDate()
  {
    return lSendDate;
  }

  public final String
  getStringDueDate()
  {
    return (new java.util.Date(lSendDate)).toString();
  }

  public final String
  getDisplayName()
  {
    return sDisplayName;
  }
  
  public final long getLastModified()
  {
  	return lLastModified;
  }
}
