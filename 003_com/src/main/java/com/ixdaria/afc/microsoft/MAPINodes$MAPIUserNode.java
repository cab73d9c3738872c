package com.ixdaria.afc.microsoft;

/**
 * Implementation of MAPINode (this is at Store level)
 */
public class MAPINodes$MAPIUserNode extends MAPINodes$MAPINode
{
  /**
   * Starts empty, so a node built without a DN still returns a string.
   */
  private String sUserDN = "";

  /**
   * Constructor of the MAPIUserNode object
   * @param sServerName String
   * @param sPath String
   * @param sType String
   * @param bDir boolean
   * @param sUserDN String
   * @param sDisplayName String
   */
  public MAPINodes$MAPIUserNode(String sServerName,
                               String sPath,
                               String sType,
                               boolean bDir,
                               String sUserDN, String sDisplayName)
  {
    super(sServerName, sPath, sType, bDir, sDisplayName);
    this.sUserDN = sUserDN;
  }

  /**
   * Constructor of the MAPIUserNode object
   * @param sServerName String
   * @param sPath String
   * @param sType String
   * @param sUserDN String
   * @param sDisplayName String
   */
  public MAPINodes$MAPIUserNode(String sServerName,
                               String sPath,
                               String sType,
                               String sUserDN, String sDisplayName)
  {
    // A user node created through this constructor is always a directory.
    this(sServerName, sPath, sType, true, sUserDN, sDisplayName);
  }

  public final String
  getUserDN()
  {
    return sUserDN;
  }

  public final void
  setUserDN(String sUserDN)
  {
    this.sUserDN = sUserDN;
  }

  /**
   * Store-level nodes return an empty entry ID. MAPIMessageNode overrides this with the encoded
   * PT_BINARY.
   */
  public String getEntryID()
  {
    return "";
  }

  public String getDisplayName()
  {
    return sDisplayName;
  }
  
}
