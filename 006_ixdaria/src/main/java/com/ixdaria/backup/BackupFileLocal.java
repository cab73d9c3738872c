/*
 * Extends BackupFile with local-side state: a local path, a temp directory, a skip-check flag, a
 * root key name and value, a marked flag, an operation type and a compressed flag. It also turns
 * the whole record into a flat byte array and back. write() emits the base fields and then the
 * local ones in a fixed order, and parse() reads them back in exactly that order, so any field
 * added or moved must change in both. getByteLength() passes a null buffer to write() and takes
 * the returned end index as the record size. The copy constructor, clone() and copyFromLocal()
 * each copy all eight local fields after the base copy.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.ByteUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import com.ixdaria.encryptedio.BytesException;

/**
* Subclass of BackupFile. Extra local path info to it.
*/
public class BackupFileLocal extends BackupFile {
    /**
     * The absolute path of the file on local filesytem
     */
    private String localPath = "";

    /**
     * The temp local directory
     */
    private String tempDirectory = "";

    /**
     * Indicate whether to skip checks on this BackupFileLocal
     */
    private boolean bSkipCheck = false;

    /**
     * Name and value start with the same default text; write() stores them as a name followed by
     * its value, and parse() restores them in that order.
     */
    private String rootKeyName = "ROOT_KEY";

    private String rootKeyValue = "ROOT_KEY";

    /**
     * Marked flag
     */
    private boolean bMarked = false;

    /**
     * The operation type
     */
    private FileOperationType operationType = FileOperationType.UNKNOWN;

    /**
     * Whether the file is compressed
     */
    private boolean bCompressed = false;

    /**
     * Construct an object of {@code BackupFileLocal}
     */
    public BackupFileLocal() {
        super();
    }

    /**
     * Convert {@code BackupFile} object to {@code BackupFileLocal} object
     *
     * @param bf    {@code BackupFile} object
     */
    public BackupFileLocal(BackupFile bf){
        // Only the base fields come from bf, so the local fields keep their defaults: empty paths,
        // all flags false and operation type UNKNOWN.
        super(bf);
    }

    /**
     * Construct an object of {@code BackupFileLocal}
     */
    public BackupFileLocal(String bRelativePath, String iSectionIndex, String iIndex, String sFileName, long lFileSize, String sCreatedDate,
                           boolean bDirectory, String sTargetPath, long dModifyDateMmddyyyy, long dModifyDateHhmm, String sLinkPath, int iLinkType,
                           int iDriveType, String sFsEnc, String sFsAlias, String sFromDomain, String sToDomain, String sConvert, String sVersionId,
                           String sVersionNo, String sVersionHash, String sVersionOperation, String sArchiveVersionNo, String sArchiveFileSize,
                           String localPath) {
        // The leading null and every later argument go to the superclass in order. Only localPath
        // is set here, so the other local fields keep their defaults.
        super(null, bRelativePath, iSectionIndex, iIndex, sFileName, lFileSize, sCreatedDate, bDirectory, sTargetPath, dModifyDateMmddyyyy, dModifyDateHhmm, sLinkPath,
              iLinkType, iDriveType, sFsEnc, sFsAlias, sFromDomain, sToDomain, sConvert, sVersionId, sVersionNo, sVersionHash, sVersionOperation, sArchiveVersionNo, sArchiveFileSize);

        this.localPath = localPath;
    }

    /**
     * clone() turns the IOException declared here into a RuntimeException.
     */
    public BackupFileLocal(BackupFileLocal bl) throws IOException {
        super(bl);

        // Copy member variables of BackupFileLocal
        this.localPath = bl.localPath;
        // Keep this list in step with copyFromLocal(), write() and parse(); a local field missing
        // from any of them is silently lost on copy or round trip.
        this.tempDirectory = bl.tempDirectory;
        this.bSkipCheck = bl.bSkipCheck;
        this.rootKeyName = bl.rootKeyName;
        this.rootKeyValue = bl.rootKeyValue;
        this.bMarked = bl.bMarked;
        this.operationType = bl.operationType;
        this.bCompressed = bl.bCompressed;
    }

    public void setTempDirectory(String sTempDirectory) {
        tempDirectory = sTempDirectory;
    }

    /**
     * A null or empty temp directory yields null rather than a File built from an empty path, so
     * callers must check for null.
     */
    public File getTempDirectoryFile() {
        if (tempDirectory == null || "".equals(tempDirectory)) {
            return null;
        }

        return new File(tempDirectory);
    }

