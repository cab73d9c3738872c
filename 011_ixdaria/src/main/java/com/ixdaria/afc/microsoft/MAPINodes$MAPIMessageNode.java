/*
 * Adds a binary MAPI entry ID and a numeric type code to a user node. The entry ID round-trips
 * through the text form 'cb: <count> lpb: <base64>', which getEntryID builds and setEntryID
 * parses. getType uses the type code to pick a folder class when the stored type is empty or
 * starts with 'IPF.Note'.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.vmhost.Base64Codec;

public class MAPINodes$MAPIMessageNode extends MAPINodes$MAPIUserNode
{
	// Constants
	final String cbPrefix = "cb: "; 			   
		final String lpbPrefix = " lpb: ";
		
	private PT_BINARY ptEntryID;
	private long typeCode;
	
	public MAPINodes$MAPIMessageNode(String in_sServerName, String in_sPath, String in_sType, String in_sUserDN, boolean in_bIsDir, PT_BINARY in_ptEntryID, long in_lTypeCode, String displayName)
	{
		super(in_sServerName, in_sPath, in_sType, in_bIsDir, in_sUserDN, displayName);
		ptEntryID = in_ptEntryID;
		typeCode = in_lTypeCode;
   	}
	
   	public PT_BINARY getPtEntryID()
	{
		return ptEntryID;
	}

   	public void setPtEntryID(PT_BINARY ptEntryID)
	{
		this.ptEntryID = ptEntryID;
	}

	 public String getEntryID()
    {
    	return cbPrefix + ptEntryID.getCB() + lpbPrefix + ptEntryID.getBase64LPB();
    }

    /**
     * Skips the first four characters (the cb prefix length), reads the count up to ' lpb: ' and
     * base64-decodes the rest. If the marker is absent, indexOf gives -1 and substring throws.
     */
    public void setEntryID(String in_sEntryID)
    {
    	int iLPBPos = in_sEntryID.indexOf(lpbPrefix);
    	int iCB = Integer.parseInt(in_sEntryID.substring(cbPrefix.length(), iLPBPos));
    	byte[] sLPB = Base64Codec.decode(in_sEntryID.substring(iLPBPos + lpbPrefix.length(), in_sEntryID.length()));
    	
    	ptEntryID = new PT_BINARY(iCB, sLPB);
    }
    
    public String getType()
    {
    	String sType = type;
    	
    	// The type field must not be null here. Example: type 'IPF.Note' with typeCode 3 yields
    	// 'IPF.SentItems'; codes outside 0 to 6 keep the stored type.
    	if ( "".equals(type) || type.startsWith("IPF.Note") )
    	{
	    	switch ((int)typeCode)
	    	{
	    		case 0 : sType = "IPF.Note";
	    				 break;
	    		case 1 : sType = "IPF.Inbox";
				 		 break;	 
	    		case 2 : sType = "IPF.Outbox";
				 		 break;	 
	    		case 3 : sType = "IPF.SentItems";
				 		 break;	 
	    		case 4 : sType = "IPF.DeletedItems";
				 		 break;	 
	    		case 5 : sType = "IPF.JunkEmail";
				 		 break;	 
	    		case 6 : sType = "IPF.Drafts";
				 		 break;	
	    	}
    	}
    	
    	return sType;
    }
}
