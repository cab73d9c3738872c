package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.encryptedio.BackupFileBdb;
import com.ixdaria.encryptedio.BackupFileKey;
import com.ixdaria.encryptedio.Base64Codec;
import com.ixdaria.encryptedio.FileEntry;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A Vector of nodes that runs in one of two modes. When sink is set, each new node is written to
 * the sink right away, and only if backupSetting.isRelated accepts its path. When sink is null,
 * every node is appended to this list instead.
 */
public class MAPINodes extends java.util.Vector implements MAPIConstants
{
    public BackupFileBdb sink = null;

    public MAPIExMessageBackupManager$BackupSetting backupSetting;

    /**
     * Shared by all instances. getActualFilePath reads each value as a mailbox display segment and
     * its key as the path segment it stands for.
     */
    public static HashMap storeNames = new HashMap();

    /**
     * Constructor for adding MAPINodes directly to a BackupFileBdb.
     */
    public MAPINodes(BackupFileBdb sink, MAPIExMessageBackupManager$BackupSetting backupSetting)
    {
        this.sink = sink;
        this.backupSetting = backupSetting;
    }

    /**
     * Leaves sink null, so nodes are collected in this list.
     */
    public MAPINodes()
    {
        super(64, 64);
    }

    public MAPINodes(int iInitialCapacity)
    {
        super(iInitialCapacity, iInitialCapacity);
    }

    public void addMAPINode(String sServerName, String sPath, String sType, boolean dir)
    {
        // Upper-casing makes paths from the same server match whatever case the caller passes in.
        sServerName = sServerName.toUpperCase();
        MAPINodes$MAPINode mapiNode = new MAPINodes$MAPINode(sServerName, sPath, sType, dir, sServerName);
        if (this.sink != null)
        {
            if (backupSetting.isRelated(mapiNode.getPath()))
            {
                FileEntry fe = toFileSystemObject(mapiNode);
                sink.put(new BackupFileKey("Current", fe), fe);
            }
        }
        else
        {
            this.add(mapiNode);
        }
    }

    public void addMAPITypeNode(String sServerName)
    {
        sServerName = sServerName.toUpperCase();
        // Every server gets two fixed store nodes, "SERVER\Mailbox Store" and "SERVER\Public
        // Folder Store", and both are directories.
        MAPINodes$MAPINode mapiNodePrivate = new MAPINodes$MAPINode(sServerName, (sServerName + "\\" + "Mailbox Store"), "PRIVATE_STORE_TYPE", true, "Mailbox Store");
        MAPINodes$MAPINode mapiNodePublic = new MAPINodes$MAPINode(sServerName, (sServerName + "\\" + "Public Folder Store"), "PUBLIC_STORE_TYPE", true, "Public Folder Store");
        if (this.sink != null)
        {
            if (backupSetting.isRelated(mapiNodePrivate.getPath()))
            {
                FileEntry fe = toFileSystemObject(mapiNodePrivate);
                sink.put(new BackupFileKey("Current", fe), fe);
            }
            if (backupSetting.isRelated(mapiNodePublic.getPath()))
            {
                FileEntry fe = toFileSystemObject(mapiNodePublic);
                sink.put(new BackupFileKey("Current", fe), fe);
            }
        }
        else
        {
            this.add(mapiNodePrivate);
            this.add(mapiNodePublic);
        }
    }

    public void addMAPIUserNode(String sServerName, String sPath, String sType, String sUserDN)
    {
        sServerName = sServerName.toUpperCase();
        // The user DN is Base64-encoded so that any "\" in it cannot split the path segment.
        // resolveNodePath builds the same segment, so child folders land under this node.
        String sNewPath = sServerName + "\\" + "Mailbox Store" + "\\" + Base64Codec.encode(sUserDN);

        MAPINodes$MAPINode mapiUserNode = new MAPINodes$MAPIUserNode(sServerName, sNewPath, sType, sUserDN, sPath);
        if (this.sink != null)
        {
            if (backupSetting.isRelated(mapiUserNode.getPath()))
            {
                FileEntry fe = toFileSystemObject(mapiUserNode);
                sink.put(new BackupFileKey("Current", fe), fe);
            }
        }
        else
        {
            this.add(mapiUserNode);
        }
    }

