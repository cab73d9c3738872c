/*
 * Builds a backup upload request that holds named request fields plus an ordered list of file
 * blocks, and writes both to a stream. Each constructor fills a different set of fields (backup
 * set, job, sequence, options, file type, path, computer details) through the inherited set
 * method. Some of the same values are also kept in private fields, which buildQuery and
 * BackupSetDispatcher's deletion polling read back. Callers add file blocks and then write or size
 * the request. write and size both name the blocks FILE1, FILE2 and so on in list order, so their
 * block parts match.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.afc.util.CipherUtil;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.ani.util.ComputerInfo2;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.Base64Codec;
import com.ixdaria.encryptedio.RequestField;
import com.ixdaria.encryptedio.ServerRequest;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

public abstract class BackupBlock extends ServerRequest
{
    /**
     * Read once when the class loads. It is true if the log-wide debug flag is on, or if the
     * system property named here equals "true" in any letter case; changing the property later has
     * no effect.
     */
    public static final boolean DEBUG = ObcLog.DEBUG || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.bset.rpc.BackupBlock.debug"));

    /**
     * File blocks in the order they were added; write and size number them from 1 in this order.
     * The Vector grows in steps of 64.
     */
    private Vector fileBlocks;

    /**
     * Always one more than the number of blocks in fileBlocks. It starts at 1, addFileBlock and
     * removeFileBlock move it together with the list, and isEmpty tests for 1.
     */
    private int blockCount;

    /**
     * Backup set value used by buildQuery and getBackupSet. It is kept apart from the BACKUP_SET
     * field, so the four-string set overload does not change it.
     */
    private String backupSet;

    private String loginName;

    private String backupJob;

    private String password;

    /**
     * Sets no named fields at all. backupSet starts as an empty string rather than null, and
     * backupJob stays null.
     */
    public BackupBlock(String loginName, String password, BackupContext backupContext)
    {
        super(loginName, password, backupContext);
        fileBlocks = new Vector(64, 64);
        blockCount = 1;

        backupSet = "";
        this.loginName = loginName;
        this.password = password;
    }

    public BackupBlock(String loginName, String password, String pUserHomeConfigDir, long seq,
        BackupContext backupContext)
    {
        super(loginName, password, backupContext);
        fileBlocks = new Vector(64, 64);
        blockCount = 1;

        set("BACKUP_SET", pUserHomeConfigDir);
        set("SEQ", seq);
        backupSet = pUserHomeConfigDir;
        this.loginName = loginName;
        this.password = password;
    }

    public BackupBlock(String loginName, String password, String pUserHomeConfigDir,
        String pDefaultBackupSetName, long seq, BackupContext backupContext)
    {
        this(loginName, password, pUserHomeConfigDir, pDefaultBackupSetName, seq, backupContext, (ComputerInfo2) null);
    }
    
    /**
     * Adds six computer-detail fields, each one encrypted. A null argument adds nothing, so
     * callers may pass null when no details are known. RAM size is sent as a decimal string.
     */
    private void setComputerInfo(ComputerInfo2 pCoInfo)
    {
        if (pCoInfo == null)
        {
            return;
        }      
        
        setComputerInfoValue("CUID", pCoInfo.getID());
        setComputerInfoValue("COS", pCoInfo.getOSName());
        setComputerInfoValue("CCPU", pCoInfo.getCpuModel());
        setComputerInfoValue("CRAM_SIZE", Long.toString(pCoInfo.getRamSize()));
        setComputerInfoValue("CTIMEZONE", pCoInfo.getTimezone());
        setComputerInfoValue("CVENDOR", pCoInfo.getSystemModel());
    }

    /**
     * Blank or null keys are skipped. The field stores what CipherUtil.encrypt returns, not the
     * plain value. In debug mode both forms go to standard output.
     */
    private void setComputerInfoValue(String pKey, String pValue)
    {
        if (pKey == null || "".equals(pKey.trim()))
        {
            return;
        }
        
        if (DEBUG)
        {
            System.out.println("[BackupBlock][setComputerInfoValue] " + pKey + ": '" + pValue + "'");
        }
        
        String strValue = CipherUtil.encrypt(pValue);
        
        if (DEBUG)
        {
            System.out.println("[BackupBlock][setComputerInfoValue] " + pKey + " (Encrypted): '" + strValue+ "'");
        }
        
        set(pKey, strValue);
    }

    public BackupBlock(String loginName, String password, String pUserHomeConfigDir,
        String pDefaultBackupSetName, long seq, BackupContext backupContext, ComputerInfo2 pCoInfo)
    {
        super(loginName, password, backupContext);
        fileBlocks = new Vector(64, 64);
        blockCount = 1;

        set("BACKUP_SET", pUserHomeConfigDir);
        set("BACKUP_JOB", pDefaultBackupSetName);
        set("SEQ", seq);
        backupSet = pUserHomeConfigDir;
        this.loginName = loginName;
        this.password = password;
        backupJob = pDefaultBackupSetName;
        setComputerInfo(pCoInfo);
    }

    /**
     * Like the constructor above, but it also sends the backup mode's value as BACKUP_JOB_MODE.
     * pBackupMode must not be null, since its getValue is called.
     */
    public BackupBlock(String loginName, String password, String pUserHomeConfigDir,
        String pDefaultBackupSetName, BackupMode pBackupMode, long pSeq, BackupContext backupContext,
        ComputerInfo2 pCoInfo)
    {
        super(loginName, password, backupContext);
        fileBlocks = new Vector(64, 64);
        blockCount = 1;

        set("BACKUP_SET", pUserHomeConfigDir);
        set("BACKUP_JOB", pDefaultBackupSetName);
        set("BACKUP_JOB_MODE", pBackupMode.getValue());
        set("SEQ", pSeq);
        backupSet = pUserHomeConfigDir;
        this.loginName = loginName;
        this.password = password;
        backupJob = pDefaultBackupSetName;
        setComputerInfo(pCoInfo);
    }

    /**
     * strOptions goes out under OTHERS. Neither this constructor nor any later one adds computer
     * details.
     */
    public BackupBlock(String loginName, String password, String pUserHomeConfigDir,
        String pDefaultBackupSetName, long seq, String strOptions, BackupContext backupContext)
    {
        super(loginName, password, backupContext);
        fileBlocks = new Vector(64, 64);
        blockCount = 1;

        set("BACKUP_SET", pUserHomeConfigDir);
        set("BACKUP_JOB", pDefaultBackupSetName);
        set("SEQ", seq);
        set("OTHERS", strOptions);
        backupSet = pUserHomeConfigDir;
        this.loginName = loginName;
        this.password = password;
        backupJob = pDefaultBackupSetName;
    }

    public BackupBlock(String loginName, String password, String pUserHomeConfigDir,
        String pDefaultBackupSetName, String strOptions, BackupContext backupContext)
    {
        super(loginName, password, backupContext);
        fileBlocks = new Vector(64, 64);
        blockCount = 1;

        set("BACKUP_SET", pUserHomeConfigDir);
        set("BACKUP_JOB", pDefaultBackupSetName);
        set("OTHERS", strOptions);
        backupSet = pUserHomeConfigDir;
        this.loginName = loginName;
        this.password = password;
        backupJob = pDefaultBackupSetName;
    }

    public BackupBlock(String loginName, String password, String pUserHomeConfigDir,
        String pDefaultBackupSetName, String pFileType, BackupContext backupContext, String pFileName)
    {
        super(loginName, password, backupContext);
        fileBlocks = new Vector(64, 64);
        blockCount = 1;

        set("BACKUP_SET", pUserHomeConfigDir);
        set("BACKUP_JOB", pDefaultBackupSetName);
        set("FILE_TYPE", pFileType);
        set("PATH", pFileName);
        backupSet = pUserHomeConfigDir;
        this.loginName = loginName;
        this.password = password;
        backupJob = pDefaultBackupSetName;
    }

    /**
     * pFileType is stored under BACKUP_IN_JOB and pExtractTempPath under FILE_TYPE.
     */
    public BackupBlock(String loginName, String password, String pUserHomeConfigDir,
        String pDefaultBackupSetName, String pFileType, String pExtractTempPath,
        BackupContext backupContext, String pFileName)
    {
        super(loginName, password, backupContext);
        fileBlocks = new Vector(64, 64);
        blockCount = 1;

        set("BACKUP_SET", pUserHomeConfigDir);
        set("BACKUP_JOB", pDefaultBackupSetName);
        set("BACKUP_IN_JOB", pFileType);
        set("FILE_TYPE", pExtractTempPath);
        set("PATH", pFileName);
        backupSet = pUserHomeConfigDir;
        this.loginName = loginName;
        this.password = password;
        backupJob = pDefaultBackupSetName;
    }

    /**
     * File type and file name go to the parent constructor instead of being set here as FILE_TYPE
     * and PATH.
     */
    public BackupBlock(String loginName, String password, String pUserHomeConfigDir,
        String pDefaultBackupSetName, long seq, String pFileType, String pFileName,
        BackupContext backupContext)
    {
        super(loginName, password, pFileType, pFileName, backupContext);
        fileBlocks = new Vector(64, 64);
        blockCount = 1;

        set("BACKUP_SET", pUserHomeConfigDir);
        set("BACKUP_JOB", pDefaultBackupSetName);
        set("SEQ", seq);
        backupSet = pUserHomeConfigDir;
        this.loginName = loginName;
        this.password = password;
        backupJob = pDefaultBackupSetName;
    }

    public BackupBlock(String loginName, String password, String pUserHomeConfigDir,
        String pDefaultBackupSetName, long seq, String strOptions, String pFileType,
        String pFileName, BackupContext backupContext)
    {
        super(loginName, password, pFileType, pFileName, backupContext);
        fileBlocks = new Vector(64, 64);
        blockCount = 1;

        set("BACKUP_SET", pUserHomeConfigDir);
        set("BACKUP_JOB", pDefaultBackupSetName);
        set("SEQ", seq);
        set("OTHERS", strOptions);
        backupSet = pUserHomeConfigDir;
        this.loginName = loginName;
        this.password = password;
        backupJob = pDefaultBackupSetName;
    }

    public BackupBlock(String loginName, String password, String pUserHomeConfigDir,
        String pDefaultBackupSetName, long seq, BackupContext backupContext, String pFileName)
    {
        super(loginName, password, backupContext);
        fileBlocks = new Vector(64, 64);
        blockCount = 1;

        set("BACKUP_SET", pUserHomeConfigDir);
        set("BACKUP_JOB", pDefaultBackupSetName);
        set("SEQ", seq);
        set("PATH", pFileName);
        backupSet = pUserHomeConfigDir;
        this.loginName = loginName;
        this.password = password;
        backupJob = pDefaultBackupSetName;
    }

    /**
     * Returns null when no block has been added.
     */
    public FileBlock getFirstFileBlock()
    {
        if (fileBlocks.isEmpty())
            return null;
        else
            return (FileBlock)fileBlocks.firstElement();
    }

    /**
     * Null blocks are dropped without changing the count, so blockCount stays one above the list
     * size. The same block object can be added twice and is then written twice.
     */
    public void addFileBlock(FileBlock fileBlock)
    {
        if (fileBlock == null)
        {
            return;
        } else
        {
            fileBlocks.add(fileBlock);
            blockCount++;
            return;
        }
    }

    /**
     * Resets the count to 1 along with the list, so isEmpty is true afterwards.
     */
    public void removeFileBlocks()
    {
        fileBlocks.clear();
        blockCount = 1;
    }

    /**
     * A null block is ignored. Otherwise the count is lowered by one if the block was in the list.
     */
    public void removeFileBlock(FileBlock block)
    {
        if (block == null)
        {
            return;
        } else
        {
            // Vector.remove takes out only the first equal element and returns false when none
            // matches. The count therefore moves only when the list shrinks.
            if (fileBlocks.remove(block))
                blockCount--;
            return;
        }
    }

    /**
     * True when the block list is empty. Request fields set by the constructors do not count.
     */
    public boolean isEmpty()
    {
        return blockCount == 1;
    }

    protected String getBackupSet()
    {
        return backupSet;
    }

    protected String getBackupJob()
    {
        return backupJob;
    }

    protected String getPassword()
    {
        return password;
    }

    protected BackupContext getBackupContext()
    {
        return context;
    }

    /**
     * Builds the URL query from Base64-encoded parts. seq is left out when SEQ is null or "0". The
     * name part uses only the last element of PATH. A name of up to 8 characters is encoded whole:
     * "notes.md" (8) gives encoded "notes.md". A longer name becomes its first four and last four
     * characters, each encoded and joined by "+": "quarterly.pdf" (13) gives encoded "quar", "+",
     * encoded ".pdf".
     */
    @Override
    protected String buildQuery()
    {
        String seq = getString("SEQ");
        if ((seq != null) && !("0".equals(seq)))
        {
            seq = "&seq=" + Base64Codec.encode(seq);
        }
        else
        {
            seq = "";
        }

        String name = FileOps.getFileName(getString("PATH"));
        if (name != null && !("".equals(name)))
        {
            if (name.length() > 8)
            {
                name = Base64Codec.encode(name.substring(0, 4)) + "+" + Base64Codec.encode(name.substring(name.length() - 4));
            } else
            {
                name = Base64Codec.encode(name);
            }
            name = "&name=" + name;
        } else
        {
            name = "";
        }

        // Login name and backup set come from the private fields, not from the request fields. The
        // fixed version string, OS name and client IP are always present. name and seq come last,
        // and only when they were built above.
        return "?u=" + Base64Codec.encode(loginName) + "&ver=" + Base64Codec.encode("9.0.0") + "&os=" +
                Base64Codec.encode(AppConfig.OS_NAME) + "&ip=" + Base64Codec.encode(getClientIP()) +
                "&bset=" + Base64Codec.encode(getBackupSet()) + name + seq;
    }

    public String getLoginName()
    {
        return loginName;
    }

    @Override
    public void clear()
    {
        super.clear();
    }

    /**
     * Writes the header, each non-null request field, each file block named FILE1, FILE2 and so on
     * in list order, and then the footer. It returns the byte total the parts report. Numbering
     * starts again at 1 on each call, so repeated writes give the same names.
     */
    public int write(OutputStream p_out)
            throws IOException
    {
        p_out.write(header);
        int len = header.length;
        Iterator I = fields.iterator();

        while (I.hasNext()) 
        {
            RequestField item = (RequestField) I.next();
            if (item != null) 
            {
                len += item.write(p_out);
            }
        }

        I = fileBlocks.iterator();
        int index = 1;
        FileBlock block = null;
        while (I.hasNext())
        {
            block = (FileBlock) I.next();
            len += block.write("FILE" + Integer.toString(index++), p_out);
        }

        p_out.write(footer);

        return len + footer.length;
    }

    /**
     * Adds the file block sizes to the parent's size. It uses the same FILE1, FILE2 names as
     * write, so the block part matches what write sends.
     */
    @Override
    public int size()
    {
        int size = 0;
        Iterator I = fileBlocks.iterator();
        int index = 1;
        FileBlock block = null;
        while (I.hasNext())
        {
            block = (FileBlock) I.next();
            size += block.size("FILE" + Integer.toString(index++));
        }

        return super.size() + size;
    }

    /**
     * Sets only the four request fields. The private loginName, password, backupSet and backupJob
     * keep their constructor values, so buildQuery and the getters do not see the new ones.
     */
    public void set(String pLoginName, String pPassword, String pUserHomeConfigDir,
        String pDefaultBackupSetName)
    {
        set("LOGIN_NAME", pLoginName);
        set("PASSWORD", pPassword);
        set("BACKUP_SET", pUserHomeConfigDir);
        set("BACKUP_JOB", pDefaultBackupSetName);
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("BackupBlock");
        buf.append(" File='").append(getString("PATH")).append("'");
        buf.append(" SEQ='").append(getString("SEQ")).append("'");
        return buf.toString();
    }

    /**
     * Live iterator over the block list. Vector iterators are fail-fast: adding or removing blocks
     * while iterating makes the next call throw ConcurrentModificationException.
     */
    public Iterator getIterator()
    {
        return fileBlocks.iterator();
    }

    /**
     * The path of the file the request is about.
     */
    public String getPath()
    {
        return getString("PATH");
    }
}
