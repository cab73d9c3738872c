/*
 * Extends the base node with a user distinguished name, which can be changed after construction.
 * The five-argument constructor marks the node as a directory and defers to the full constructor.
 */
package com.ixdaria.afc.microsoft;

public class MAPINodes$MAPIUserNode extends MAPINodes$MAPINode
{
	private String userDN = "";
	
	public MAPINodes$MAPIUserNode(String in_sServerName, String in_sPath, String in_sType, boolean in_bIsDir, String in_sUserDN, String in_sDisplayName)
   	{
		super(in_sServerName, in_sPath, in_sType, in_bIsDir, in_sDisplayName);
   		userDN = in_sUserDN; 		
   	}
	
	public MAPINodes$MAPIUserNode(String in_sServerName, String in_sPath, String in_sType, String in_sUserDN, String in_sDisplayName)
   	{
		this(in_sServerName, in_sPath, in_sType, true, in_sUserDN, in_sDisplayName);
   	}
	
	public String getUserDN()
	{
		return userDN;	
	}
	
	public void setUserDN(String in_sUserDN)
	{
		userDN = in_sUserDN;
	}
}
