/*
 * Collects MAPI tree nodes for a message backup in one of two modes. When a NodeStore is given,
 * each node whose path the backup setting accepts is converted to a BackupFileEntry and put into
 * the store under a "Current" key, with a flush every 128 puts; otherwise nodes are appended to
 * this Vector itself. The string-based add helpers first map raw MAPI paths to upload paths
 * through the backup manager and drop the node when no manager is set. Static helpers turn stored
 * paths back into readable display paths, resolving mailbox and database names and putting message
 * subjects in place of .msg file names.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.vmbackup.BackupFileEntry;
import com.ixdaria.vmbackup.ByteCodec;
import com.ixdaria.vmbackup.NodeStore;
import com.ixdaria.vmbackup.StoreKey;
import com.ixdaria.vmbackup.SystemConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class MAPINodes extends Vector implements MAPIConstants
{
	public NodeStore store = null;
	public MAPIExMessageBackupManager$BackupSetting backupSetting;
	private MAPIExMessageBackupManager manager = null; 
	/**
	 * Shared by every instance, so the flush cadence counts puts across all stores.
	 */
	private static int flushCounter = 0;
	public static HashMap nodeRegistry = new HashMap();

	/**
	 * No store and no manager: the string-based adders do nothing, while addMAPINode(node) appends
	 * to the Vector.
	 */
	public MAPINodes() {}
	public MAPINodes(MAPIExMessageBackupManager mapi)
	{
		this(64, mapi);
	}		
	 
	public MAPINodes(int capacity, MAPIExMessageBackupManager mapi)
	{
		// Capacity doubles as the growth increment, so the Vector grows in fixed steps (64
		// elements through the one-argument constructor).
		super(capacity, capacity);
		manager = mapi;
	}

	/**
	 * Store mode: backupSetting must be non-null because addMAPINode filters through it, and
	 * manager must be non-null because toFileSystemObject queries it.
	 */
	public MAPINodes(NodeStore store, MAPIExMessageBackupManager$BackupSetting backupSetting, MAPIExMessageBackupManager mapi)
	{
		this.store = store;
		this.backupSetting = backupSetting;
		manager = mapi;
	}
	
	public void addMAPINode(String sServerName, String sPath, String sType, String sUserDN, boolean isDir)
	{
		if(manager!=null)
		{
			// The server name is upper-cased both for the upload path and for the node.
			String sUploadPath = manager.getUploadPath(sPath, sServerName.toUpperCase(), "");			
			addMAPINode(new MAPINodes$MAPINode(sServerName.toUpperCase(), sUploadPath, sType, isDir, sUserDN));
		}
	}

	public void addMAPINode(MAPINodes$MAPINode node)
	{
		if(store!=null)
		{
			// In store mode, nodes outside the backup selection are dropped silently.
			if(backupSetting.isRelated(node.getPath()))
			{
				BackupFileEntry objStoreNode = toFileSystemObject(node);
				store.put(new StoreKey("Current", objStoreNode), objStoreNode);
				// flush the store every 128 nodes
				if((++flushCounter & 127)==0)
				{
					// The mask tests whether the counter is a multiple of 128, so flushes happen
					// at puts 128, 256, 384 and so on.
					store.flush();
				}
			}
		}
		else
		{
			// List mode keeps nodes in memory without filtering.
			add(node);
		}
	}
	
	public void addMAPITypeNode(String sServerName)
	{
		if(manager!=null)
		{
			sServerName = sServerName.toUpperCase();
			String sMailServerName = sServerName.toUpperCase();	
			// Creates two root directory nodes, one for the private mailbox store and one for
			// public folders, each placed under the upload path of its subtree marker.
			String sPrivateRootPath = manager.getUploadPath("@PR_IPM_SUBTREE_ENTRYID", sMailServerName.toUpperCase(), "");
			String sPublicRootPath = manager.getUploadPath("IPM_SUBTREE",sMailServerName.toUpperCase(), "");
			MAPINodes$MAPINode privateStorage = new MAPINodes$MAPINode(sMailServerName, sPrivateRootPath, "PRIVATE_STORE_TYPE", true, "Mailbox Store");
			MAPINodes$MAPINode publicStorage = new MAPINodes$MAPINode(sMailServerName, sPublicRootPath, "PUBLIC_STORE_TYPE", true, "Public Folder Store");
			addMAPINode(privateStorage);
			addMAPINode(publicStorage);			
		}
	}
	
	public void addMAPIUserNode(MAPINodes$MAPIUserNode node)
	{
		addMAPINode(node);
	}

	public void addMAPIMessageNode(String sServerName, String sPath, String sType, String sUserDN, int sPrefixBasePath, byte[] sPrefixBinary, long lMessageSize, String sDisplayName)
	{						
		if(manager!=null)
		{
			if (DEBUG)
			{
				System.out.println("[addMAPIMessageNode] sServerName: "+sServerName+" sPath: "+sPath+" sType: "+sType+" sUserDN: "+sUserDN+" DisplayName: "+sDisplayName+" extendType: "+lMessageSize);
			}
		
			String sUploadPath = manager.getUploadPath(sPath, sServerName.toUpperCase(), sUserDN);
			// Message nodes are always created as directories.
			addMAPINode(new MAPINodes$MAPIMessageNode(sServerName.toUpperCase(), sUploadPath, sType, sUserDN, true, new PT_BINARY(sPrefixBasePath, sPrefixBinary), lMessageSize, sDisplayName));					
		}			
	}	

	public void addMAPIMailNode(String sServerName, String sPath, String sType, String sUserDN, int sPrefixBasePath, byte[] sPrefixBinary, String sSubject, String sFrom, String sTo, long startDate, long endDate, long lMessageSize, String sDisplayName, long timestamp)
	{						
		if(manager!=null)
		{		
			String sUploadPath = manager.getUploadPath(sPath, sServerName.toUpperCase(), sUserDN);
			if (DEBUG)
			{
				System.out.println("[addMAPIMailNode] prefix path"+sUploadPath);
				System.out.println("[addMAPIMailNode] sSubject := "+sSubject+" Type: "+sType+" Received Date: "+(new Date(startDate)).toString()+" Sent Date: "+(new Date(endDate)).toString()+" From: "+sFrom+" To: "+sTo+" Display name:"+sDisplayName);					
			}				
			addMAPINode(new MAPINodes$MAPIMailNode(sServerName.toUpperCase(), sUploadPath, sType, sUserDN, new PT_BINARY(sPrefixBasePath, sPrefixBinary), sSubject, sFrom, sTo, startDate, endDate, lMessageSize, sDisplayName, timestamp));					
		}			
	}	

	public void addMAPIMailNode(MAPINodes$MAPIMailNode node)
	{						
		if(manager!=null)
		{
			// Rewrites the node's folder path to its upload path in place before storing it.
			node.setFolderPath(manager.getUploadPath(node.getFolderPath(), node.getServerName(), node.getUserDN()));				
			addMAPINode(node);					
		}			
	}	

	
	public static String getUserDisplayName(String sName)
	{
		String CNprefix = "CN=";
		String sDisplayName = sName;
		// Takes the last '/' segment and, when that segment is longer than "CN=" and contains it
		// anywhere, drops its first three characters; for example "/O=Org/OU=Site/CN=user1" gives
		// "user1". Otherwise the input is returned unchanged.
		String[] fram=StringSplitter.split(sName, "/");
		int iLastIndex = fram.length -1;	
		if(iLastIndex!=-1)
		{		
			String temp = fram[iLastIndex];		
			
			int iPrefixLen = CNprefix.length();
			if(temp.length() > iPrefixLen && temp.indexOf(CNprefix) >= 0)
			{
				sDisplayName = temp.substring(iPrefixLen);			
			}
		}
		return sDisplayName;
	}	
	
	public static String getDisplayPath(String sPath)
	{
		// Defaults are no subject, no type and no manager; bSecondPath is passed as true, so
		// subjects are never truncated.
		return getDisplayPath(sPath, "", "", null);
	}
	
	public static String getDisplayPath(String sPath, String sType, MAPIExMessageBackupManager manager)
	{
		return getDisplayPath(sPath, "", sType, manager);
	}
	
	public static String getDisplayPath(String sPath, String sSubject, String sType, MAPIExMessageBackupManager manager)
	{
		return getDisplayPath(sPath, sSubject, true, sType, manager);
	}
	
	public static String getDisplayPath(String sPath, String sSubject, boolean bSecondPath, String sType, MAPIExMessageBackupManager manager)
	{
		// Splits on backslashes. For DAG paths, segment 3 holds an encoded database name;
		// otherwise, segment 2 after a "Mailbox Store" segment holds a mailbox name. Either one is
		// replaced by its display name.
		String[] temp = StringSplitter.split(sPath, "\\");
		
		// for DAG the database name segment is encoded
		if("DAG".equals(sType))
		{
			if(temp.length > 3)
			{
				temp[3] = MAPIExMessageBackupManager.getDisplayName(new String(ByteCodec.decode(temp[3])), manager);
				// Display names may carry U+001F, which becomes a backslash after rejoining.
				sPath = convertSpeicalSepartorCharToNormal(StringSplitter.join(temp, "\\"));
			}
		}
		else if(temp.length > 2 && "Mailbox Store".equals(temp[1]))
		{
			temp[2] = MAPIExMessageBackupManager.getDisplayName(temp[2], manager);
			sPath = convertSpeicalSepartorCharToNormal(StringSplitter.join(temp, "\\"));
		}
		
		// For a message file the last segment is replaced by the subject; for example
		// "S\Public\Folder\X.msg" with subject "Hi" gives "S\Public\Folder\Hi".
		if(sPath.endsWith(".msg"))
		{
			int subjectTrancateLength = 32;
			String folderPath = StringSplitter.joinFirst(temp, "\\", temp.length - 1);			
			// temp already holds the replaced name, so the folder part needs the same separator
			// conversion again.
			if("DAG".equals(sType) ? temp.length > 3 : temp.length > 2 && "Mailbox Store".equals(temp[1]))
				folderPath = convertSpeicalSepartorCharToNormal(folderPath);
			

			// Truncation applies only when bSecondPath is false: a 40-character subject keeps its
			// first 31 characters plus "...", 34 characters in total.
			if(!bSecondPath && sSubject.length()>subjectTrancateLength)
			{
				sSubject = sSubject.substring(0, subjectTrancateLength-1);
				sSubject+="...";
				
			}
			sSubject = sSubject.trim();
			
			// A blank or whitespace-only subject is shown as "No Subject".
			if ("".equals(sSubject))
			{
				sSubject = "No Subject";
			}						
			sPath = folderPath + "\\" + sSubject;
		}
		return sPath;
	}
	
	public static String convertSpeicalSepartorCharToNormal(String sPath)
	{
		// U+001F is the ASCII unit separator control character.
		Character s = new Character('\u001f');
	    sPath = StringSplitter.replaceAll(sPath, s.toString(),"\\");  
	    
	    return sPath;
	}
	
	private BackupFileEntry toFileSystemObject(MAPINodes$MAPINode objNode)
	{
		String sPath = objNode.getPath();
		String sEntryID = objNode.getEntryID();
		boolean isDir = objNode.isDir();
		String sType = objNode.getType();
		String sDisplayName = objNode.getDisplayName();
		String sFrom = "";
		String sTo = "";
		String sSubject = "";
		long lRecDate = 0;
		long lSendDate = 0;
		long lSize = 0;
		long lastModified = 0;
		// Defaults to the node's serialized MAPI properties; non-mail nodes keep an empty sender,
		// recipient and subject, and zero dates and size.
		String sProperties = objNode.getNodeProperties();
		
		if (objNode instanceof MAPINodes$MAPIMailNode)
		{
			sFrom = ((MAPINodes$MAPIMailNode)objNode).getFrom();
			sTo = ((MAPINodes$MAPIMailNode)objNode).getTo();
			sSubject = ((MAPINodes$MAPIMailNode)objNode).getSubject();
			lRecDate = ((MAPINodes$MAPIMailNode)objNode).getRecDate();
			lSendDate = ((MAPINodes$MAPIMailNode)objNode).getSendDate();
			lastModified = ((MAPINodes$MAPIMailNode)objNode).getLastModified();
			lSize = ((MAPINodes$MAPIMailNode)objNode).getSize();
		}
		else if (objNode instanceof MAPINodes$MAPIMessageNode)
		{
			sType = ((MAPINodes$MAPIMessageNode)objNode).getType();
		}
		
		// for DAG the database nodes keep the server name as their properties
		if(manager.isDAGType())
		{
			// manager must be set here, since isDAGType is called for every converted node.
			if("MAILBOX_DATABASE_TYPE".equals(sType))
			{
				sProperties = SystemConfig.getServerName();
			}
			else if("PUBLIC_FOLDER_DATABASE_TYPE".equals(sType))
			{
				sProperties = SystemConfig.getServerName();
			}
		}
		
        // lastModified, both dates and the size are stored as decimal strings, and
        // System.currentTimeMillis() is taken at conversion time.
        BackupFileEntry storeNodeFile = new BackupFileEntry(null, isDir? "T":"F",
                                                     "", sPath, Long.toString(lastModified), -1,
                                                     "",
                                                     false, "", lSize, lSize, "",
                                                     -1, -1, "", sEntryID, sFrom, sTo, sSubject, Long.toString(lRecDate), Long.toString(lSendDate), sProperties, sType, Long.toString(lSize), "", System.currentTimeMillis(), 0, -1, false, -1, sDisplayName);
        // The object type byte is 0 for directories and 2 for other nodes, with empty link target
        // paths.
        storeNodeFile.setFileSystemObjectType(isDir ? (byte) 0 : (byte) 2);
        storeNodeFile.setFileSystemObjectTargetPath("");
        storeNodeFile.setFileSystemObjectTargetCanonicalPath("");
        storeNodeFile.setFileSystemObjectTargetType(isDir ? (byte) 0 : (byte) 2);
        return storeNodeFile;
	}	
	
	public boolean isContainBDB()
	{
		// True only in store mode, where nodes go to the NodeStore instead of this Vector.
		return (store!=null);
	}
	
	public void addPublicFolderNode(String sServerName, String sPath, final String sType, int sPrefixBasePath, byte[] sPrefixBinary, long lMessageSize, String sDisplayName, boolean spawnThreads)
	{						
		if(manager!=null)
		{		
			// Unlike the other adders, this one does not upper-case the server name.
			String sUploadPath = manager.getUploadPath(sPath, sServerName, "");
			MAPINodes.PublicFolderNode publicFolderNode = new MAPINodes.PublicFolderNode(sServerName, sUploadPath, sType, new PT_BINARY(sPrefixBasePath, sPrefixBinary), lMessageSize, sDisplayName);
			
			// For DAG
			if(manager.isDAGType() && spawnThreads)
			{					
				// Loads folder details and the replica list into the node; ownerDatabase then
				// names the owning database or is empty.
				manager.loadPublicFolder(publicFolderNode);	
				manager.loadReplicaDatabases(publicFolderNode);
				String activeDB = publicFolderNode.ownerDatabase;
				
				// Optionally overrides the owner with the first replica whose active server is
				// scheduled to run this backup; replicas with no known database node are skipped.
				if(!"".equals(activeDB) && MAPIExMessageBackupManager.CHECK_REPLICA_DATABASES && backupSetting != null)
				{
					Iterator it = publicFolderNode.getReplicaDatabase().iterator();
					while(it.hasNext())
					{
						String publicFolderDBName = (String)it.next();
						MSExchangePSManager$PublicFolderDatabaseNode psDBNode = manager.getPublicFolderDatabase(publicFolderDBName);
						if(psDBNode != null)
						{
							// use the first replica whose active server runs the schedule
							if(backupSetting.isRunSchedule(psDBNode.getActiveServer()))
							{
								activeDB = publicFolderDBName;
								break;
							}
						}
						
					}
				}
				
				// Folders with no database, or whose database is not active, are recorded as
				// non-active and never added.
				if("".equals(activeDB) || !manager.isActivePublicFolderDatabase(activeDB))
				{
					manager.addNonActivePublicFolder(sUploadPath);
					return;
				}
				else
				{
					// Active folders are attributed to the local server and recorded before the
					// node is added.
					publicFolderNode.setServerName(SystemConfig.getServerName());
					manager.addActivePublicFolder(sUploadPath);
				}	
			}
			
			// Outside DAG mode, or without spawnThreads, the folder is added with no database
			// checks.
			addMAPINode(publicFolderNode);					
		}			
	}
	
}
