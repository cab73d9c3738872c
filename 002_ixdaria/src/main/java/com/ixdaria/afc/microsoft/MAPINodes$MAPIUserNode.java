package com.ixdaria.afc.microsoft;

/**
 * A node tied to one mailbox user through that user's distinguished name.
 */
public class MAPINodes$MAPIUserNode extends MAPINodes$MAPINode
{
    private String userDN = "";

    public MAPINodes$MAPIUserNode(String sServerName, String path, String type, boolean dir, String sUserDN, String sDisplayName)
    {
        super(sServerName, path, type, dir, sDisplayName);
        this.userDN = sUserDN;
    }
    
    /**
     * A user node with no dir argument is always a directory.
     */
    public MAPINodes$MAPIUserNode(String sServerName, String path, String type, String sUserDN, String sDisplayName)
    {
        this(sServerName, path, type, true, sUserDN, sDisplayName);
    }

    /**
     * @return Returns the userDN.
     */
    public String getUserDN()
    {
        return userDN;
    }
    
    /**
     * @param userDN The userDN to set.
     */
    public void setUserDN(String userDN)
    {
        this.userDN = userDN;
    }
    
    @Override
    public String getEntryID()
    {
        return "";
    }
    
    @Override
    public String getDisplayName()
    {
        return displayName;
    }

}