    public void addMAPIMessageNode(String sServerName, String sPath, String sType, String sUserDN, int iCB, byte[] lpb, long extendType, String sDisplayName)
    {
        sServerName = sServerName.toUpperCase();
        if (DEBUG) System.out.println("[addMAPIMessageNode] sServerName: " + sServerName + " sPath: " + sPath + " sType: " + sType + " sUserDN " + sUserDN + " DisplayName: " + sDisplayName + " extendType: " + extendType);

        // Raw MAPI folder paths are rewritten so they land under the matching store node.
        String sNewPath = resolveNodePath(sPath, sServerName, sUserDN);

        MAPINodes$MAPINode msgNode = new MAPINodes$MAPIMessageNode(sServerName, sNewPath, sType, sUserDN, true, new PT_BINARY(iCB, lpb), extendType, sDisplayName);
        if (this.sink != null)
        {
            if (backupSetting.isRelated(msgNode.getPath()))
            {
                FileEntry fe = toFileSystemObject(msgNode);
                sink.put(new BackupFileKey("Current", fe), fe);
            }
        }
        else
        {
            this.add(msgNode);
        }
    }

    public void addMAPIMailNode(String sServerName, String sPath, String sType, String sUserDN, int iCB, byte[] abEntryID, String sSubject, String sFrom, String sTo, long recDate, long sendDate, long size, String sDisplayName, long lastModified)
    {
        sServerName = sServerName.toUpperCase();
        String sNewPath = resolveNodePath(sPath, sServerName, sUserDN);

        if(DEBUG) {
            System.out.println("[addMAPIMailNode] prefix path" + sPath);
            System.out.println("[addMAPIMailNode] sNewPath path" + sNewPath);
            System.out.println("[addMAPIMailNode] sSubject := " + sSubject + " Type: " + sType + " Received Date: " + new Date(recDate).toString() + " Sent Date: " + new Date(sendDate).toString() + " From: " + sFrom + " To: " + sTo + " Display name:" + sDisplayName);
        }
        MAPINodes$MAPINode mapiMailNode = new MAPINodes$MAPIMailNode(sServerName, sNewPath, sType, sUserDN, new PT_BINARY(iCB, abEntryID), sSubject, sFrom, sTo, recDate, sendDate, size, sDisplayName, lastModified);
        if (this.sink != null)
        {
            if (backupSetting.isRelated(mapiMailNode.getPath()))
            {
                FileEntry fe = toFileSystemObject(mapiMailNode);
                sink.put(new BackupFileKey("Current", fe), fe);
            }
        }
        else
        {
            this.add(mapiMailNode);
        }
    }

    // Maps a raw MAPI folder path onto the public folder store or the user's mailbox store path
    private String resolveNodePath(String sPath, String serverName, String userDN)
    {
        String[] splitPath = StringUtil.split(sPath, "\\");
        if(splitPath.length > 1) {
            if("IPM_SUBTREE".equals(splitPath[1])) {
                if(splitPath.length == 2) {
                    return serverName + "\\" + "Public Folder Store";
                } else {
                    // These two substrings cut everything up to and including the second "\" and
                    // keep the rest as it stands.
                    String pathAfterFirstSlash = sPath.substring(sPath.indexOf("\\")+1,sPath.length());
                    String newPath = pathAfterFirstSlash.substring(pathAfterFirstSlash.indexOf("\\")+1,pathAfterFirstSlash.length());
                    return serverName + "\\" + "Public Folder Store" + "\\" + newPath;
                }
            } else if("@PR_IPM_SUBTREE_ENTRYID".equals(splitPath[1])) {
                if(splitPath.length == 2) {
                    return serverName + "\\" + "Mailbox Store" + "\\" + Base64Codec.encode(userDN);
                } else {
                    String pathAfterFirstSlash = sPath.substring(sPath.indexOf("\\")+1,sPath.length());
                    String newPath = pathAfterFirstSlash.substring(pathAfterFirstSlash.indexOf("\\")+1,pathAfterFirstSlash.length());
                    return serverName + "\\" + "Mailbox Store" + "\\" + Base64Codec.encode(userDN)+ "\\" + newPath;
                }
            }
        }
        return sPath;
    }

