/*
 * Collects MAPI server, store, mailbox, folder and mail nodes. Without a backup store they are
 * appended to this Vector; with one, each node whose path the backup setting accepts becomes a
 * BackupFile put into the store. Each add method uppercases the server name and builds the node's
 * path (message and mail paths go through resolvePath) before taking one of those two routes. The
 * static helpers turn stored paths into display paths and back, using the shared pathNameMap to
 * look up user segments.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.vmhost.BackupFileKey;
import com.ixdaria.vmhost.Base64Codec2;
import com.ixdaria.vmhost.BackupFileMap;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class MAPINodes extends Vector implements MAPIConstants
{
	/**
	 * When non-null, the add methods write to this store instead of the list, and backupSetting
	 * must then be set too, since its isRelated filter is called.
	 */
	public BackupFileMap           backupStore   = null;
	public MAPIExMessageBackupManager$BackupSetting backupSetting = null;
	
	/**
	 * Counts puts across all instances; the test (++flushCounter & 127) == 0 flushes on every
	 * 128th put, e.g. at 128 or 256, whose low seven bits are zero.
	 */
	private static int flushCounter = 0;
	
    /**
     * Keeps the Vector at its default capacity; a non-null backupStore sends every added node to
     * the store instead of the list.
     */
    public MAPINodes(BackupFileMap backupStore, MAPIExMessageBackupManager$BackupSetting backupSetting)
    {
    	this.backupStore = backupStore;
    	this.backupSetting = backupSetting;
    }

	/**
	 * Initial capacity 64, growing by 64 elements at a time; backupStore stays null, so added
	 * nodes are kept in the list.
	 */
	public MAPINodes()
    {
        super(64, 64);
    }

    public MAPINodes(int p_Size)
    {
        super(p_Size, p_Size);
    }
    
    /**
     * The uppercased server name also serves as the display name; in store mode a node rejected by
     * isRelated is dropped.
     */
    public void addMAPINode(String in_sServerName, String in_sPath, String in_sType, boolean in_bIsDir)
    {
    	in_sServerName = in_sServerName.toUpperCase();
    	MAPINodes$MAPINode mapiNode = new MAPINodes$MAPINode(in_sServerName, in_sPath, in_sType, in_bIsDir, in_sServerName);
    	if (backupStore != null)
    	{
    		if (backupSetting.isRelated(mapiNode.getPath()))
    		{
    			BackupFile backupFile = createFileObject(mapiNode);
    		    backupStore.put(new BackupFileKey("Current" , backupFile), backupFile);
    		    
    		    // we flush the store every n files
    		    if ( (++flushCounter & 127) == 0 ) 
    		    	backupStore.flush();
    		}
    	}
    	else
    	{
    		add(mapiNode);
    	}
    }
    
    /**
     * Adds the two fixed store directories 'SERVER\Mailbox Store' and 'SERVER\Public Folder
     * Store'. In store mode each is filtered and written on its own, so one can be kept while the
     * other is skipped.
     */
    public void addMAPITypeNode(String in_sServerName)
    {
    	in_sServerName = in_sServerName.toUpperCase();
    	MAPINodes$MAPINode mapiNode_Mailbox = new MAPINodes$MAPINode(in_sServerName, in_sServerName + "\\" + "Mailbox Store", "PRIVATE_STORE_TYPE", true, "Mailbox Store");
    	MAPINodes$MAPINode mapiNode_Public = new MAPINodes$MAPINode(in_sServerName, in_sServerName + "\\" + "Public Folder Store", "PUBLIC_STORE_TYPE", true, "Public Folder Store");

    	if (backupStore != null)
    	{
    		if (backupSetting.isRelated(mapiNode_Mailbox.getPath()))
    		{
    			BackupFile backupFile = createFileObject(mapiNode_Mailbox);
    		    backupStore.put(new BackupFileKey("Current" , backupFile), backupFile);
    		    
    		    // we flush the store every n files
    		    if ( (++flushCounter & 127) == 0 ) 
    		    	backupStore.flush();
    		}
    		
    		if (backupSetting.isRelated(mapiNode_Public.getPath()))
    		{
    			BackupFile backupFile = createFileObject(mapiNode_Public);
    		    backupStore.put(new BackupFileKey("Current" , backupFile), backupFile);
    		    
    		    // we flush the store every n files
    		    if ( (++flushCounter & 127) == 0 ) 
    		    	backupStore.flush();
    		}
   		}
    	else
    	{
    		add(mapiNode_Mailbox);
    		add(mapiNode_Public);
    	}
    }

    /**
     * Places the user under the server's mailbox store, using the decoded DN as the last path
     * segment while the node keeps the DN as passed. The in_sPath argument fills the type slot of
     * the user-node constructor.
     */
    public void addMAPIUserNode(String in_sServerName, String in_sDisplayName, String in_sPath, String in_sUserDN)
    {
    	in_sServerName = in_sServerName.toUpperCase();
    	String sDecodedUserDN = Base64Codec2.decode(in_sUserDN);
    	
    	String sPath = in_sServerName + "\\" + "Mailbox Store" + "\\" + sDecodedUserDN;
    	MAPINodes$MAPINode mapiUserNode = new MAPINodes$MAPIUserNode(in_sServerName, sPath, in_sPath, in_sUserDN, in_sDisplayName);
    	if (backupStore != null)
    	{
    		if (backupSetting.isRelated(mapiUserNode.getPath()))
    		{
    			BackupFile backupFile = createFileObject(mapiUserNode);
    		    backupStore.put(new BackupFileKey("Current" , backupFile), backupFile);
    		    
    		    // we flush the store every n files
    		    if ( (++flushCounter & 127) == 0 ) 
    		    	backupStore.flush();
    		}
   		}
    	else
    	{
    		add(mapiUserNode);
    	}
    }
    
    /**
     * Message nodes are created as directories; the cb and lpb pair becomes the entry ID, and
     * in_lExtendType becomes the type code that getType maps to a folder class.
     */
    public void addMAPIMessageNode(String in_sServerName, String in_sPath, String in_sType, String in_sUserDN, int in_cb, byte[] in_sLpb, long in_lExtendType, String in_sDisplayName)
    {
    	in_sServerName = in_sServerName.toUpperCase();
    	
    	if (DEBUG) System.out.println("[addMAPIMessageNode] sServerName: "+in_sServerName+" sPath: "+in_sPath+" sType: "+in_sType+" sUserDN: "+in_sUserDN+" DisplayName: "+in_sDisplayName+" extendType: "+in_lExtendType);
    	String sNewPath = resolvePath(in_sPath, in_sServerName, in_sUserDN);
		MAPINodes$MAPINode mapiMessageNode = new MAPINodes$MAPIMessageNode(in_sServerName, sNewPath, in_sType, in_sUserDN, true, new PT_BINARY(in_cb, in_sLpb), in_lExtendType, in_sDisplayName);
    	
		if (backupStore != null)
    	{
    		if (backupSetting.isRelated(mapiMessageNode.getPath()))
    		{
    			BackupFile backupFile = createFileObject(mapiMessageNode);
    		    backupStore.put(new BackupFileKey("Current" , backupFile), backupFile);
    		    
    		    // we flush the store every n files
    		    if ( (++flushCounter & 127) == 0 ) 
    		    	backupStore.flush();
    		}
   		}
    	else
    	{
    		add(mapiMessageNode);
    	}
    }
    
    /**
     * Mail nodes are leaves. Because the mail node's getPath appends the encoded entry ID and
     * '.msg', isRelated and the stored BackupFile both see that file path, not the folder path.
     */
    public void addMAPIMailNode(String in_sServerName, String in_sPath, String in_sType, String in_sUserDN, int in_cb, byte[] in_sLpb, String in_sSubject, String in_sFrom, String in_sTo, long in_lRecDate, long in_lSendDate, long in_lSize, String in_sDisplayName, long in_lLastModified)
    {
    	in_sServerName = in_sServerName.toUpperCase();

    	String sNewPath = resolvePath(in_sPath, in_sServerName, in_sUserDN);
    	if (DEBUG) System.out.println("[addMAPIMailNode] prefix path" + in_sPath);
    	if (DEBUG) System.out.println("[addMAPIMailNode] sNewPath path" + sNewPath);
    	if (DEBUG) System.out.println("[addMAPIMailNode] sSubject := " + in_sSubject + " Type: " + in_sType + " Received Date: " + new Date(in_lRecDate).toString() + " Sent Date: " + new Date(in_lSendDate).toString() + " From: " + in_sFrom + " To: " + in_sTo + " Display name:" + in_sDisplayName);
		MAPINodes$MAPINode mapiMailNode = new MAPINodes$MAPIMailNode(in_sServerName, sNewPath, in_sType, in_sUserDN, new PT_BINARY(in_cb, in_sLpb), in_sSubject, in_sFrom, in_sTo, in_lRecDate, in_lSendDate, in_lSize, in_sDisplayName, in_lLastModified);
    	
		if (backupStore != null)
    	{
    		if (backupSetting.isRelated(mapiMailNode.getPath()))
    		{
    			BackupFile backupFile = createFileObject(mapiMailNode);
    		    backupStore.put(new BackupFileKey("Current" , backupFile), backupFile);
    		    
    		    // we flush the store every n files
    		    if ( (++flushCounter & 127) == 0 ) 
    		    	backupStore.flush();
    		}
   		}
    	else
    	{
    		add(mapiMailNode);
    	}
    }
    
    private String resolvePath(String in_sPrefixPath, String in_sServerName, String in_sUserDN)
    {
    	String sPathSeparator = "\\";
    	String sResultPath = in_sPrefixPath;
    	String[] sPaths = StringUtil.split(in_sPrefixPath, sPathSeparator);
    	if (sPaths.length > 1)
    	{
    		if ("IPM_SUBTREE".equals(sPaths[1]))
    		{
    			if (sPaths.length == 2)
    			{    			
    				sResultPath = in_sServerName + sPathSeparator + "Public Folder Store";
    			}
    			else
    			{
    				String sRootPath =  in_sPrefixPath.substring(in_sPrefixPath.indexOf(sPathSeparator)+1, in_sPrefixPath.length());
    				sRootPath =  sRootPath.substring(sRootPath.indexOf(sPathSeparator)+1, sRootPath.length());
    				sResultPath = in_sServerName + sPathSeparator + "Public Folder Store" + sPathSeparator + sRootPath;
    			}
    		}
    		else if ("@PR_IPM_SUBTREE_ENTRYID".equals(sPaths[1]))
    		{
    			if (sPaths.length == 2)
    			{
    				String sDecodedUserDN = Base64Codec2.decode(in_sUserDN);
    				sResultPath = in_sServerName + sPathSeparator + "Mailbox Store" + sPathSeparator + sDecodedUserDN;
    			}
    			else
    			{
    				String sRootPath =  in_sPrefixPath.substring(in_sPrefixPath.indexOf(sPathSeparator)+1, in_sPrefixPath.length());
    				sRootPath =  sRootPath.substring(sRootPath.indexOf(sPathSeparator)+1, sRootPath.length());
    				sResultPath = in_sServerName + sPathSeparator + "Mailbox Store" + sPathSeparator + Base64Codec2.decode(in_sUserDN) + sPathSeparator + sRootPath;
    			}
    		}
    	}
    	return sResultPath;
    }
    
    /**
     * Takes the segment after the last '/' and drops its first three characters when it is longer
     * than three and contains 'CN='; e.g. '/O=a/CN=user1' gives 'user1'. Otherwise, including when
     * the split yields nothing, the input is returned as is.
     */
    public static String getUserDisplayName(String in_sUserDN)
    {
    	String sResult = in_sUserDN;
    	String sPathSplitter = "/";
    	String sCN = "CN=";
    	
    	String[] sPaths = StringUtil.split(in_sUserDN, sPathSplitter);
    	int iUserPos =  sPaths.length - 1;
		if (iUserPos != -1 )
		{
			String sUser = sPaths[iUserPos];
			int iCN = sCN.length();
			if ( sUser.length() > iCN && sUser.indexOf(sCN) >= 0 )
			{
				sResult = sUser.substring(iCN);
			}
		}
		return sResult;
    }
    
    /**
     * Treats the path as a message with no display name, so a '.msg' path with more than two
     * segments ends in 'No Subject'.
     */
    public static String getDisplayPath(String in_sPath)
    {
    	return getDisplayPath(in_sPath, "");
    }
    
    public static String getDisplayPath(String in_sPath, String in_sDisplayName)
    {
    	return getDisplayPath(in_sPath, in_sDisplayName, true);
    }
    
    /**
     * Only paths with more than two segments change. Under 'Mailbox Store' the user segment is
     * swapped for its display name and code-31 separators become backslashes; a '.msg' file name
     * is then replaced by in_sDisplayName, which must not be null on that branch.
     */
    public static String getDisplayPath(String in_sPath, String in_sDisplayName, boolean in_bIsMessage)
    {
    	String sDisplayPath = in_sPath;
    	String sPathSeparator = "\\";
    	
    	String[] sPaths = StringUtil.split(in_sPath, sPathSeparator);
    	if (sPaths.length > 2)
    	{
    		if ("Mailbox Store".equals(sPaths[1]))
    		{
    			sPaths[2] = MAPIExMessageBackupManager.getDisplayName(sPaths[2]);
    			sDisplayPath = StringUtil.join(sPaths, sPathSeparator);
    			sDisplayPath = convertSpeicalSepartorCharToNormal(sDisplayPath); 
    		}
    	
    		if ( sDisplayPath.endsWith(".msg") )
    		{
    			// A long subject is cut only when in_bIsMessage is false: a 40-character subject
    			// keeps its first 31 characters plus '...', 34 in all.
    			int iSubject = 32;
    		
    			// rebuild the folder part of the path and show the subject in place of the message file name
    			String sSubPath = "Mailbox Store".equals(sPaths[1]) ? convertSpeicalSepartorCharToNormal(StringUtil.join(sPaths, sPathSeparator, sPaths.length - 1)) : StringUtil.join(sPaths, sPathSeparator, sPaths.length - 1);
    			String sSubjectLine = in_sDisplayName;
    		
    			if (!in_bIsMessage && sSubjectLine.length() > iSubject)
    			{
    				String sShort = sSubjectLine.substring(0, iSubject - 1);
    				sSubjectLine = sShort + "...";
    			}
    			// Trimming comes after the cut, so a subject made only of spaces ends up empty and
    			// is shown as 'No Subject'.
    			sSubjectLine = sSubjectLine.trim();
    		
    			if ("".equals(sSubjectLine))
    			{
    				sSubjectLine = "No Subject";
    			}
    			
    			sDisplayPath = sSubPath + sPathSeparator + sSubjectLine;
    		}
    	}
 	
    	return sDisplayPath;
    }
    
    /**
     * Reverses the display mapping for mailbox paths by matching the third segment against
     * pathNameMap values and putting back the first matching key found. HashMap order is
     * unspecified, so if several keys share a value, any of them may be used; with no match the
     * input is returned.
     */
    public static String getActualFilePath(String in_sPath)
    {
    	String sActualPath = in_sPath;
    	String sPathSeparator = Base64Codec2.decode("\\");
    	
    	String[] sPaths = StringUtil.split(in_sPath, sPathSeparator);
    	if (sPaths.length > 2)
    	{
    		String sMailBox = sPaths[1];
    		String sDecodedMailBox = Base64Codec2.decode("Mailbox Store");
    		if (sMailBox.equals(sDecodedMailBox))
    		{
    			String sUserPath = sPaths[2];
    			Set setEntrySet = pathNameMap.entrySet();
    			Iterator itIterator = setEntrySet.iterator();
    			while (itIterator.hasNext())
    			{
    				Map.Entry entry = (Map.Entry)itIterator.next();
    				String sValue = (String)entry.getValue();
    				if (sUserPath.equals(sValue))
    				{
    					sPaths[2] = (String)entry.getKey();
    					return StringUtil.join(sPaths, sPathSeparator);
    				}
    			}
    		}
    	}
  	
    	return sActualPath;
    }
    
    public static String convertSpeicalSepartorCharToNormal(String in_sPath)
    {
    	String sPath = in_sPath;
    	// Each character with code 31 becomes a backslash, turning a segment that embeds that
    	// separator into real path levels.
    	String sSpecialSeparator = (new Character(((char)31))).toString();
    	sPath = StringUtil.replace(sPath, sSpecialSeparator, "\\");
    	return sPath;
    }
    
    /**
     * Shared by all instances and the static helpers; getActualFilePath casts both keys and values
     * to String, so only strings may be stored.
     */
    public static HashMap pathNameMap = new HashMap();

    /**
     * Maps any node to a BackupFile. Mail nodes supply from, to, subject, received and sent times
     * as decimal strings, size and last-modified time, while other nodes leave these empty or
     * zero. The creation time comes from System.currentTimeMillis.
     */
    private BackupFile createFileObject(MAPINodes$MAPINode mapiNode)
    {
		String sType = mapiNode.getType();
		String sEntryID = mapiNode.getEntryID();
		
		String sDisplayName = mapiNode.getDisplayName();
		String sPath = mapiNode.getPath();
		boolean bIsDir = mapiNode.isDir();
		
		String sFrom = "";
		String sTo = "";
		String sSubject = "";
		long reservedLong1 = 0 ;
		long reservedLong2 = 0 ;
		long lastModified = 0;
		long size = 0;
		
		if (mapiNode instanceof MAPINodes$MAPIMailNode)
		{
			sFrom = ((MAPINodes$MAPIMailNode)mapiNode).getFrom();
			sTo = ((MAPINodes$MAPIMailNode)mapiNode).getTo();
			sSubject = ((MAPINodes$MAPIMailNode)mapiNode).getSubject();
			reservedLong1 = ((MAPINodes$MAPIMailNode)mapiNode).getRecDate();
			reservedLong2 = ((MAPINodes$MAPIMailNode)mapiNode).getSendDate();
			lastModified = ((MAPINodes$MAPIMailNode)mapiNode).getLastModified();
			size = ((MAPINodes$MAPIMailNode)mapiNode).getSize();
		}
		else if (mapiNode instanceof MAPINodes$MAPIMessageNode)
		{
			sType = ((MAPINodes$MAPIMessageNode)mapiNode).getType();
		}
    	
		BackupFile file = new BackupFile(null,
										   bIsDir ? "T" : "F",
											"",
											sPath,  // path
											Long.toString(lastModified),  // last modified
											-1,
											"",
											false,
											"",
											size,
											size,
											"",
											-1,
											-1,
											"",
											sEntryID,
											sFrom,    
											sTo,  
											sSubject, 
											Long.toString(reservedLong1),   
											Long.toString(reservedLong2),    
											"",
											sType,
											Long.toString(size),
											"",
											System.currentTimeMillis(),
											0,
											-1,
											false,
											-1,
											sDisplayName
    								  );
	    // set the default values for the file system objects for all file
	 	file.setFileSystemObjectType(bIsDir ? (byte) 0 : (byte) 2);
		file.setFileSystemObjectTargetPath("");
		file.setFileSystemObjectTargetCanonicalPath("");
		// The target type mirrors the object type set above: 0 for directories, 2 otherwise, with
		// both target paths left empty.
		file.setFileSystemObjectTargetType(bIsDir ? (byte) 0 : (byte) 2);

    	return file;
    }
}
