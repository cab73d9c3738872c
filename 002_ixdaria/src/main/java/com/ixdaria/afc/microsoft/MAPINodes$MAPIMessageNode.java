package com.ixdaria.afc.microsoft;

import com.ixdaria.encryptedio.ByteEncoder;

/**
 * A folder or message that is identified by a MAPI entry ID and belongs to a user's store.
 */
public class MAPINodes$MAPIMessageNode extends MAPINodes$MAPIUserNode
{
    private PT_BINARY ptEntryID;
    final String cbPrefix = "cb: ";
    final String lpbPrefix = " lpb: ";
    private long messageKind;
    
    public MAPINodes$MAPIMessageNode(String sServerName, String sPath, String type, String sUserName, boolean dir, PT_BINARY ptEntryID, long messageKind, String sDisplayName)
    {
        super(sServerName, sPath, type, dir, sUserName, sDisplayName);

        this.ptEntryID = ptEntryID;
        this.messageKind = messageKind;
    }

    /**
     * @return Returns the ptEntryID.
     */
    public PT_BINARY getPtEntryID()
    {
        return ptEntryID;
    }

    /**
     * @param ptEntryID The ptEntryID to set.
     */
    public void setPtEntryID(PT_BINARY ptEntryID)
    {
        this.ptEntryID = ptEntryID;
    }

    /**
     * The format is "cb: <length> lpb: <Base64 bytes>", for example "cb: 3 lpb: AQID".
     */
    @Override
    public String getEntryID()
    {
        return cbPrefix + ptEntryID.getCB() + lpbPrefix + ptEntryID.getBase64LPB();
    }

    /**
     * Expects exactly the format that getEntryID produces. If " lpb: " is missing, or the count is
     * not an integer, an exception is thrown.
     */
    public void setEntryID(String sEntryID)
    {
        int iCBEndIndex = sEntryID.indexOf(lpbPrefix);
        int cb = Integer.parseInt(sEntryID.substring(cbPrefix.length(), iCBEndIndex));
        byte[] lpb = ByteEncoder.decode(sEntryID.substring(iCBEndIndex + lpbPrefix.length(), sEntryID.length()));
        ptEntryID = new PT_BINARY(cb, lpb);
    }

    @Override
    public String getType()
    {
        // type must not be null. An empty type or an "IPF.Note" type is refined by messageKind
        // into the class of a standard folder. Kinds outside 0 to 6 keep type as it is.
        if("".equals(type) || type.startsWith("IPF.Note"))
        {
            // message kind reported for the containing folder
            switch((int)messageKind)
            {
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
                case 5:
                    return "IPF.JunkEmail";                        
                case 6:
                    return "IPF.Drafts";
                default:
                    break;
            }
        }

        return type;
    }
    
    @Override
    public String getDisplayName()
    {
        return displayName;
    }
}