    public static String getUserDisplayName(String userDN)
    {
        String DisplayName = userDN;
        String prefix = "CN=";
        String[] splitPath = StringUtil.split(userDN, "/");
        int numSplitPath = splitPath.length -1;
        // Guards against an empty split result.
        if(numSplitPath !=  -1) {
            String sDisplayName = splitPath[numSplitPath];
            int prefixLength = prefix.length();
            if(sDisplayName.length() > prefixLength)
            {
                if(sDisplayName.indexOf(prefix) >= 0)
                    DisplayName = sDisplayName.substring(prefixLength);
            }
        }
        return DisplayName;
    }
    public static String getDisplayPath(String sFullPath)
    {
        return MAPINodes.getDisplayPath(sFullPath, "");
    }

    public static String getDisplayPath(String sFullPath, String sSubject)
    {
        return getDisplayPath(sFullPath, sSubject, true);
    }

    public static String getDisplayPath(String sFullPath, String sSubject, boolean sVer)
    {
        String[] s = StringUtil.split(sFullPath, "\\");
        if (s.length > 2)
        {
            if ("Mailbox Store".equals(s[1]))
            {
                // show the mailbox by its display name
                String sDisplayFullPath = s[2];
                s[2] = MAPIExMessageBackupManager.getDisplayName(sDisplayFullPath);
                sFullPath = StringUtil.join(s, "\\");
                // Mailbox names can carry 0x1F in place of "\". They are converted only after the
                // split, so they cannot create extra segments.
                sFullPath = ConvertSpeicalSepartorCharToNormal(sFullPath);
            }
            // For a message, the encoded entry-ID file name is replaced by the subject, under the
            // folder path built from the split segments.
            if (sFullPath.endsWith(".msg"))
            {
                int iMsgMaxLengthOfSubject = 32;
                String sFolderPath = "Mailbox Store".equals(s[1]) ? ConvertSpeicalSepartorCharToNormal(StringUtil.joinFirst(s, "\\", s.length - 1)) : StringUtil.joinFirst(s, "\\", s.length - 1);
                if (!sVer)
                {
                    if (sSubject.length() > iMsgMaxLengthOfSubject)
                    {
                        // Keeps 31 characters and appends "...", so a 40-character subject shows
                        // as 34 characters.
                        sSubject = sSubject.substring(0, iMsgMaxLengthOfSubject - 1);
                        sSubject += "...";
                    }
                }
                sSubject = sSubject.trim();
                if ("".equals(sSubject))
                {
                    // A blank or whitespace-only subject would leave an empty last segment.
                    sSubject = "No Subject";
                }
                sFullPath = sFolderPath + "\\" + sSubject;
            }
        }
        return sFullPath;
    }