    public int getByteLength() {
        // Offset 0 makes the returned end index equal to the number of bytes the record takes;
        // write() does not consult the length argument.
        return write(null, 0, Integer.MAX_VALUE);
    }

    /**
     * Returns the index just past the last byte written; the bytes used are the return value minus
     * iOffset. iLength is never checked here, so the caller must size b, for example from
     * getByteLength().
     */
    public int write(byte[] b, int iOffset, int iLength) {
        try {
            int iIdx = iOffset;

            // Base BackupFile fields come first, in the exact order parse() reads them back.
            iIdx = com.ixdaria.afc.util.StringUtil.writeString(getType(), "UTF8", b, iIdx, true);
            // parse() advances past each long by 8 bytes, each int by 4 and each short by 2, so
            // these widths are part of the format.
            iIdx = ByteUtil.writeLong(getFileSize(), b, iIdx, true);
            iIdx = com.ixdaria.afc.util.StringUtil.writeString(getFullPath(), "UTF8", b, iIdx, true);
            iIdx = com.ixdaria.afc.util.StringUtil.writeString(getCreatedDate(), "UTF8", b, iIdx, true);
            iIdx = ByteUtil.writeLong(getModifyDate(), b, iIdx, true);
            iIdx = ByteUtil.writeLong(getModifyTime(), b, iIdx, true);
            iIdx = ByteUtil.writeInt(getLinkType(), b, iIdx, true);
            iIdx = ByteUtil.writeInt(getDriveType(), b, iIdx, true);
            iIdx = com.ixdaria.afc.util.StringUtil.writeString(getLinkPath(), "UTF8", b, iIdx, true);
            iIdx = com.ixdaria.afc.util.StringUtil.writeString(getFsEncoding(), "UTF8", b, iIdx, true);
            iIdx = com.ixdaria.afc.util.StringUtil.writeString(getFsAlias(), "UTF8", b, iIdx, true);
            iIdx = com.ixdaria.afc.util.StringUtil.writeString(getFromDomain(), "UTF8", b, iIdx, true);
            iIdx = com.ixdaria.afc.util.StringUtil.writeString(getToDomain(), "UTF8", b, iIdx, true);
            iIdx = com.ixdaria.afc.util.StringUtil.writeString(getConvert(), "UTF8", b, iIdx, true);
            iIdx = com.ixdaria.afc.util.StringUtil.writeString(getVersionId(), "UTF8", b, iIdx, true);
            iIdx = com.ixdaria.afc.util.StringUtil.writeString(getVersionNo(), "UTF8", b, iIdx, true);
            iIdx = com.ixdaria.afc.util.StringUtil.writeString(getVersionHash(), "UTF8", b, iIdx, true);
            iIdx = com.ixdaria.afc.util.StringUtil.writeString(getVersionOperation(), "UTF8", b, iIdx, true);
            iIdx = com.ixdaria.afc.util.StringUtil.writeString(getArchiveVersionNo(), "UTF8", b, iIdx, true);
            iIdx = com.ixdaria.afc.util.StringUtil.writeString(getArchiveFileSize(), "UTF8", b, iIdx, true);
            // Object type and access type go out as shorts, but parse() narrows them back to byte,
            // so only values from -128 to 127 survive a round trip unchanged.
            iIdx = ByteUtil.writeShort((short)getFileSystemObjectType(), b, iIdx, true);
            iIdx = com.ixdaria.afc.util.StringUtil.writeString(getOwner(), "UTF8", b, iIdx, true);
            iIdx = ByteUtil.writeShort((short)getAccessType(), b, iIdx, true);
            iIdx = com.ixdaria.afc.util.StringUtil.writeString(getExtendedAttributes(), "UTF8", b, iIdx, true);

            // Local fields follow the extended attributes string, which parse() treats as
            // optional.
            iIdx = com.ixdaria.afc.util.StringUtil.writeString(localPath, "UTF8", b, iIdx, true);
            iIdx = com.ixdaria.afc.util.StringUtil.writeString(tempDirectory, "UTF8", b, iIdx, true);
            
            // Each boolean takes one byte, matching the single-byte iIdx++ reads in parse().
            iIdx = ByteUtil.writeBoolean(bSkipCheck, b, iIdx);

            iIdx = com.ixdaria.afc.util.StringUtil.writeString(rootKeyName, "UTF8", b, iIdx, true);
            iIdx = com.ixdaria.afc.util.StringUtil.writeString(rootKeyValue, "UTF8", b, iIdx, true);

            iIdx = ByteUtil.writeBoolean(bMarked, b, iIdx);

            // The operation type is stored as its ordinal in one byte, and parse() maps it back
            // through FileOperationType.VALUES. Reordering the enum constants would change the
            // meaning of stored records; UNKNOWN, for example, is ordinal 13.
            iIdx = ByteUtil.writeByte((byte)operationType.ordinal(), b, iIdx);

            iIdx = ByteUtil.writeBoolean(bCompressed, b, iIdx);

            return iIdx;
        } catch (UnsupportedEncodingException e) {
            // write() declares no checked exception, so BytesException is unchecked; the cause is
            // kept for diagnosis.
            BytesException bfe = new BytesException("[BackupFile.write] Unexpected UnsupportedEncodingException");
            bfe.initCause(e);
            throw bfe;
        }
    }

