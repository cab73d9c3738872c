/*
 * Builds a tree of MAPI nodes (store roots, mailboxes, folders and mail items) and either keeps
 * them in this Vector or, when a sink was given, turns each into a FileEntry stored under a
 * "Current" key in a BackupFileBdb. Each add method upper-cases the server name and builds a node
 * whose path hangs under SERVER\Mailbox Store or SERVER\Public Folder Store. In sink mode a node
 * is written only if the backup setting reports its path as related. Static helpers turn stored
 * paths into display paths and map display names back to mailbox segments through the shared
 * storeNames map. The nested types form the chain Node, MAPINode, MAPIUserNode, MAPIMessageNode,
 * with MAPIMailNode and PublicFolderNode at the end; PublicFolderNode can serialise its replica
 * data to an encoded string and read it back.
 */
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
import com.ixdaria.encryptedio.ByteEncoder;
import com.ixdaria.afc.util.ByteUtil;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.vmbackup.ByteArrayUtil;
import com.ixdaria.vmbackup.InvalidDataException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class MAPINodes extends java.util.Vector implements MAPIConstants
{
    /**
     * When non-null, the add methods write entries here instead of appending to the Vector, and
     * backupSetting must then be set too, because that path dereferences it.
     */
    public BackupFileBdb sink = null;

    public MAPIExMessageBackupManager$BackupSetting backupSetting;

    /**
     * Shared by every instance; getActualFilePath reads each entry as key = stored mailbox path
     * segment and value = display name.
     */
    public static HashMap storeNames = new HashMap();

    /**
     * Constructor for adding MAPINodes directly to a BackupFileBdb.
     */
    public MAPINodes(BackupFileBdb sink, MAPIExMessageBackupManager$BackupSetting backupSetting)
    {
        // Vector's no-argument constructor runs here, and the add methods never append in this
        // mode.
        this.sink = sink;
        this.backupSetting = backupSetting;
    }

    public MAPINodes()
    {
        // Starts with room for 64 nodes and grows by 64 at a time instead of doubling.
        super(64, 64);
    }

    public MAPINodes(int iInitialCapacity)
    {
        super(iInitialCapacity, iInitialCapacity);
    }

    /**
     * The path is used as passed, and the upper-cased server name doubles as the display name, so
     * "ex01" gives display name "EX01".
     */
    public void addMAPINode(String sServerName, String sPath, String sType, boolean dir)
    {
        // Upper-casing first keeps the server name and display name in one case; a null server
        // name throws NullPointerException here.
        sServerName = sServerName.toUpperCase();
        MAPINode mapiNode = new MAPINode(sServerName, sPath, sType, dir, sServerName);
        if (this.sink != null)
        {
            // Nodes outside the backup selection are dropped without any trace in sink mode.
            if (backupSetting.isRelated(mapiNode.getPath()))
            {
                FileEntry fe = toFileSystemObject(mapiNode);
                // Every entry goes in under the literal "Current" plus the entry itself.
                sink.put(new BackupFileKey("Current", fe), fe);
            }
        }
        else
        {
            this.add(mapiNode);
        }
    }

    /**
     * For "ex01" this yields directory nodes "EX01\Mailbox Store" (PRIVATE_STORE_TYPE) and
     * "EX01\Public Folder Store" (PUBLIC_STORE_TYPE); each is filtered separately, so either may
     * be written alone.
     */
    public void addMAPITypeNode(String sServerName)
    {
        sServerName = sServerName.toUpperCase();
        MAPINode mapiNodePrivate = new MAPINode(sServerName, (sServerName + "\\" + "Mailbox Store"), "PRIVATE_STORE_TYPE", true, "Mailbox Store");
        MAPINode mapiNodePublic = new MAPINode(sServerName, (sServerName + "\\" + "Public Folder Store"), "PUBLIC_STORE_TYPE", true, "Public Folder Store");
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

    /**
     * The mailbox lands under SERVER\Mailbox Store\<Base64 of user DN>; sPath does not shape the
     * path but becomes the display name, and the five-argument MAPIUserNode constructor marks the
     * node as a directory.
     */
    public void addMAPIUserNode(String sServerName, String sPath, String sType, String sUserDN)
    {
        sServerName = sServerName.toUpperCase();
        String sNewPath = sServerName + "\\" + "Mailbox Store" + "\\" + Base64Codec.encode(sUserDN);

        MAPINode mapiUserNode = new MAPIUserNode(sServerName, sNewPath, sType, sUserDN, sPath);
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

    /**
     * Folder nodes are always directories; the raw path is rewritten by resolveNodePath, the
     * cb/lpb pair is wrapped in a PT_BINARY entry ID, and extendType becomes the message kind that
     * getType maps to a folder class.
     */
    public void addMAPIMessageNode(String sServerName, String sPath, String sType, String sUserDN, int iCB, byte[] lpb, long extendType, String sDisplayName)
    {
        sServerName = sServerName.toUpperCase();
        if (DEBUG) System.out.println("[addMAPIMessageNode] sServerName: " + sServerName + " sPath: " + sPath + " sType: " + sType + " sUserDN " + sUserDN + " DisplayName: " + sDisplayName + " extendType: " + extendType);

        String sNewPath = resolveNodePath(sPath, sServerName, sUserDN);

        MAPINode msgNode = new MAPIMessageNode(sServerName, sNewPath, sType, sUserDN, true, new PT_BINARY(iCB, lpb), extendType, sDisplayName);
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

    /**
     * Only the folder part is rewritten here; MAPIMailNode.getPath appends the encoded entry ID
     * plus ".msg", and that full path is what isRelated checks.
     */
    public void addMAPIMailNode(String sServerName, String sPath, String sType, String sUserDN, int iCB, byte[] abEntryID, String sSubject, String sFrom, String sTo, long recDate, long sendDate, long size, String sDisplayName, long lastModified)
    {
        sServerName = sServerName.toUpperCase();
        String sNewPath = resolveNodePath(sPath, sServerName, sUserDN);

        if(DEBUG) {
            System.out.println("[addMAPIMailNode] prefix path" + sPath);
            System.out.println("[addMAPIMailNode] sNewPath path" + sNewPath);
            System.out.println("[addMAPIMailNode] sSubject := " + sSubject + " Type: " + sType + " Received Date: " + new Date(recDate).toString() + " Sent Date: " + new Date(sendDate).toString() + " From: " + sFrom + " To: " + sTo + " Display name:" + sDisplayName);
        }
        // Mail nodes are never directories and are built with message kind 0.
        MAPINode mapiMailNode = new MAPIMailNode(sServerName, sNewPath, sType, sUserDN, new PT_BINARY(iCB, abEntryID), sSubject, sFrom, sTo, recDate, sendDate, size, sDisplayName, lastModified);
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
        // For "Root\IPM_SUBTREE\Sales" on server "EX01" the result is "EX01\Public Folder
        // Store\Sales"; a path whose second segment is neither marker, or which has one segment,
        // comes back unchanged.
        String[] splitPath = StringUtil.split(sPath, "\\");
        if(splitPath.length > 1) {
            if("IPM_SUBTREE".equals(splitPath[1])) {
                if(splitPath.length == 2) {
                    return serverName + "\\" + "Public Folder Store";
                } else {
                    // Drops everything up to and including the second backslash, leaving the
                    // folder segments below the subtree marker.
                    String pathAfterFirstSlash = sPath.substring(sPath.indexOf("\\")+1,sPath.length());
                    String newPath = pathAfterFirstSlash.substring(pathAfterFirstSlash.indexOf("\\")+1,pathAfterFirstSlash.length());
                    return serverName + "\\" + "Public Folder Store" + "\\" + newPath;
                }
            } else if("@PR_IPM_SUBTREE_ENTRYID".equals(splitPath[1])) {
                // The mailbox form uses the same SERVER\Mailbox Store\<Base64 DN> prefix as
                // addMAPIUserNode, so "Root\@PR_IPM_SUBTREE_ENTRYID\Inbox" becomes that prefix
                // plus "\Inbox".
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

    /**
     * Takes the last "/"-separated segment of the DN and drops its first three characters when it
     * holds "CN=" and is longer than three, e.g. "/O=ORG/CN=USER1" gives "USER1"; otherwise the
     * full DN is returned. The match is case-sensitive.
     */
    public static String getUserDisplayName(String userDN)
    {
        String DisplayName = userDN;
        String prefix = "CN=";
        String[] splitPath = StringUtil.split(userDN, "/");
        int numSplitPath = splitPath.length -1;
        // Guards against a split that yields no segments, in which case the DN is returned as is.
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
    /**
     * Same as the three-argument form with an empty subject and no truncation.
     */
    public static String getDisplayPath(String sFullPath)
    {
        return MAPINodes.getDisplayPath(sFullPath, "");
    }

    public static String getDisplayPath(String sFullPath, String sSubject)
    {
        return getDisplayPath(sFullPath, sSubject, true);
    }

    /**
     * For "EX01\Mailbox Store\<key>\Inbox\<id>.msg" the key becomes its display name, U+001F turns
     * into backslashes and the ".msg" file name is replaced by the subject; paths with two or
     * fewer segments are returned unchanged.
     */
    public static String getDisplayPath(String sFullPath, String sSubject, boolean sVer)
    {
        String[] s = StringUtil.split(sFullPath, "\\");
        if (s.length > 2)
        {
            if ("Mailbox Store".equals(s[1]))
            {
                // show the mailbox by its display name
                String sDisplayFullPath = s[2];
                // s[2] is replaced in place, so the folder path built below already carries the
                // display name.
                s[2] = MAPIExMessageBackupManager.getDisplayName(sDisplayFullPath);
                sFullPath = StringUtil.join(s, "\\");
                // Conversion runs only after the join, so the segments in s still hold the
                // original separator character.
                sFullPath = ConvertSpeicalSepartorCharToNormal(sFullPath);
            }
            // Tests the possibly rewritten path, whose file name is unaffected by the display-name
            // swap.
            if (sFullPath.endsWith(".msg"))
            {
                int iMsgMaxLengthOfSubject = 32;
                // Joins all segments but the last, dropping the encoded entry-ID file name; the
                // separator conversion is applied only to mailbox paths.
                String sFolderPath = "Mailbox Store".equals(s[1]) ? ConvertSpeicalSepartorCharToNormal(StringUtil.joinFirst(s, "\\", s.length - 1)) : StringUtil.joinFirst(s, "\\", s.length - 1);
                // With sVer false a subject longer than 32 characters keeps its first 31 plus
                // "...", so a 40-character subject becomes 34 characters; exactly 32 is kept
                // whole.
                if (!sVer)
                {
                    if (sSubject.length() > iMsgMaxLengthOfSubject)
                    {
                        sSubject = sSubject.substring(0, iMsgMaxLengthOfSubject - 1);
                        sSubject += "...";
                    }
                }
                // Trimming follows truncation, and a blank or whitespace-only subject is shown as
                // "No Subject".
                sSubject = sSubject.trim();
                if ("".equals(sSubject))
                {
                    sSubject = "No Subject";
                }
                sFullPath = sFolderPath + "\\" + sSubject;
            }
        }
        return sFullPath;
    }

    /**
     * Reverses the display-name swap on paths whose separators are the Base64 form of a backslash:
     * when segment 1 is the encoded "Mailbox Store", segment 2 is looked up among storeNames
     * values and replaced by the matching key; with no match the path is returned unchanged.
     */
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
                // HashMap iteration order is unspecified, so when two keys share one display name,
                // which key is used is not fixed.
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

    /**
     * Replaces every U+001F unit separator with a backslash.
     */
    public static String ConvertSpeicalSepartorCharToNormal(String sOriginStr)
    {
        Character separatorCharacter = new Character('\u001f');
        sOriginStr = StringUtil.replace(sOriginStr, separatorCharacter.toString(), "\\");
        return sOriginStr;
    }

    /**
     * Converts a node into the file entry written to the backup sink.
     */
    private FileEntry toFileSystemObject(MAPINode e)
    {
        // The node path becomes the entry key, and the entry-ID string (empty for MAPINode and
        // MAPIUserNode) becomes fileSystemObjectKey.
        String sKey = e.getPath();

        String sFileSystemObjectKey, sMailSubject, sMailFrom, sMailContentType;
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
        // Only mail nodes fill sender, recipients, subject, dates, size and last-modified; other
        // nodes keep the empty and zero defaults, so a folder is recorded with size "0" and times
        // "0".
        if (e instanceof MAPIMailNode)
        {
            sMailFrom = ((MAPIMailNode) e).getFrom();
            sTo = ((MAPIMailNode) e).getTo();
            sMailSubject = ((MAPIMailNode) e).getSubject();
            recDate = ((MAPIMailNode) e).getRecDate();
            sendDate = ((MAPIMailNode) e).getSendDate();
            lastModified = ((MAPIMailNode)e).getLastModified();
            fileSize = ((MAPIMailNode) e).getSize();
        }
        else if (e instanceof MAPIMessageNode)
        {
            sMailContentType = ((MAPIMessageNode)e).getType();
        }

        // The directory flag is stored as the string "T" or "F".
        String sIsDir = e.isDir() ? "T" : "F";
        String sDigest = "";
        String sEncryptionHistGuid = "";
        String sLastModified = Long.toString(lastModified);
        long dataSize = -1;
        String sLinkPathName = "";
        boolean bIsLink = false;

        // The current wall-clock time in milliseconds serves as backupHistGuid, so two entries
        // converted in the same millisecond get equal values.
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
        // Nodes are built with isLink false, so the target paths are empty and the target type
        // mirrors the object type.
        fe.setFileSystemObjectTargetPath("");
        fe.setFileSystemObjectTargetCanonicalPath("");
        fe.setFileSystemObjectTargetType(e.isDir() ? (byte) 0 : (byte) 2);

        return fe;
    }

    /**
     * The path field holds the containing folder; only getPath adds the per-message file name.
     */
    public static class MAPIMailNode
            extends MAPIMessageNode
    {
        private String subject = "";

        private String from = "";

        private String to = "";

        private long recDate;

        private long sendDate;

        private long size;

        private long lastModified;

        public MAPIMailNode(String sServerName, String sPath, String type, String sUserDN, PT_BINARY ptEntryID, String subject, String from, String to, long recDate, long sendDate, long size, String sDisplayName, long lastModified)
        {
            // Passes dir false and message kind 0, so the inherited getType maps an empty or
            // "IPF.Note" type to "IPF.Note".
            super(sServerName, sPath, type, sUserDN, false, ptEntryID, 0L, sDisplayName);
            this.subject = subject;
            this.type = type;
            this.from = from;
            this.to = to;
            this.recDate = recDate;
            this.sendDate = sendDate;
            this.size =size;

            this.lastModified = lastModified;
        }

        @Override
        public String getPath()
        {
            // Any '/' in the encoded entry ID becomes '_', and the ".msg" suffix is what
            // getDisplayPath looks for when swapping in the subject.
            return path + "\\" + ByteEncoder.encode(getPtEntryID().getLPB()).replace('/', '_') + ".msg";
        }

        /**
         * Returns the folder path without the generated file name.
         */
        public String getFolderPath()
        {
            return path;
        }

        public String getSubject()
        {
            return subject;
        }

        public void setSubject(String subject)
        {
            this.subject = subject;
        }

        public long getSize()
        {
            return size;
        }

        public void setSize(long size)
        {
            this.size = size;
        }

        public String getTo()
        {
            return to;
        }

        public void setTo(String to)
        {
            this.to = to;
        }

        public long getSendDate()
        {
            return sendDate;
        }

        /**
         * Date.toString formats in the JVM's default time zone.
         */
        public String getStringSendDate()
        {
            return new Date(sendDate).toString();
        }

        public void setSendDate(long sendDate)
        {
            this.sendDate = sendDate;
        }

        public String getFrom()
        {
            return from;
        }

        public void setFrom(String from)
        {
            this.from = from;
        }

        public long getRecDate()
        {
            return recDate;
        }

        public String getStringRecDate()
        {
            return new Date(recDate).toString();
        }

        public void setRecDate(long recDate)
        {
            this.recDate = recDate;
        }

        /**
         * The start, end, posted and due accessors alias the two stored dates: start is the
         * received date, the other three the sent date, and getEmail returns the sender.
         */
        public long getStartDate()
        {
            return this.recDate;
        }

        public String getStringStartDate()
        {
            return new Date(recDate).toString();
        }

        public long getEndDate()
        {
            return this.sendDate;
        }

        public String getStringEndDate()
        {
            return new Date(sendDate).toString();
        }

        public String getEmail()
        {
            return this.from;
        }

        public long getPostedDate()
        {
            return this.sendDate;
        }

        public String getStringPostedDate()
        {
            return new Date(sendDate).toString();
        }

        public long getDueDate()
        {
            return this.sendDate;
        }

        public String getStringDueDate()
        {
            return new Date(sendDate).toString();
        }

        @Override
        public String getDisplayName()
        {
            return displayName;
        }

        public long getLastModified()
        {
            return lastModified;
        }

    }

    /**
     * Carries the entry ID as a PT_BINARY plus a numeric message kind that getType uses to choose
     * a folder class.
     */
    public static class MAPIMessageNode extends MAPIUserNode
    {
        private PT_BINARY ptEntryID;
        /**
         * These prefixes fix the text layout of getEntryID, which setEntryID also expects.
         */
        final String cbPrefix = "cb: ";
        final String lpbPrefix = " lpb: ";
        private long messageKind;

        public MAPIMessageNode(String sServerName, String sPath, String type, String sUserName, boolean dir, PT_BINARY ptEntryID, long messageKind, String sDisplayName)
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

        @Override
        public String getEntryID()
        {
            // For cb 3 the result reads "cb: 3 lpb: " followed by the Base64 form of the bytes.
            return cbPrefix + ptEntryID.getCB() + lpbPrefix + ptEntryID.getBase64LPB();
        }

        public void setEntryID(String sEntryID)
        {
            // The cb digits sit between "cb: " and " lpb: "; if " lpb: " is absent, indexOf gives
            // -1 and substring throws, and non-numeric digits throw NumberFormatException.
            int iCBEndIndex = sEntryID.indexOf(lpbPrefix);
            int cb = Integer.parseInt(sEntryID.substring(cbPrefix.length(), iCBEndIndex));
            byte[] lpb = ByteEncoder.decode(sEntryID.substring(iCBEndIndex + lpbPrefix.length(), sEntryID.length()));
            ptEntryID = new PT_BINARY(cb, lpb);
        }

        @Override
        public String getType()
        {
            // Only empty types or ones starting with "IPF.Note" are remapped; kinds 0 to 6 pick a
            // standard folder class, so kind 3 gives "IPF.SentItems", while any other kind keeps
            // the stored type.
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

    /**
     * The concrete base node: every field comes from the constructor, and its entry ID is always
     * empty.
     */
    public static class MAPINode extends Node
    {
        private String serverName;

        public MAPINode(String sServerName, String path, String type, boolean dir, String sDisplayName)
        {
            this.serverName = sServerName; 
            this.path = path; 
            this.type = type; 
            this.dir = dir; 
            this.displayName = sDisplayName;
        }

        public String getServerName()
        {
            return this.serverName;
        }

        public void setServerName(String serverName)
        {
            this.serverName = serverName;
        }

        @Override
        public String getType()
        {
            return this.type;
        }

        @Override
        public boolean isDir()
        {
            return this.dir;
        }

        @Override
        public String getPath()
        {
            return this.path;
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

    /**
     * Adds the user DN to a MAPINode; its entry ID is also empty.
     */
    public static class MAPIUserNode extends MAPINode
    {
        private String userDN = "";

        public MAPIUserNode(String sServerName, String path, String type, boolean dir, String sUserDN, String sDisplayName)
        {
            super(sServerName, path, type, dir, sDisplayName);
            this.userDN = sUserDN;
        }

        /**
         * Defaults the node to a directory.
         */
        public MAPIUserNode(String sServerName, String path, String type, String sUserDN, String sDisplayName)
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

    /**
     * Subclasses assign these protected fields directly rather than through setters.
     */
    public static abstract class Node
    {
        protected String type;
        protected boolean dir;
        protected String path;
        protected String displayName;

        public abstract String getType();
        public abstract boolean isDir();
        public abstract String getPath();
        public abstract String getEntryID();
        public abstract String getDisplayName();
    }

    /**
     * MAPINode that contains public folder properties
     * used for Active DB check for DAG
     *
     */
    public static class PublicFolderNode extends MAPIMessageNode
    {
    	String ownerDatabase = "";
    	private String replicaDatabasesString = "";
    	private ArrayList replicaDatabases = new ArrayList();

    	public PublicFolderNode(String sServerName, String sPath, final String sType, PT_BINARY ptEntryID, long lMessageSize, String sDisplayName)
    	{
    		// The user DN is empty, the node is always a directory, and lMessageSize fills the
    		// message-kind slot, so it also feeds getType.
    		super(sServerName, sPath, sType, "", true, ptEntryID, lMessageSize, sDisplayName);		
    	}

    	public String getOwnerDatabase()
    	{
    		return ownerDatabase;
    	}

    	public String getReplicaDatabasesString()
    	{
    		return replicaDatabasesString;
    	}

    	/**
    	 * Sorts the stored list in place on every call, so later reads and write see the sorted
    	 * order; the elements must be mutually comparable strings.
    	 */
    	public ArrayList getReplicaDatabase()
    	{
    		// orderby replica databases
    		Collections.sort(replicaDatabases);
    		return replicaDatabases;
    	}

    	/**
    	 * The first argument goes to replicaDatabasesString and the second to ownerDatabase.
    	 */
    	public void setNodeProperties(String sOwnerCurrentEntryId, String sOwnerServerLegacyDN)
    	{
    		this.replicaDatabasesString = sOwnerCurrentEntryId;
    		this.ownerDatabase = sOwnerServerLegacyDN;
    	}

    	public void addReplicaDatabase(String replicaDatabase)
    	{
    		replicaDatabases.add(replicaDatabase);
    	}

    	/**
    	 * Sizes the data with a dry run of write, fills a buffer of that length and encodes it
    	 * with ByteArrayUtil; an IOException yields "".
    	 */
    	public String getNodeProperties()
    	{		
    		try
    		{
    			int iBytesLen = getBytesSize();
    			byte[] aTempBytes = new byte[iBytesLen];
    			write(aTempBytes, 0, iBytesLen);

    			return ByteArrayUtil.encode(aTempBytes);
    		}
    		catch (IOException e)
    		{
    			return "";
    		}
    	}

    	/**
    	 * An empty string changes nothing, and a decode or parse failure is ignored, so fields
    	 * parseBytes has already set stay changed.
    	 */
    	public void parsePropertiesString(String sProperties)
    	{
    		try
    		{
    			if (!"".equals(sProperties))
    			{
    				byte[] aFileHashBytes = ByteArrayUtil.decode(sProperties);
    				parseBytes(aFileHashBytes, 0, aFileHashBytes.length);
    			}	
    		}
    		catch (IOException e)
    		{
    		}
    	}	

    	/**
    	 * Runs write with no buffer from offset 0, so the returned end offset is the byte length.
    	 */
    	public int getBytesSize() throws InvalidDataException
    	{
    		return write(null, 0, Integer.MAX_VALUE);
    	}

    	/**
    	 * Layout: server name, replica count as an int, each replica name, then owner database,
    	 * with strings in UTF-8; replicaDatabasesString is not written, and the return value is
    	 * the end offset, not a length, when the start offset is not 0.
    	 */
    	public int write(byte[] dest, int iBytesOffset, int iMaxLen) throws InvalidDataException
    	{
    		int iBytesLen = 0;

    		int iIdx = iBytesOffset;
    		iIdx = StringSplitter.writeString(getServerName(), "UTF8", dest, iIdx, true);

    		iIdx = ByteUtil.writeInt(replicaDatabases.size(), dest, iIdx, true);

    		for(Iterator iter = replicaDatabases.iterator(); iter.hasNext();)
    		{
    			String replicaDatabase = (String)iter.next();
    			iIdx = StringSplitter.writeString(replicaDatabase, "UTF8", dest, iIdx, true);
    		}

    		iIdx = StringSplitter.writeString(ownerDatabase, "UTF8", dest, iIdx, true);
    		iBytesLen = iIdx;

    		return iBytesLen;
    	}


    	// ----------------------------
    	// public method(s)
    	// ----------------------------
    	public int parseBytes(byte[] dest, int iBytesOffset, int iMaxLen) throws InvalidDataException
    	{
    		int iIdx = iBytesOffset;
    		StringBuffer sb = new StringBuffer(1024);

    		try
    		{
    			iIdx = StringSplitter.readString(dest, iIdx, true, "UTF8", sb);
    			setServerName(sb.toString());	

    			int iReplicaDatabasesSize = ByteUtil.readInt(dest, iIdx, true);
    			// readInt does not return a new index, so the offset is advanced past the
    			// four-byte count here.
    			iIdx += 4;
    			// Replaces the existing list, so replicas added before parsing are discarded.
    			replicaDatabases = new ArrayList(iReplicaDatabasesSize);

    			// replicaDatabases
    			for(int i = 0; i < iReplicaDatabasesSize; i++)
    			{
    				iIdx = StringSplitter.readString(dest, iIdx, true, "UTF8", sb);
    				String replicaDatabaseName = sb.toString();
    				replicaDatabases.add(replicaDatabaseName);
    			}

    			// owner database
    			iIdx = StringSplitter.readString(dest, iIdx, true, "UTF8", sb);
    			ownerDatabase = sb.toString();

    			// The length limit is checked only after everything is read, so an overrun shows
    			// up here rather than mid-read.
    			if (iIdx > iMaxLen + iBytesOffset)
    			{
    				throw new InvalidDataException("[RestoreFile.parse] iIdx=" + iIdx + " > iLength+iOffset=" + (iMaxLen + iBytesOffset));
    			}
    		}
    		catch (Exception e)
    		{
    			// Every failure, including the overrun check above, is rethrown as
    			// InvalidDataException carrying the original message.
    			throw new InvalidDataException("[RestoreFile.parse] Error='" + e.getMessage() + "'");
    		}

    		return iIdx;
    	}


    }
}
