/*
 * Holds the metadata of one stored backup file: its type index, job stamp, client path, checksum
 * and crypto values, sizes, optional email details and several flags. A record is persisted in two
 * ways. encode and decode write and read a compact binary record whose field order must match
 * exactly. loadAttributes and saveAttributes read and write a key/value header through FileHeader2
 * in a sibling .att file. getFile rebuilds the server file from basePath, relativeDir and
 * fileName, which setFile produces by splitting a path, and openInputStream reads that file past
 * its 1536-byte header.
 */
package com.ixdaria.obc;

import java.io.BufferedInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.Stack;

public class BackupFile extends SimpleValue implements DeltaConfig, BackupSetConstants
{
    /**
     * Shared comparator behind hashCode and equals, so two records are equal exactly when its
     * compare returns 0.
     */
    public static final BackupFileComparator helper = new BackupFileComparator();
    private static final SecureRandom random = new SecureRandom();
    
    /**
     * Assigned once, to a JobOrderComparator, in the static block near the end of the class.
     */
    public static final Comparator comparator;
    
    /**
     * Static, so the CLIENT value read by any loadAttributes call replaces it for every instance,
     * and it is the value each later saveAttributes writes.
     */
    private static String defaultVersion = "400";

    private FileStore accessor;
    private File file = null;
    private String clientPath = "";
    private ConnectionInfo emailInfo = null;
    /**
     * Index into BackupSetConstants.types; setType leaves it unchanged for an unknown name, and
     * typeNameOf throws for an index outside that array.
     */
    private byte type = 0;
    /**
     * Job stamps are kept as longs in the form parseJob produces: -1 unset, -2 Dummy, 0 Current,
     * otherwise a 14-digit number with its dashes removed.
     */
    private long job = 0L;
    private long lastTime = 0L;
    /**
     * -1 when the CHKSUM header value is missing, empty or not a number.
     */
    private long checksum = -1L;
    private long originalSize = -1L;
    /**
     * -1 when set from empty or non-numeric text; the text getters show -1 as "0".
     */
    private long crypto = 0L;
    private long lastCrypto = 0L;
    private String note = "";
    private long counter = 0L;
    private boolean complete = false;
    private boolean valid = true;
    /**
     * Starts at the 1536-byte header length, so getDataSize on a fresh record is 0.
     */
    private long size = 1536L;
    /**
     * dno and dbz stay -1 when the header has no DNO or DBZ value.
     */
    private int dno = -1;
    private int dbz = -1;
    /**
     * Stored in the same job encoding as job, so "Current" is 0.
     */
    private long clientId = 0L;
    private long fbJob = -1L;
    private long aoSize = 0L;
    /**
     * Code set by setOrgType: T 0, C 1, F 2, CD 3, D 4, I 5, anything else -1.
     */
    private byte orgType = 0;
    private String etype = "";
    private String encryptKey = "";
    private long previousSize;
    private long auxSize;
    private long count;
    private String fPermit = "";
    private boolean cdp;
    private long lastCrc;
    private boolean compressed = false;
    private long lastRpsCrc;
    private boolean pending = false;
    