    /**
     * Mirrors write() field for field: base fields go through their setters and local fields are
     * assigned directly. It returns the index just past the record.
     */
    public int parse(byte[] b, int iOffset, int iLength) {
        StringBuffer sbTemp = new StringBuffer(1024);
        int iIdx = iOffset;
        try {
            iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
            setType(sbTemp.toString());
            // readLong does not return a new index, so iIdx is advanced by 8 by hand; the int and
            // short reads below do the same with 4 and 2.
            long lSize = ByteUtil.readLong(b, iIdx, true);
            setFileSize(lSize);
            iIdx += 8;
            iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
            setFullPath(sbTemp.toString());
            iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
            setCreatedDate(sbTemp.toString());
            lSize = ByteUtil.readLong(b, iIdx, true);
            setModifyDate(lSize);
            iIdx += 8;

            long lModifiedDate = ByteUtil.readLong(b, iIdx, true);
            setModifyTime(lModifiedDate);
            iIdx += 8;
            int iLinkType = ByteUtil.readInt(b, iIdx, true);
            setLinkType(iLinkType);
            iIdx += 4;
            int iDriveType = ByteUtil.readInt(b, iIdx, true);
            setDriveType(iDriveType);
            iIdx += 4;
            iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
            setLinkPath(sbTemp.toString());
            iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
            setFsEncoding(sbTemp.toString());
            iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
            setFsAlias(sbTemp.toString());
            iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
            setFromDomain(sbTemp.toString());
            iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
            setToDomain(sbTemp.toString());
            iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
            setConvert(sbTemp.toString());
            iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
            setVersionId(sbTemp.toString());
            iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
            setVersionNo(sbTemp.toString());
            iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
            setVersionHash(sbTemp.toString());
            iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
            setVersionOperation(sbTemp.toString());
            iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
            setArchiveVersionNo(sbTemp.toString());
            iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
            setArchiveFileSize(sbTemp.toString());
            // The short is narrowed to byte, the counterpart of the short cast in write().
            setFileSystemObjectType((byte) ByteUtil.readShort(b, iIdx, true));
            iIdx += 2;
            iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
            setOwner(sbTemp.toString());

            setAccessType((byte) ByteUtil.readShort(b, iIdx, true));
            iIdx += 2;

			// optional field, defaults to empty when it cannot be read
			try {
				// If this read throws, iIdx is not reassigned, so extended attributes become empty
				// and the following fields are read from the same position.
				iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
				setExtendedAttributes(sbTemp.toString());
			} catch (Exception fsence) {
				setExtendedAttributes("");

			}


            iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
            localPath = sbTemp.toString();

            iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
            tempDirectory = sbTemp.toString();
            
            // The boolean is read at iIdx, and the post-increment moves past its single byte.
            bSkipCheck = ByteUtil.readBoolean(b, iIdx++);

            iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
            rootKeyName = sbTemp.toString();
            iIdx = com.ixdaria.afc.util.StringUtil.readString(b, iIdx, true, "UTF8", sbTemp);
            rootKeyValue = sbTemp.toString();

            bMarked = ByteUtil.readBoolean(b, iIdx++);

            // The stored byte indexes VALUES, which has 14 entries (0 to 13). A value outside that
            // range, including a negative byte, throws an index exception that the outer catch
            // wraps.
            operationType = FileOperationType.VALUES[b[iIdx++]];
            bCompressed = ByteUtil.readBoolean(b, iIdx++);

            // The bound is checked only after every read. With iOffset 10 and iLength 100, a
            // record ending at index 115 is rejected, while one ending at 110 passes.
            if (iIdx > iLength + iOffset) {
                throw new BytesException("[BackupFile.parse] iIdx=" + iIdx + " > iLength+iOffset=" + (iLength + iOffset));
            }

            return iIdx;
        } catch (Exception e) {
            // Every failure, including the bounds BytesException above and any bad index, is
            // rewrapped, so callers see a single BytesException type carrying the original as its
            // cause.
            BytesException bfe = new BytesException("[BackupFile.parse] Error='" + e.getMessage() + "'");
            bfe.initCause(e);
            throw bfe;
        }
    }