    public static String getActualFilePath(String sDFPath)
    {
        String sActualFilePath = sDFPath;
        String[] s = StringUtil.split(sDFPath, Base64Codec.encode("\\"));
        if (s.length > 2)
        {
            if (s[1].equals(Base64Codec.encode("Mailbox Store")))
            {
                String sDisplayPath = s[2];
                Iterator it = MAPINodes.storeNames.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry pairs = (Map.Entry) it.next();
                    if (sDisplayPath.equals(pairs.getValue()))
                    {
                        s[2] = (String) pairs.getKey();
                        sActualFilePath = StringUtil.join(s, Base64Codec.encode("\\"));
                        break;
                    }
                }
            }
        }
        return sActualFilePath;
    }

    public static String ConvertSpeicalSepartorCharToNormal(String sOriginStr)
    {
        Character separatorCharacter = new Character('\u001f');
        sOriginStr = StringUtil.replace(sOriginStr, separatorCharacter.toString(), "\\");
        return sOriginStr;
    }

    /**
     * Converts a node into the file entry written to the backup sink.
     */
    private FileEntry toFileSystemObject(MAPINodes$MAPINode e)
    {
        String sKey = e.getPath();

        String sFileSystemObjectKey, sMailSubject, sMailFrom, sMailContentType;
        // This is empty for store and user nodes and "cb: N lpb: <Base64>" for message and mail
        // nodes.
        sFileSystemObjectKey = e.getEntryID();
        sMailSubject = "";
        sMailFrom = "";
        sMailContentType = e.getType();

        String sTo = "";
        long fileSize = 0;

        long recDate = 0;
        long sendDate = 0;

        String sDisplayName = e.getDisplayName();
        long lastModified = 0L;
        if (e instanceof MAPINodes$MAPIMailNode)
        {
            sMailFrom = ((MAPINodes$MAPIMailNode) e).getFrom();
            sTo = ((MAPINodes$MAPIMailNode) e).getTo();
            sMailSubject = ((MAPINodes$MAPIMailNode) e).getSubject();
            recDate = ((MAPINodes$MAPIMailNode) e).getRecDate();
            sendDate = ((MAPINodes$MAPIMailNode) e).getSendDate();
            lastModified = ((MAPINodes$MAPIMailNode)e).getLastModified();
            fileSize = ((MAPINodes$MAPIMailNode) e).getSize();
        }
        else if (e instanceof MAPINodes$MAPIMessageNode)
        {
            sMailContentType = ((MAPINodes$MAPIMessageNode)e).getType();
        }

        String sIsDir = e.isDir() ? "T" : "F";
        String sDigest = "";
        String sEncryptionHistGuid = "";
        String sLastModified = Long.toString(lastModified);
        long dataSize = -1;
        String sLinkPathName = "";
        boolean bIsLink = false;

        // Each entry is stamped with the wall-clock time when it is built.
        long backupHistGuid = System.currentTimeMillis();
        long iStatusNumber = 0;
        boolean bIsFileSystemObjectReadByBackup = false;
        long fileSystemObjectIntegrity = -1;
        FileEntry fe = new FileEntry(null,
                sIsDir, // bIsDir = T/F
                sDigest, // digest
                sKey, // key
                sLastModified, // lastModifiedTime
                dataSize, // dataSize
                sEncryptionHistGuid, // encryptionHistGuid
                bIsLink, // isLink = T/F
                sLinkPathName, // symLinkPathName
                fileSize, // actualLength
                fileSize, // bytesTransferred
                "", // type
                -1, // affectedByCloudFileSystemType
                -1, // affectedByCloudFileIntegrity
                "", //location
                sFileSystemObjectKey, //fileSystemObjectKey
                sMailFrom, //mailFrom
                sTo, //mailTo
                sMailSubject, //mailSubject
                Long.toString(recDate), //mailTimeReceived
                Long.toString(sendDate), //mailTimeSent
                "", //mailReceivedOrSent
                sMailContentType, //mailContentType
                Long.toString(fileSize), //fileSystemObjectSize
                "", //encryptSessionInfo
                backupHistGuid, //backupHistGuid
                iStatusNumber, //statusNumber
                -1L, //retryCount
                bIsFileSystemObjectReadByBackup, // isFileSystemObjectReadByBackup
                fileSystemObjectIntegrity,
                sDisplayName
        );

        // file system object type: 0 for a directory, 2 otherwise
        fe.setFileSystemObjectType(e.isDir() ? (byte) 0 : (byte) 2);
        fe.setFileSystemObjectTargetPath("");
        fe.setFileSystemObjectTargetCanonicalPath("");
        fe.setFileSystemObjectTargetType(e.isDir() ? (byte) 0 : (byte) 2);

        return fe;
    }
}