    /**
     * Together with relativeDir and fileName this lets getFile rebuild the server path; setFile
     * fills all three by splitting a path.
     */
    private String basePath = "";
    private String relativeDir = "";
    private String fileName = "";
    
    
    /**
     * Leaves every field at its declared default; createOldest and createNewest start from this.
     */
    public BackupFile()
    {
        ;
    }
    
    
    /**
     * Runs the superclass copy first, then copies every field through copyFrom.
     */
    public BackupFile(BackupFile source)
    {
        super(source);
        copyFrom(source);
    }
    
    
    /**
     * Reads the record from the file's .att header through loadAttributes, then takes the client
     * id from the directory layout. For .../X/root/file it parses X. For a parent named 0x plus
     * two characters, it parses the name four levels above that parent. In other layouts clientId
     * stays 0. setClientId throws a RuntimeException when the chosen name is not a job stamp,
     * Dummy, -1 or Current.
     */
    public BackupFile(File p_File, FileStore p_accessor)
        throws IOException
    {
        accessor = p_accessor;
        file = p_File;
        loadAttributes();
        
        File parentFile = p_File.getParentFile();
        String name = "";
        
        if(parentFile.getName().equals("root"))
        {
            name = parentFile.getParentFile().getName();
        }
        else if(parentFile.getName().startsWith("0x") && parentFile.getName().length() == 4)
        {
            name = parentFile.getParentFile().getParentFile().getParentFile().getParentFile().getName();
        }
        
        if(name.length() > 0)
        {
            setClientId(name);
        }
    }
    
    
    /**
     * Delegates to the full constructor with previousSize set to the current time in milliseconds,
     * auxSize 0, count -1, cdp false and lastCrc -1.
     */
    public BackupFile(
        FileStore p_accessor,
        String p_type,
        String p_job,
        String p_clientPath,
        String p_lastTime,
        long p_checksum,
        String p_crypto,
        boolean p_complete,
        String p_version,
        long p_size,
        long p_originalSize,
        String p_clientId,
        int p_dno,
        int p_dbz,
        String p_fbJob,
        String p_protocol,
        String p_domain,
        String p_account,
        String p_name,
        String p_dmd5,
        String p_ip,
        String p_fPermit,
        String p_etype,
        String p_aoSize,
        String p_encryptKey)
    {
        this(p_accessor,
             p_type,
             p_job,
             p_clientPath,
             p_lastTime,
             p_checksum,
             p_crypto,
             p_complete,
             p_version,
             p_size,
             p_originalSize,
             p_clientId,
             p_dno,
             p_dbz,
             p_fbJob,
             p_protocol,
             p_domain,
             p_account,
             p_name,
             p_dmd5,
             p_ip,
             p_fPermit,
             p_etype,
             p_aoSize,
             p_encryptKey,
             System.currentTimeMillis(),
             0L,
             -1L,
             false,
             -1L);
    }
    
    
    /**
     * Fills each field from its text form through the same parsers loadAttributes uses: bad job
     * text throws a RuntimeException, while bad lastTime or crypto text becomes -1. orgType is
     * derived from the type name, so setType has to run before setOrgType. No email details are
     * kept when the protocol is null or empty.
     */
    public BackupFile(
        FileStore p_accessor,
        String p_type,
        String p_job,
        String p_clientPath,
        String p_lastTime,
        long p_checksum,
        String p_crypto,
        boolean p_complete,
        String p_version,
        long p_size,
        long p_originalSize,
        String p_clientId,
        int p_dno,
        int p_dbz,
        String p_fbJob,
        String p_protocol,
        String p_domain,
        String p_account,
        String p_name,
        String p_dmd5,
        String p_ip,
        String p_fPermit,
        String p_etype,
        String p_aoSize,
        String p_encryptKey,
        long p_previousSize,
        long p_auxSize,
        long p_count,
        boolean p_cdp,
        long p_lastCrc)
    {
        accessor = p_accessor;
        
        setType(p_type);
        setBackupJob(p_job);
        
        clientPath = p_clientPath;
        
        setLastTime(p_lastTime);
        checksum = p_checksum;
        setCrypto(p_crypto);
        complete = p_complete;
        
        size = p_size;
        originalSize = p_originalSize;
        setClientId(p_clientId);
        
        dno = p_dno;
        dbz = p_dbz;
        
        setFbJob(p_fbJob);
        setOrgType(getTypeName());
        
        if((p_protocol == null) || "".equals(p_protocol))
        {
            emailInfo = null;
        }
        else
        {
            emailInfo = new ConnectionInfo(p_protocol, p_domain, p_account, p_name, p_dmd5, p_ip);
        }
        
        setEtype(p_etype);
        setAoSize(p_aoSize);
        fPermit = p_fPermit;
        encryptKey = p_encryptKey;
        previousSize = p_previousSize;
        auxSize = p_auxSize;
        count = p_count;
        cdp = p_cdp;
        lastCrc = p_lastCrc;
    }
    
    
    /**
     * lastRpsCrc and compressed are copied along with the other fields. emailInfo gets a new
     * ConnectionInfo so the two objects do not share it; all other
     * references are shared.
     */
    public final void copyFrom(final BackupFile source)
    {
        accessor = source.accessor;
        file = source.file;
        
        // Copying the three path parts keeps getFile on the copy resolving to the same server
        // path.
        basePath = source.basePath;
        fileName = source.fileName;
        relativeDir = source.relativeDir;
        clientPath = source.clientPath;
        
        emailInfo = (source.emailInfo == null) ? null : new ConnectionInfo(source.emailInfo);
        
        fPermit = source.fPermit;
        type = source.type;
        job = source.job;
        lastTime = source.lastTime;
        checksum = source.checksum;
        originalSize = source.originalSize;
        crypto = source.crypto;
        lastCrypto = source.lastCrypto;
        note = source.note;
        counter = source.counter;
        complete = source.complete;
        valid = source.valid;
        size = source.size;
        dno = source.dno;
        dbz = source.dbz;
        clientId = source.clientId;
        fbJob = source.fbJob;
        aoSize = source.aoSize;
        orgType = source.orgType;
        
        etype = source.etype;
        encryptKey = source.encryptKey;
        previousSize = source.previousSize;
        
        auxSize = source.auxSize;
        count = source.count;
        fPermit = source.fPermit;
        cdp = source.cdp;
        lastCrc = source.lastCrc;
        lastRpsCrc = source.lastRpsCrc;
        compressed = source.compressed;
        
        pending = source.pending;
    }
    
    
    /**
     * Builds a minimal record with only clientPath, job and type set. Its job, 19700100999999, is
     * just below 19700101000000, the smallest value parseJob accepts, so no parsed job is lower.
     * getBackupJob on it throws because formatJob rejects that value. Flag "T" gives type 0,
     * anything else type 1.
     */
    public static final BackupFile createOldest(String clientPath, final String flag)
    {
        BackupFile backup = new BackupFile();
        backup.clientPath = clientPath;
        backup.job = 19700100999999L;
        
        if("T".equals(flag))
        {
            backup.type = 0;
        }
        else
        {
            backup.type = 1;
        }
        
        return backup;
    }
    
    
    /**
     * Counterpart of createOldest with job Long.MAX_VALUE, above any parsed stamp; flag "T" gives
     * type 0, anything else type 5. Its getBackupJob text is the first 14 digits grouped:
     * 9223-37-20-36-85-47.
     */
    public static final BackupFile createNewest(String clientPath, final String flag)
    {
        BackupFile backup = new BackupFile();
        backup.clientPath = clientPath;
        backup.job = Long.MAX_VALUE;
        
        if("T".equals(flag))
        {
            backup.type = 0;
        }
        else
        {
            backup.type = 5;
        }
        
        return backup;
    }
    
    
    /**
     * Calls encode from offset 0 with a null buffer and no length bound, and returns the index
     * encode reaches.
     */
    public final int finish() throws CommitException
    {
        return encode(null, 0, Integer.MAX_VALUE);
    }
    
    
    /**
     * Writes the binary record field by field; each helper returns the next write index, and the
     * last one is returned. The order must match decode slot for slot, so a new field has to go in
     * the same place in both. size fills two slots, and the version slot always holds the literal
     * "400", not defaultVersion. lastCrypto, note, counter, valid, pending, basePath, orgType and
     * lastRpsCrc are not written, so decode leaves them as they were, except orgType, which it
     * recomputes.
     */
    public final int encode(
        byte[] p_buffer,
        int p_offset,
        int p_length)
        throws CommitException
    {
        try
        {
            int i = p_offset;
            // Two-byte record marker; decode skips these two bytes without checking them.
            i = SizeFormatter2.writeShort((short) 5530, p_buffer, i, true);
            i = SizeFormatter2.writeByte(type, p_buffer, i);
            i = SizeFormatter2.writeLong(job, p_buffer, i, true);
            i = FileNames.writeString(clientPath, "UTF8", p_buffer, i, true);
            i = SizeFormatter2.writeLong(lastTime, p_buffer, i, true);
            i = SizeFormatter2.writeLong(checksum, p_buffer, i, true);
            i = SizeFormatter2.writeLong(crypto, p_buffer, i, true);
            i = SizeFormatter2.writeBoolean(complete, p_buffer, i);
            i = FileNames.writeString("400", "UTF8", p_buffer, i, true);
            i = FileNames.writeString(fileName, "UTF8", p_buffer, i, true);
            i = SizeFormatter2.writeLong(size, p_buffer, i, true);
            i = SizeFormatter2.writeLong(originalSize, p_buffer, i, true);
            i = SizeFormatter2.writeInt(dno, p_buffer, i, true);
            i = SizeFormatter2.writeInt(dbz, p_buffer, i, true);
            i = SizeFormatter2.writeLong(size, p_buffer, i, true);
            i = SizeFormatter2.writeLong(fbJob, p_buffer, i, true);
            // With no emailInfo, six empty strings are written, which decode turns back into a
            // null emailInfo because the protocol slot is empty.
            i = FileNames.writeString((emailInfo == null) ? "" : emailInfo.protocol, "UTF8", p_buffer, i, true);
            i = FileNames.writeString((emailInfo == null) ? "" : emailInfo.domain, "UTF8", p_buffer, i, true);
            i = FileNames.writeString((emailInfo == null) ? "" : emailInfo.account, "UTF8", p_buffer, i, true);
            i = FileNames.writeString((emailInfo == null) ? "" : emailInfo.name, "UTF8", p_buffer, i, true);
            i = FileNames.writeString((emailInfo == null) ? "" : emailInfo.version, "UTF8", p_buffer, i, true);
            i = FileNames.writeString((emailInfo == null) ? "" : emailInfo.ip, "UTF8", p_buffer, i, true);
            i = FileNames.writeString(fPermit, "UTF8", p_buffer, i, true);
            i = FileNames.writeString(etype, "UTF8", p_buffer, i, true);
            i = SizeFormatter2.writeLong(aoSize, p_buffer, i, true);
            i = FileNames.writeString(encryptKey, "UTF8", p_buffer, i, true);
            i = SizeFormatter2.writeLong(previousSize, p_buffer, i, true);
            i = SizeFormatter2.writeLong(auxSize, p_buffer, i, true);
            i = SizeFormatter2.writeLong(count, p_buffer, i, true);
            i = SizeFormatter2.writeLong(clientId, p_buffer, i, true);
            i = FileNames.writeString(relativeDir, "UTF8", p_buffer, i, true);
            i = SizeFormatter2.writeBoolean(cdp, p_buffer, i);
            i = SizeFormatter2.writeLong(lastCrc, p_buffer, i, true);
            i = SizeFormatter2.writeBoolean(compressed, p_buffer, i);
            
            return i;
        }
        catch(UnsupportedEncodingException ex)
        {
            throw new CommitException("[BackupFile.write] Unexpected UnsupportedEncodingException", ex);
        }
    }
    
    
    /**
     * Reads a record laid out by encode from p_offset and returns the index just past it. Each
     * string is read into the one shared StringBuffer and taken out with toString straight after
     * the call. Any exception, including index overruns on a short buffer and the length check at
     * the end, leaves as a CommitException.
     */
    public final int decode(
        byte[] p_buffer,
        int p_offset,
        int p_length)
        throws CommitException
    {
        StringBuffer buf = new StringBuffer(1024);
        int i = p_offset;
        
        try
        {
            // skip the record marker
            i += 2;
            // Stored without a range check; the setOrgType(getTypeName()) call below throws for a
            // type outside the types array, and that surfaces as a CommitException.
            type = p_buffer[i++];
            job = SizeFormatter2.readLongOrdered(p_buffer, i, true);
            i += 8;
            i = FileNames.readString(p_buffer, i, true, "UTF8", buf);
            clientPath = buf.toString();
            lastTime = SizeFormatter2.readLongOrdered(p_buffer, i, true);
            i += 8;
            checksum = SizeFormatter2.readLongOrdered(p_buffer, i, true);
            i += 8;
            crypto = SizeFormatter2.readLongOrdered(p_buffer, i, true);
            i += 8;
            complete = SizeFormatter2.readBoolean(p_buffer, i++);
            // The version slot is read and dropped; only the next string, the file name, is kept.
            i = FileNames.readString(p_buffer, i, true, "UTF8", buf);
            i = FileNames.readString(p_buffer, i, true, "UTF8", buf);
            fileName = buf.toString();
            size = SizeFormatter2.readLongOrdered(p_buffer, i, true);
            i += 8;
            originalSize = SizeFormatter2.readLongOrdered(p_buffer, i, true);
            i += 8;
            dno = SizeFormatter2.readIntOrdered(p_buffer, i, true);
            i += 4;
            dbz = SizeFormatter2.readIntOrdered(p_buffer, i, true);
            i += 4;
            // Second size slot; encode writes the same value to both, and this read is the one
            // that stays.
            size = SizeFormatter2.readLongOrdered(p_buffer, i, true);
            i += 8;
            fbJob = SizeFormatter2.readLongOrdered(p_buffer, i, true);
            i += 8;
            setOrgType(getTypeName());
            
            String emailProtocol, emailFrom, emailTo, emailSubject, emailMrDate, emailMsDate;
            
            i = FileNames.readString(p_buffer, i, true, "UTF8", buf);
            emailProtocol = buf.toString();
            
            i = FileNames.readString(p_buffer, i, true, "UTF8", buf);
            emailFrom = buf.toString();
            
            i = FileNames.readString(p_buffer, i, true, "UTF8", buf);
            emailTo = buf.toString();
            
            i = FileNames.readString(p_buffer, i, true, "UTF8", buf);
            emailSubject = buf.toString();
            
            i = FileNames.readString(p_buffer, i, true, "UTF8", buf);
            emailMrDate = buf.toString();
            
            i = FileNames.readString(p_buffer, i, true, "UTF8", buf);
            emailMsDate = buf.toString();
            
            // An empty protocol means encode had no emailInfo.
            if((emailProtocol == null) || "".equals(emailProtocol))
            {
                emailInfo = null;
            }
            else
            {
                emailInfo = new ConnectionInfo(emailProtocol, emailFrom, emailTo, emailSubject, emailMrDate, emailMsDate);
            }
            
            i = FileNames.readString(p_buffer, i, true, "UTF8", buf);
            setFPermit(buf.toString());
            i = FileNames.readString(p_buffer, i, true, "UTF8", buf);
            etype = buf.toString();
            aoSize = SizeFormatter2.readLongOrdered(p_buffer, i, true);
            i += 8;
            i = FileNames.readString(p_buffer, i, true, "UTF8", buf);
            encryptKey = buf.toString();
            previousSize = SizeFormatter2.readLongOrdered(p_buffer, i, true);
            i += 8;
            auxSize = SizeFormatter2.readLongOrdered(p_buffer, i, true);
            i += 8;
            count = SizeFormatter2.readLongOrdered(p_buffer, i, true);
            i += 8;
            clientId = SizeFormatter2.readLongOrdered(p_buffer, i, true);
            i += 8;
            i = FileNames.readString(p_buffer, i, true, "UTF8", buf);
            // Stored with either separator and converted to the local one, so a record written on
            // the other kind of platform still builds a usable path in getFile.
            relativeDir = normalizeSeparator(buf.toString());
            cdp = SizeFormatter2.readBoolean(p_buffer, i++);
            lastCrc = SizeFormatter2.readLongOrdered(p_buffer, i, true);
            i += 8;
            compressed = SizeFormatter2.readBoolean(p_buffer, i++);
            // Recomputed after every field is read; type has not changed since the earlier call,
            // so the result is the same.
            setOrgType(getTypeName());
            
            // an out-of-range count is treated as corrupt and reset
            if(count >= 10000000000000L || count < 0)
            {
                count = 0;
            }
            
            // Runs only after all reads, so it rejects a record that ran past p_length; a buffer
            // too short for the record has already failed above with an index exception.
            if(i > p_offset + p_length)
            {
                throw new CommitException("[BackupFile.parse] iIdx=" + i + " > iLength+iOffset=" + (p_length + p_offset));
            }
            
            return i;
        }
        catch(Exception ex)
        {
            throw new CommitException("[BackupFile.parse] Error='" + ex.getMessage() + "'", ex);
        }
    }
    
    
    /**
     * Copies through the copy constructor, so the clone gets its own emailInfo.
     */
    public final Object clone()
    {
        try
        {
            // keeps the IOException handler reachable
            if(false)
            {
                throw (IOException) null;
            }
            
            return new BackupFile(this);
        }
        catch(IOException ex)
        {
            throw new RuntimeException("[BackupFile.clone][IOException] Error='" + ex.getMessage() + "'", ex);
        }
    }
    
    
    /**
     * -1 formats as "-1"; an fbJob that formatJob cannot render throws.
     */
    public final String getFbJob()
    {
        return formatJob(fbJob);
    }
    
    
    public final void setFbJob(String statement)
    {
        fbJob = parseJob(statement);
    }
    
    
    public final String getClientId()
    {
        return formatJob(clientId);
    }
    
    
    /**
     * Accepts the same text as setBackupJob; "Current" stores 0, which is the value isNotCurrent
     * checks for.
     */
    public final void setClientId(String statement)
    {
        clientId = parseJob(statement);
    }
    
    
    public final String getEncodedPath()
    {
        return encodePath(clientPath);
    }
    
    
    public static final String encodePath(String p_clientPath)
    {
        return FileUtil.encodePath(p_clientPath);
    }
    
    
    public final String getDecodedPath()
    {
        return FileUtil.decodePath(clientPath);
    }
    
    
    /**
     * Subtracts the 1536-byte header that openInputStream skips; a size of 5000 gives 3464.
     */
    public final long getDataSize()
    {
        return size - 1536L;
    }
    
    
    public final long getSize()
    {
        return size;
    }
    
    
    public final void setSize(long value)
    {
        size = value;
    }
    
    
    /**
     * -1 marks an unset time and is shown as "0", so saving and reloading turns an unset time into
     * 0.
     */
    public final String getLastTime()
    {
        if(lastTime == -1L)
        {
            return "0";
        }
        
        return Long.toString(lastTime);
    }
    
    
    /**
     * Empty, null and non-numeric text all store -1; Long.parseLong throws NumberFormatException
     * on null, and that is caught here.
     */
    public final void setLastTime(String value)
    {
        if("".equals(value))
        {
            lastTime = -1L;
            return;
        }
        
        try
        {
            lastTime = Long.parseLong(value);
        }
        catch(NumberFormatException ex)
        {
            lastTime = -1L;
        }
    }
    
    
    public final long getChecksum()
    {
        return checksum;
    }
    
    
    public final void setChecksum(long lchecksum)
    {
        checksum = lchecksum;
    }
    
    
    public final long getOriginalSize()
    {
        return originalSize;
    }
    
    
    /**
     * Stores the index of the first matching entry in BackupSetConstants.types; a null or unknown
     * name leaves type unchanged.
     */
    public final void setType(String stype)
    {
        for(byte i = 0; i < BackupSetConstants.types.length; i++)
        {
            if(BackupSetConstants.types[i].equals(stype))
            {
                type = i;
                return;
            }
        }
    }
    
    
    public final String getTypeName()
    {
        return typeNameOf(type);
    }
    
    
    public final byte getType()
    {
        return type;
    }
    
    
    /**
     * Guards the array read for indexes that come from decode or from package callers through a
     * raw byte.
     */
    public static final String typeNameOf(byte p_type)
    {
        if(p_type < 0 || p_type >= BackupSetConstants.types.length)
        {
            throw new RuntimeException("[BackupFile.getType] Incorrect backup file type " + "Type='" + p_type + "'");
        }
        
        return BackupSetConstants.types[p_type];
    }
    
    
    public final boolean isTypeNonZero()
    {
        return 0 != type;
    }
    
    
    public final boolean isTypeTwo()
    {
        return 2 == type;
    }
    
    
    /**
     * True for type indexes 1 and 3.
     */
    public final boolean isIncremental()
    {
        return 1 == type || 3 == type;
    }
    
    
    public final boolean isTypeOne()
    {
        return 1 == type;
    }
    
    
    public final boolean isTypeThree()
    {
        return 3 == type;
    }
    
    
    public final boolean isTypeFourOrFive()
    {
        return 4 == type || 5 == type;
    }
    
    
    public final boolean isTypeFour()
    {
        return 4 == type;
    }
    
    
    public final boolean isTypeZero()
    {
        return 0 == type;
    }
    
    
    /**
     * clientId 0 formats as "Current", so this is false only for clientId 0, and it throws
     * whenever formatJob cannot render clientId.
     */
    public final boolean isNotCurrent()
    {
        return "Current".equals(getClientId()) ? false : true;
    }
    
    
    public final String getBackupJob()
    {
        return formatJob(job);
    }
    
    
    public final void setBackupJob(String p_job)
    {
        job = parseJob(p_job);
    }
    
    
    public final long getJob()
    {
        return job;
    }
    
    
    public final String getClientPath()
    {
        return clientPath;
    }
    
    
    public final void setClientPath(String statement)
    {
        clientPath = statement;
    }
    
    
    /**
     * For "C:\dir/a.txt" the larger of the two indexes is the '/', which gives "a.txt"; a path
     * with neither separator is returned whole, since the maximum is -1.
     */
    public final String getOriginalName()
    {
        // The file name of the client path, after its last '/' or '\\'.
        return clientPath.substring(Math.max(clientPath.lastIndexOf('/'), clientPath.lastIndexOf('\\')) + 1);
    }
    
    
    public final String getLength()
    {
        return Long.toString(size);
    }
    
    
    public final String getKey()
    {
        // The encoded crypto settings of the data; null when the header names none.
        return (crypto == -1L) ? null : getCrypto();
    }
    
    
    /**
     * Same -1 to "0" mapping as getLastTime, so unset crypto reloads as 0 after a save.
     */
    public final String getCrypto()
    {
        if(crypto == -1L)
        {
            return "0";
        }
        
        return Long.toString(crypto);
    }
    
    
    public final void setCrypto(String v)
    {
        if("".equals(v))
        {
            crypto = -1L;
            return;
        }
        
        try
        {
            crypto = Long.parseLong(v);
        }
        catch(NumberFormatException ex)
        {
            crypto = -1L;
        }
    }
    
    
    /**
     * lastCrypto is in neither the binary record nor the header; it is carried only by copyFrom.
     */
    public final String getLastCrypto()
    {
        if(lastCrypto == -1L)
        {
            return "0";
        }
        
        return Long.toString(lastCrypto);
    }
    
    
    public final void setLastCrypto(String statement)
    {
        if("".equals(statement))
        {
            lastCrypto = -1L;
            return;
        }
        
        try
        {
            lastCrypto = Long.parseLong(statement);
        }
        catch(NumberFormatException ex)
        {
            lastCrypto = -1L;
        }
    }
    
    
    public final String getNote()
    {
        return note;
    }
    
    
    public final void setNote(String statement)
    {
        note = statement;
    }
    
    
    public final long getCounter()
    {
        return counter;
    }
    
    
    public final void setCounter(long statement)
    {
        counter = statement;
    }
    
    
    public final boolean isComplete()
    {
        return complete;
    }
    
    
    public final void setComplete(boolean statement)
    {
        complete = statement;
    }
    
    
    public final void setPreviousSize(long p_previousSize)
    {
        previousSize = p_previousSize;
    }
    
    
    /**
     * The data path with ".att" appended, so /d/root/f pairs with /d/root/f.att.
     */
    public final File getAttributeFile(File p_dataFile)
    {
        String path = new StringBuffer().append(p_dataFile.getAbsolutePath()).append(".att").toString();
        
        return new File(path);
    }
    
    
    /**
     * Resolves the file first; without one, nothing is read and every field keeps its value. Most
     * keys missing from the header set their field to -1, 0 or "", but a missing ETYPE leaves
     * etype unchanged. Parse errors in CHKSUM, SIZE, OSIZE, LAST and CRYPTO fall back to -1, while
     * bad DNO, DBZ, LAST_CRC or LAST_RPS_CRC text propagates as a NumberFormatException.
     */
    public final void loadAttributes()
        throws IOException
    {
        if(getFile() == null)
        {
            return;
        }
        
        File attFile = getAttributeFile(file);
        FileHeader2 header = new FileHeader2(file, attFile, 1536, accessor);
        header.read();
        setType(header.getString("TYPE"));
        clientPath = header.getString("FULLPATH");
        job = parseJob(header.getString("JOB"));
        setLastTime(header.getString("LAST"));
        
        String crc32 = header.getString("CHKSUM");
        
        try
        {
            checksum = (crc32 == null) || "".equals(crc32) ? -1L : Long.parseLong(crc32);
        }
        catch(NumberFormatException ex)
        {
            checksum = -1L;
        }
        
        setCrypto(header.getString("CRYPTO"));
        // Only the exact text "T" counts as complete; a missing key gives false.
        complete = "T".equals(header.getString("COMPLETE"));
        defaultVersion = header.getString("CLIENT");
        
        String strSize = header.getString("SIZE");
        
        try
        {
            size = (strSize == null) || "".equals(strSize) ? -1L : Long.parseLong(strSize);
        }
        catch(NumberFormatException ex)
        {
            size = -1L;
        }
        
        String s_orgSize = header.getString("OSIZE");
        
        try
        {
            // Unlike SIZE, an empty OSIZE goes to parseLong and reaches -1 through the catch.
            originalSize = (s_orgSize == null) ? -1L : Long.parseLong(s_orgSize);
        }
        catch(NumberFormatException ex)
        {
            originalSize = -1L;
        }
        
        String s_dno = header.getString("DNO");
        dno = (s_dno == null) || "".equals(s_dno) ? -1 : Integer.parseInt(s_dno);
        
        String s_dbz = header.getString("DBZ");
        dbz = (s_dbz == null) || "".equals(s_dbz) ? -1 : Integer.parseInt(s_dbz);
        
        String statement = header.getString("FBJ");
        
        if(statement == null)
        {
            fbJob = -1L;
        }
        else
        {
            setFbJob(statement);
        }
        
        // A non-empty ORGTYPE sets orgType and is also tried against the type names, replacing the
        // TYPE result when it matches; an empty ORGTYPE changes neither field.
        String s_orgType = header.getString("ORGTYPE");
        
        if(s_orgType == null)
        {
            orgType = -1;
        }
        else if(!"".equals(s_orgType))
        {
            setOrgType(s_orgType);
            setType(s_orgType);
        }
        
        // Email details are read only when EMID is present; an empty EMID still builds a
        // ConnectionInfo, whereas decode drops an empty protocol.
        String emailId = header.getString("EMID");
        
        if(emailId == null)
        {
            emailInfo = null;
        }
        else
        {
            String emailFrom = header.getString("EMFROM");
            String emailTo = header.getString("EMTO");
            String emailSub = header.getString("EMSUB");
            String emailMrDate = header.getString("MRDATE");
            String emailMsDate = header.getString("MSDATE");
            emailInfo = new ConnectionInfo(emailId, emailFrom, emailTo, emailSub, emailMrDate, emailMsDate);
        }
        
        fPermit = header.getString("FPERMIT");
        if(fPermit == null)
        {
            fPermit = "";
        }
        
        String p_etype = header.getString("ETYPE");
        
        if(p_etype == null)
        {
            String noEtype = "";
        }
        else
        {
            setEtype(p_etype);
        }
        
        // A missing AOSIZE gives 0, but an empty one gives -1 through setAoSize.
        String p_aoSize = header.getString("AOSIZE");
        
        if(p_aoSize == null)
        {
            aoSize = 0L;
        }
        else
        {
            setAoSize(p_aoSize);
        }
        encryptKey = header.getString("ENCRYPT_KEY");
        if(encryptKey == null)
        {
            encryptKey = "";
        }
        // cdp is true only for the exact text "T".
        cdp = "T".equals(header.getString("CDP"));
        
        // LAST_CRC and LAST_RPS_CRC default to -1 when missing; saveAttributes writes both back as
        // longs.
        String p_lastCrc = header.getString("LAST_CRC");
        
        if(p_lastCrc == null)
        {
            lastCrc = -1;
        }
        else
        {
            setLastCrc(Long.parseLong(p_lastCrc));
        }
        String p_lastRpsCrc = header.getString("LAST_RPS_CRC");
        
        if(p_lastRpsCrc == null)
        {
            lastRpsCrc = -1;
        }
        else
        {
            setLastRpsCrc(Long.parseLong(p_lastRpsCrc));
        }
    }
    
    
    public final int getDno()
    {
        return dno;
    }
    
    
    public final void setDno(int statement)
    {
        dno = statement;
    }
    
    
    public final int getDbz()
    {
        return dbz;
    }
    
    
    public final void setDbz(int p_dbz)
    {
        dbz = p_dbz;
    }
    
    
    /**
     * Writes every persisted field as a header key and saves it through FileHeader2.writeTo, doing
     * nothing when getFile finds no file. Values use the same text forms loadAttributes parses, so
     * unset crypto, lastTime and aoSize come back as 0 rather than -1 after a reload. The type
     * name goes under TYPE and the orgType letter under ORGTYPE, and getOrgTypeName throws for a
     * code outside -1 to 5.
     */
    public final void saveAttributes(boolean deflate, DataOutput dataOutput)
        throws IOException
    {
        if(getFile() == null)
        {
            return;
        }
        
        File attFile = getAttributeFile(file);
        FileHeader2 header = new FileHeader2(file, attFile, 1536, accessor);
        header.putString("FULLPATH", clientPath);
        header.putString("TYPE", getTypeName());
        header.putString("COMPLETE", complete ? "T" : "F");
        header.putString("JOB", getBackupJob());
        header.putString("CLIENT", defaultVersion);
        header.putString("LAST", getLastTime());
        header.putString("CHKSUM", Long.toString(checksum));
        header.putString("CRYPTO", getCrypto());
        header.putLong("SIZE", size);
        header.putLong("OSIZE", originalSize);
        header.putLong("DNO", dno);
        header.putLong("DBZ", dbz);
        header.putString("FBJ", formatJob(fbJob));
        header.putString("ORGTYPE", getOrgTypeName());
        header.putString("EMID", (emailInfo == null) ? "" : emailInfo.protocol);
        header.putString("EMFROM", (emailInfo == null) ? "" : emailInfo.domain);
        header.putString("EMTO", (emailInfo == null) ? "" : emailInfo.account);
        header.putString("EMSUB", (emailInfo == null) ? "" : emailInfo.name);
        header.putString("MRDATE", (emailInfo == null) ? "" : emailInfo.version);
        header.putString("MSDATE", (emailInfo == null) ? "" : emailInfo.ip);
        header.putString("FPERMIT", getFPermit());
        header.putString("ETYPE", getEtype());
        header.putString("AOSIZE", getAoSizeText());
        header.putString("ENCRYPT_KEY", encryptKey);
        header.putString("CDP", cdp ? "T" : "F");
        header.putLong("LAST_CRC", lastCrc);
        header.putLong("LAST_RPS_CRC", lastRpsCrc);
        header.writeTo(deflate, dataOutput);
        
        // The accessor is given the file path and its modification time only for a non-deflated
        // write through a closed accessor.
        if((accessor != null) && accessor.isClosed() && !deflate)
        {
            accessor.setLength(file.getPath(), file.lastModified());
        }
    }
    
    
    /**
     * Returns a buffered stream positioned just past the 1536-byte header, read through the
     * accessor when one is set and from the local file otherwise. getFile runs first, so a record
     * with a base path opens its rebuilt path. Type 0 records are refused with an IOException.
     */
    public final InputStream openInputStream()
        throws IOException
    {
        getFile();
        
        if(file == null)
        {
            throw new IOException("[BackupFile.getInputStream] BackupFile object is null");
        }
        
        if(isTypeNonZero() == false)
        {
            throw new IOException("[BackupFile.getInputStream] Error getting inputstream. " + "This backup file is not a file.");
        }
        
        InputStream in = null;
        
        if(accessor != null)
        {
            in = accessor.openInputStream(file.getPath());
        }
        else
        {
            in = new FileInputStream(file);
        }
        
        in = new BufferedInputStream(in, 8192);
        try
        {
            // If the header cannot be skipped, the stream is closed before the exception leaves,
            // so no opened stream is left behind.
            skipFully(in, 1536);
        }
        catch(IOException ex)
        {
            in.close();
            throw ex;
        }
        
        return in;
    }
    
    
    /**
     * relativeDir is built from the client path only when it is null: an empty encoded path gives
     * "root", otherwise it is IndexFileLocator.formatHexId of that path. With a non-empty basePath
     * the file is replaced by basePath/relativeDir/fileName, so /data with root and x gives
     * /data/root/x where the separator is '/'. With an empty basePath the stored file is returned
     * as is, possibly null.
     */
    public final File getFile()
    {
        if(relativeDir == null)
        {
            String encodeDir = FileUtil.encodePath(getClientPath());
            
            if(encodeDir == null || "".equals(encodeDir))
            {
                relativeDir = "root";
            }
            else
            {
                relativeDir = IndexFileLocator.formatHexId(encodeDir);
            }
        }
        
        if((basePath != null) && (basePath.length() > 0))
        {
            String filePath = new StringBuffer().append(basePath).append(File.separator).append(relativeDir).append(File.separator)
                .append(fileName).toString();
            file = new File(filePath);
        }
        
        return file;
    }
    
    
    /**
     * Splits a server path into basePath, relativeDir and fileName so that getFile can rebuild it.
     * Directory names are pushed on a stack starting at the parent and popped in reverse, so
     * relativeDir runs from the top entry down to the parent. basePath is whatever precedes
     * relativeDir in the path, minus the separator before it. When the parent is neither root nor
     * 0x-prefixed, relativeDir is empty, indexOf returns 0, basePath stays empty, and getFile
     * keeps returning newfile as given.
     */
    public final void setFile(File newfile)
    {
        basePath = "";
        relativeDir = "";
        fileName = newfile.getName();
        String clientPathDir = newfile.getParent();
        File fileDir = newfile.getParentFile();
        String dirName = (fileDir == null) ? "" : fileDir.getName();
        String startDir = "";
        Stack path = new Stack();
        
        if(dirName.equals("root"))
        {
            path.push(dirName);
            startDir = FileUtil.decodePath(FileUtil.encodePath(clientPathDir));
        }
        else if(dirName.startsWith("0x"))
        {
            path.push(dirName);
            
            // Pushes three more entries above a 0x directory, each from applying
            // FileUtil.encodePath once more to the running path and decoding the result.
            for(int i = 0; i < 3; i++)
            {
                clientPathDir = FileUtil.encodePath(clientPathDir);
                path.push(FileUtil.decodePath(clientPathDir));
            }
            
            startDir = FileUtil.decodePath(FileUtil.encodePath(clientPathDir));
        }
        
        relativeDir = startDir;
        
        while(!path.isEmpty())
        {
            String segment = (String)path.pop();
            relativeDir = new StringBuffer().append(relativeDir).append(File.separator).append(segment).toString();
        }
        
        int index = newfile.getPath().indexOf(relativeDir);
        
        // An index of 0 means relativeDir starts the path or is empty, so no base path is taken
        // and getFile returns newfile unchanged.
        if(index > 0)
        {
            basePath = newfile.getPath().substring(0, index - 1);
        }
        
        file = newfile;
    }
    
    
    /**
     * Calls skip until p_size bytes are consumed, since one skip may move fewer; a skip returning
     * 0 before the total is reached ends the loop with an IOException. For 1536 with skips of 1000
     * and 536 it returns after the second call. The local count shadows the count field.
     */
    private final void skipFully(InputStream p_in, int p_size)
        throws IOException
    {
        int count = 0;
        int skipIndex;
        
        do
        {
            skipIndex = (int)p_in.skip(p_size - count);
            count += skipIndex;
            
            if(count == p_size)
            {
                return;
            }
        }
        while(skipIndex != 0);
        
        throw new IOException("Error skipping size '" + Integer.toString(p_size) + "'");
    }
    
    
    public final String getEmailId()
    {
        if(emailInfo == null)
        {
            return "";
        }
        return emailInfo.protocol;
    }
    
    
    /**
     * Creates an empty ConnectionInfo when none exists, so afterwards the other email getters read
     * that object instead of returning "".
     */
    public final void setEmailFrom(final String emailFrom)
    {
        if(emailInfo == null)
        {
            emailInfo = new ConnectionInfo();
        }
        
        emailInfo.domain = emailFrom;
    }
    
    
    public final String getEmailFrom()
    {
        if(emailInfo == null)
        {
            return "";
        }
        return emailInfo.domain;
    }
    
    
    public final void setEmailTo(final String p_email)
    {
        if(emailInfo == null)
        {
            emailInfo = new ConnectionInfo();
        }
        
        emailInfo.account = p_email;
    }
    
    
    public final String getEmailTo()
    {
        if(emailInfo == null)
        {
            return "";
        }
        return emailInfo.account;
    }
    
    
    public final String getEmailSubject()
    {
        if(emailInfo == null)
        {
            return "";
        }
        return emailInfo.name;
    }
    
    
    public final String getEmailMrDate()
    {
        if(emailInfo == null)
        {
            return "";
        }
        return emailInfo.version;
    }
    
    
    public final String getEmailMsDate()
    {
        if(emailInfo == null)
        {
            return "";
        }
        return emailInfo.ip;
    }
    
    
    /**
     * null is stored as "", so getEtype and both persist paths never see null.
     */
    public final void setEtype(final String p_etype)
    {
        if(p_etype == null)
        {
            etype = "";
        }
        else
        {
            etype = p_etype;
        }
    }
    
    
    public final String getEtype()
    {
        return etype;
    }
    
    
    /**
     * Maps a type letter to its orgType code; any other text, including null, gives -1. decode and
     * the full constructor feed it getTypeName, so orgType is -1 whenever the type name is not one
     * of these letters.
     */
    private final void setOrgType(final String s)
    {
        if("T".equals(s))
        {
            orgType = 0;
        }
        else if("F".equals(s))
        {
            orgType = 2;
        }
        else if("D".equals(s))
        {
            orgType = 4;
        }
        else if("I".equals(s))
        {
            orgType = 5;
        }
        else if("C".equals(s))
        {
            orgType = 1;
        }
        else if("CD".equals(s))
        {
            orgType = 3;
        }
        else
        {
            orgType = -1;
        }
    }
    
    
    /**
     * -1 is written as an empty string, which loadAttributes reads back without changing orgType.
     */
    private final String getOrgTypeName()
    {
        if(orgType == -1)
        {
            return "";
        }
        else if(orgType == 0)
        {
            return "T";
        }
        else if(orgType == 2)
        {
            return "F";
        }
        else if(orgType == 4)
        {
            return "D";
        }
        else if(orgType == 5)
        {
            return "I";
        }
        else if(orgType == 1)
        {
            return "C";
        }
        else if(orgType == 3)
        {
            return "CD";
        }
        else
        {
            throw new RuntimeException("[BackupFile.getOriginalType] Incorrect backup file type for " + "ClientPath='" + clientPath + "'" + " Type='" + type + "'");
        }
    }
    
    
    /**
     * null, empty and non-numeric text all store -1, which getAoSizeText later shows as "0".
     */
    public final void setAoSize(final String s)
    {
        if(s == null || "".equals(s))
        {
            aoSize = -1;
            return;
        }
        
        try
        {
            aoSize = Long.parseLong(s);
        }
        catch(NumberFormatException ex)
        {
            aoSize = -1;
        }
    }
    
    
    public final String getAoSizeText()
    {
        if(aoSize == -1L)
        {
            return "0";
        }
        
        return Long.toString(aoSize);
    }
    
    
    public final void setFPermit(final String s)
    {
        fPermit = s;
    }
    
    
    public final String getFPermit()
    {
        return fPermit;
    }
    
    
    public final boolean isPending()
    {
        return pending;
    }
    
    
    public final void setPending(boolean b)
    {
        pending = b;
    }
    
    
    public final File getAttributeFileOfFile()
    {
        return getAttributeFile(file);
    }
    
    
    public final void setValid(boolean valid)
    {
        this.valid = valid;
    }
    
    
    public final boolean isValid()
    {
        return valid;
    }
    
    
    public final int hashCode()
    {
        return helper.computeHash(this);
    }
    
    
    public final boolean equals(final Object obj)
    {
        return helper.compare(this, obj) == 0;
    }
    
    
    /**
     * Calls getFile first, so the ServerPath part shows the rebuilt path when a base path is set;
     * getTypeName and getBackupJob throw for a type or job they cannot render.
     */
    public final String toString()
    {
        String ret = new StringBuffer().append("[BackupFile]").append("[ClientPath=").append(clientPath).append("]").toString();
        ret = new StringBuffer().append(ret).append("[Type=").append(getTypeName()).append("]").toString();
        ret = new StringBuffer().append(ret).append("[BackupByJob=").append(getBackupJob()).append("]").toString();
        getFile();
        
        if(file != null)
        {
            ret = new StringBuffer().append(ret).append("[ServerPath=").append(file).append("]").toString();
        }
        
        return ret;
    }
    
    
    /**
     * -1, -2 and 0 map to "-1", "Dummy" and "Current", and other values below 19700101000000
     * throw. Otherwise the first 14 decimal digits are split 4-2-2-2-2-2 with dashes, so
     * 30000000000000 becomes "3000-00-00-00-00-00"; extra digits past 14 are dropped.
     */
    public static final String formatJob(final long value)
    {
        if(value == -1L)
        {
            return "-1";
        }
        else if(value == -2L)
        {
            return "Dummy";
        }
        else if(value == 0L)
        {
            return "Current";
        }
        
        if(value < 19700101000000L)
        {
            throw new RuntimeException("[BackupFile.decodeBackupJob]" + Long.toString(value) + " is not a valid backup job");
        }
        
        String stringValue = Long.toString(value);
        
        return new StringBuffer().append(stringValue.substring(0, 4)).append("-").append(stringValue.substring(4, 6)).append("-")
            .append(stringValue.substring(6, 8)).append("-").append(stringValue.substring(8, 10)).append("-")
            .append(stringValue.substring(10, 12)).append("-").append(stringValue.substring(12, 14)).toString();
    }
    
    
    /**
     * Inverse of formatJob: null or empty text gives -1, the three names give their codes, and any
     * other text has its dashes removed and is parsed, so "3000-00-00-00-00-00" gives
     * 30000000000000. Non-numeric text throws a RuntimeException from the handler; a value below
     * 19700101000000 throws one from inside the try, outside the NumberFormatException handler,
     * and keeps its own message.
     */
    private static final long parseJob(String job)
    {
        if((job == null) || "".equals(job))
        {
            return -1L;
        }
        else if("Dummy".equals(job))
        {
            return -2L;
        }
        else if("-1".equals(job))
        {
            return -1L;
        }
        else if("Current".equals(job))
        {
            return 0L;
        }
        
        String digits = FileNames.replaceAll(job, "-", "");
        
        try
        {
            long value = Long.parseLong(digits);
            
            if(value < 19700101000000L)
            {
                throw new RuntimeException(Long.toString(value) + " is not a valid backup job");
            }
            
            return value;
        }
        catch(NumberFormatException ex)
        {
            throw new RuntimeException("[BackupFile.encodeBackupJob] '" + job + "'" + " is not a valid backup job");
        }
    }
    
    
    public final void setCountValue(long p_count)
    {
        count = p_count;
    }
    
    
    public final long getCountValue()
    {
        return count;
    }
    
    
    public final boolean isCdp()
    {
        return cdp;
    }
    
    
    public final void setLastCrc(long p_lastCrc)
    {
        lastCrc = p_lastCrc;
    }
    
    
    public final void setLastRpsCrc(long p_lastRpsCrc)
    {
        lastRpsCrc = p_lastRpsCrc;
    }
    
    
    public final void setCompressed(boolean p_compressed)
    {
        compressed = p_compressed;
    }
    
    
    public final String getRelativeDir()
    {
        return relativeDir;
    }
    
    
    public final void setBasePath(String p_basePath)
    {
        basePath = p_basePath;
    }
    
    
    public final void setAccessor(FileStore p_accessor)
    {
        accessor = p_accessor;
    }
    
    
    /**
     * Converts both separators to the platform's: where the separator is a backslash, "a/b"
     * becomes "a\b"; elsewhere "a\b" becomes "a/b". null passes through unchanged.
     */
    private static final String normalizeSeparator(String p_path)
    {
        if(p_path == null)
        {
            return null;
        }
        
        if(File.separator.equals("\\"))
        {
            return FileNames.replaceAll(p_path, "/", "\\");
        }
        
        return FileNames.replaceAll(p_path, "\\", "/");
    }
    
    
    static
    {
        comparator = new JobOrderComparator();
    }
    
    
    /**
     * These give other classes in the package direct reads of type, clientPath and job; jobOf
     * returns the raw long, including values such as 19700100999999 that formatJob would reject.
     */
    static final byte typeOf(BackupFile p_file)
    {
        return p_file.type;
    }
    
    
    static final String clientPathOf(BackupFile p_file)
    {
        return p_file.clientPath;
    }
    
    
    static final long jobOf(BackupFile p_file)
    {
        return p_file.job;
    }
}
