/*
 * Adds an entry ID and a numeric folder sub-type to the store-level node. The entry ID can be read
 * or replaced either as a PT_BINARY or as a "cb: <n> lpb: <base64>" string. getType uses the
 * sub-type to turn a plain note-folder type into a specific IPF folder class.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.encryptedio.Base64Codec;

import static com.ixdaria.afc.microsoft.MAPIConstants.*;

/**
 * Implementation of MAPI Message Node (this can contain multiple folders)
 */
public class MAPINodes$MAPIMessageNode extends MAPINodes$MAPIUserNode
{
  private PT_BINARY ptEntryID;

   final String PREFIX_CB  = "cb: ";
   final String PREFIX_LPB = " lpb: ";
  
  private long extendType;

  public MAPINodes$MAPIMessageNode(String sServerName,
                                  String sPath,
                                  String sType,
                                  String sUserDN,
                                  boolean bDir,
                                  PT_BINARY ptEntryID, long extendType, String displayName)
  {
    super(sServerName, sPath, sType, bDir, sUserDN, displayName);
    this.ptEntryID = ptEntryID;
    this.extendType= extendType;
  }

  public final PT_BINARY
  getPtEntryID()
  {
    return ptEntryID;
  }

  public final void
  setPtEntryID(PT_BINARY ptEntryID)
  {
    this.ptEntryID = ptEntryID;
  }

  public final String
  getEntryID()
  {
    return PREFIX_CB + ptEntryID.getCB() + PREFIX_LPB + ptEntryID.getBase64LPB();
  }

  public final void
  setEntryID(String sEntryId)
  {
    // Parses the format that getEntryID builds. Example: in "cb: 3 lpb: AQID", " lpb: " starts at
    // index 5, so the count is substring(4,5), which is 3, and the text AQID is Base64-decoded.
    // Input without the marker, or with a count that is not a number, throws.
    int startIndex = sEntryId.indexOf(PREFIX_LPB);
    int cbIndex = Integer.parseInt(sEntryId.substring(PREFIX_CB.length(), startIndex));
    byte[] returnByte = Base64Codec.decode(sEntryId.substring(startIndex + PREFIX_LPB.length(), sEntryId.length()));

    ptEntryID = new PT_BINARY(cbIndex, returnByte);
  }

  public final String
  getType()
  {
	  // sType must be non-null. Only an empty type, or one starting with IPF.Note, is refined:
	  // extendType 2 gives IPF.Outbox. A sub-type outside 0-6, or any other type, returns sType
	  // unchanged.
	  if(""	.equals(sType) || sType.startsWith(IPF_NOTE_TYPE))
		{
			switch((int)extendType)
			{
				case (int)FOLDER_IPF_NOTES_TYPE:
					return IPF_NOTE_TYPE;
				
				case (int)INBOX_IPF_NOTES_TYPE:
					return IPF_INBOX_TYPE;
					
				case (int)OUTBOX_IPF_NOTES_TYPE:
				  return IPF_OUTBOX_TYPE;
					
				case (int)SENT_ITEMS_IPF_NOTES_TYPE:
					return IPF_SENTITEMS_TYPE;
					
				case (int)DELETED_ITEMS_IPF_NOTES_TYPE:
					return IPF_DELETEDITEMS_TYPE;
				
				case (int)JUNK_ITEMS_IPF_NOTES_TYPE:
					return	IPF_JUNKEMAIL_TYPE;
							
				case (int)DRAFT_ITEMS_IPF_NOTES_TYPE:
				  return IPF_DRAFTS_TYPE;
			}
		}
    return sType;
  } 

  public String getDisplayName()
  {
  	return sDisplayName;
  }

}