    public Object clone() {
        try {
            // The copy is made by the copy constructor rather than Object.clone, so it carries all
            // local fields.
            return new BackupFileLocal(this);
        } catch (IOException e) {
            RuntimeException re = new RuntimeException("[BackupFile.clone][IOException] Error='" + e.getMessage() + "'");
            re.initCause(e);
            throw re;
        }
    }

    public File getLocalFile() {
        return new File(localPath);
    }
    
    public String getLocalPath() {
        return localPath;
    }

    /**
     * Stores the absolute form of the path, so a relative File is resolved against the current
     * working directory at the time of the call.
     */
    public void setLocalFile(File fSrc) {
        setLocalPath(fSrc.getAbsolutePath());
    }

    public void setLocalPath(String sLocalPath) {
        this.localPath = sLocalPath;
    }

    public void mark() {
        // Only this class's copy and parse paths can reset the flag; no method here sets it back
        // to false.
        this.bMarked = true;
    }

    public boolean isMarked() {
        return bMarked;
    }

    public String toString() {
        // Only base fields appear, so two objects that differ only in their local fields print the
        // same.
        return "[BackupFileLocal] " + getFullPath() + " Type=" + getType() + " FileSystemObjectType=" + getFileSystemObjectType();
    }

    public void setSkipCheck(boolean bSkipCheck) {
        this.bSkipCheck = bSkipCheck;
    }

    public String getRootKeyName() {
        return rootKeyName;
    }

    public String getRootKeyValue() {
        return rootKeyValue;
    }

    public void setRootKeyName(String rootKeyName) {
        this.rootKeyName = rootKeyName;
    }

    public void setRootKeyValue(String rootKeyValue) {
        this.rootKeyValue = rootKeyValue;
    }

    /**
     * Get the operation type
     *
     * @return Return the operation type
     */
    public FileOperationType getOperationType() {
        return operationType;
    }

    /**
     * Set the operation type of a backup file
     *
     * @param opType     The operation type
     */
    public void setOperationType(FileOperationType opType) {
        operationType = opType;
    }

    /**
     * Clone the content of this {@code BackupFilelocal} from another {@code BackupFileLocal} object.
     * The cloned content will become as same as them in this {@code BackupFileLocal} object
     *
     * @param bl  An {@code BackupFileLocal} object
     */
     public void copyFromLocal(BackupFileLocal bl) {
         // Same eight fields as the copy constructor, applied to an existing object after the base
         // copy.
         super.copyFrom(bl);

         // Clone member variables of BackupFileLocal
         this.localPath = bl.localPath;
         this.tempDirectory = bl.tempDirectory;
         this.bSkipCheck = bl.bSkipCheck;
         this.rootKeyName = bl.rootKeyName;
         this.rootKeyValue = bl.rootKeyValue;
         this.bMarked = bl.bMarked;
         this.operationType = bl.operationType;
         this.bCompressed = bl.bCompressed;
     }

    /**
     * Return if this {@code BackupFileLocal} object indicates a compressed file?
     *
     * @return Return true if this {@code BackupFileLocal} object indicates a compressed file, else return false
     */
    public boolean isCompressed() {
        return bCompressed;
    }

    /**
     * Set the compressed type of this {@code BackupFileLocal} object
     *
     * @param bCompressed           The compressed type of this {@code BackupFileLocal} object
     */
     public void setCompressed(boolean bCompressed) {
         this.bCompressed = bCompressed;
     }

}
