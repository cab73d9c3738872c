/*
 * Holds a remote backup listing in an SftIndexFile and fills it by parsing a UTF-8 XML stream.
 * addFile and addDirEntry store entries under this tree's dirName key, which is also the key
 * listChildren and iterateChildren read. parseTree clears the table, runs a SAX parser with a
 * FileTreeHandler that receives this tree, keeps a ParseEventListener on the event source for the
 * duration, and then flushes the table. Package-level static accessors let other classes in the
 * package read and set the parse state, the lock flag, and the last directory and file, which
 * appear in parse error messages. After release nulls the table, methods that use it throw
 * NullPointerException, except release itself and getDirectory.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RemoteFileTree implements FileListNode, DeltaConfig
{
    /**
     * Becomes null after release. The null check in release makes repeated release or close calls
     * return immediately.
     */
    private SftIndexFile fileTable; // sft file handler

    private String dirName;

    private String parentPath;

    /**
     * Set only through setLastXmlDir and setLastXmlFile, and read only when parseTree rewraps a
     * SAXException.
     */
    private String lastXmlDir; // the last xml dir

    private String lastXmlFile; // the last xml file

    private boolean locked = false;

    /**
     * When true, parseTree still clears the table but returns before parsing.
     */
    private boolean parsed = false;

    /**
     * extType backs getDisplayName and setDisplayName; sizeMin backs getSize; sizeMax backs
     * getModifiedTime.
     */
    private String extType;

    private long sizeMin;

    private long sizeMax;

    private BackupSetEvent eventSource;

    private FileTreeHandler saxHandler;

    private static ObcRes resources = BackupContext.getResources();

    /**
     * With debugging on, the constructor calls toString on the table and the event, so a null for
     * either throws there. With debugging off, nulls are stored as given.
     */
    public RemoteFileTree(SftIndexFile sftFileTree, String dirName,
        BackupSetEvent event)
    {
        if (IdMapping.debugEnabled)
        {
            IdMapping.debugMethod("FileTreeRemote", "init Tree Name:",
                sftFileTree.toString());
            IdMapping.debugMethod("FileTreeRemote", "init Dir Name:",
                dirName);
            IdMapping.debugMethod("FileTreeRemote", "init event: ",
                event.toString());
        }
        fileTable = sftFileTree;
        this.dirName = dirName;
        eventSource = event;
    }

    public final static SftIndexFile createFileTable(File file)
        throws BackupException
    {
        if (IdMapping.debugEnabled)
            IdMapping.debugMethod("FileTreeRemote", "getDfltFileTable",
                file.getAbsolutePath());
        // Each call builds a new SftIndexFile over the given file; nothing is cached.
        SftIndexFile sftFileTree = new SftIndexFile(file, "RemoteTree",
            new FileBase(), 15);
        return sftFileTree;
    }

    public final SftIndexFile getDirectory()
    {
        return this.fileTable;
    }

    public final String getName3()
    {
        return dirName;
    }

    public final void addFile(BackupFile file) throws IOException
    {
        // Because entries go under dirName, the key listChildren and iterateChildren read, a file
        // added here is listed by this tree.
        fileTable.putEntry(dirName, file);
        if (IdMapping.debugEnabled)
            IdMapping.debugMethod("FileTreeRemote", "Add File", file
                .getFileName());
    }

    /**
     * Records the child as a directory entry with every descriptive string empty.
     */
    public final void addChild(FileListNode child) throws IOException
    {
        String sFilePermit = "";
        String sExtType = "";
        String sLastModified = "";
        String sDisplayName = "";
        String sBJob = "";

        addDirEntry(child, sFilePermit, sExtType, sLastModified, sDisplayName,
            sBJob);
    }

    public final void addDirEntry(FileListNode child, String sFilePermit,
        String sExtType, String sLastModified, String sDisplayName,
        String sBJob) throws IOException
    {
        // Only the child's name comes from the child. The stored entry has zero size, time and
        // origin, plus the strings passed in.
        String fullPath = child.getName3();
        int SA = 0;
        int FA = 0;
        int FileLevel = 1;
        long modifiedTime = 0;
        long totalSize = 0;
        long mailId = 0;
        long origin = 0;
        long folderId = 0;
        long taskId = 0;
        int nodeType = 0;

        if (IdMapping.debugEnabled)
        {
            IdMapping.debugMethod(
                "FileTreeRemote",
                "add Dir",
                " sftFileTree " + fileTable.toString() + " sDirName "
                    + dirName + " FullPath " + fullPath + " sFilePermit "
                    + sFilePermit + " sExtType " + sExtType
                    + " sLastModified " + sLastModified + " sDisplayName "
                    + sDisplayName + " sBJob " + sBJob);
        }
        BackupFile file = new FileBase(fullPath, (short) 0, false, true,
            modifiedTime, sLastModified, totalSize, 0, 0, 0, 0, "", "", "",
            "", "", "", sFilePermit, sExtType, origin, sDisplayName, sBJob,
            false);
        fileTable.putEntry(dirName, file);
        if (IdMapping.debugEnabled)
            IdMapping.debugMethod("FileTreeRemote", "add Dir", file.getFileName());
    }

    public final void removeChild(FileListNode child) {}

    /** Get all files and directories within this directory */
    public final Collection listChildren() throws IOException
    {
        return fileTable.findByKey(dirName);
    }

    public final void close() throws IOException
    {
        release();
    }

    /**
     * flush and release are synchronized on this tree, so a release cannot run while a commit is
     * in progress.
     */
    public final synchronized void flush() throws IOException
    {
        fileTable.commit();
    }

    public final synchronized void release() throws IOException
    {
        if (fileTable == null)
        {
            return;
        }
        fileTable.release();

        fileTable = null;
    }

    //parse the downloaded remote xml
    public final void parseTree(InputStream in) throws IOException,
        ParserConfigurationException,
        SAXException
    {

        if (IdMapping.debugEnabled)
            IdMapping.debugMethod("FileTreeRemote", "parse tree ", "begin");
        // This check only logs. If the table was released, the isEmpty call below throws
        // NullPointerException.
        if (fileTable == null && IdMapping.debugEnabled)
        {
            IdMapping.debugMethod("FileTreeRemote", "parse tree is Empty",
                "sftFileTree=null");
        }
        // The table is cleared before the parsed check. Calling parseTree again after the tree is
        // marked parsed therefore leaves it empty without reparsing.
        if (!fileTable.isEmpty())
        {
            fileTable.clear();
        }

        BufferedReader input = null;

        try
        {

            if (parsed)
            {
                return;
            }

            // The parser receives a Reader, so the stream is always decoded as UTF-8 whatever
            // encoding the XML declaration names.
            input = new BufferedReader(new InputStreamReader(in, "UTF8"));
            InputSource source = new InputSource(input);

            // A new handler is created for each parse, given this tree twice, and kept in
            // saxHandler.
            saxHandler = new FileTreeHandler(this, this);
            if (IdMapping.debugEnabled)
                IdMapping.debugMethod("FileTreeRemote", "parse",
                    "setValidating");

            // parse data using sax
            SAXParserFactory spf = SAXParserFactory.newInstance();

            spf.setValidating(false);
            try
            {
                // FEATURE_SECURE_PROCESSING is looked up by reflection so that the code still runs
                // where javax.xml.XMLConstants is absent; any failure just skips the feature.
                // Reading a static field ignores the object passed to get.
                Class secureClass = Class.forName("javax.xml.XMLConstants");
                if (secureClass != null)
                {
                    Field secureProField = secureClass.getField("FEATURE_SECURE_PROCESSING");
                    Object value = secureProField.get(new String());

                    spf.setFeature((String) value, true);
                }
            }
            catch (Exception exOnly) {}
            // do not resolve external entities
            try
            {
                // Turns off external entities and external DTD loading. If the factory rejects one
                // of these features, the exception skips the remaining ones in this block.
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (Exception exOnly) {}

            SAXParser parser = spf.newSAXParser();
            // parsed is checked again, so the method returns before registering the listener if
            // the flag was set meanwhile.
            if (parsed) return;

            if (IdMapping.debugEnabled)
                IdMapping.debugMethod("FileTreeRemote", "parse",
                    "addListener");
            // The listener is added only for this parse and removed in finally, so a failing parse
            // does not leave it attached to the event source.
            ParseEventListener listener = new ParseEventListener(this, null);

            eventSource.addListener(listener);

            try
            {
                if (IdMapping.debugEnabled)
                    IdMapping.debugMethod("FileTreeRemote", "parse",
                        "parse");

                parser.parse(source, saxHandler);
            }
            finally
            {
                eventSource.removeListener(listener);
            }

            // Like the earlier check, this one only logs. The flush that follows runs only after a
            // successful parse; on a SAXException it is skipped.
            if (fileTable == null && IdMapping.debugEnabled)
            {
                IdMapping.debugMethod("FileTreeRemote",
                    "parse tree flush", "sftFileTree =n ull");
            }
            // flush the file buffer
            fileTable.flush();
        }
        catch (SAXException ex)
        {
            // Parse errors are rethrown as a new SAXException whose message adds the last
            // directory and file, e.g. "msg LastXMLDir='a' LastXMLFile='b'"; only the message is
            // carried over. IOException and ParserConfigurationException pass through unchanged.
            String warnMsg = ex.getMessage() + " LastXMLDir=" + "'"
                + StringUtil.toPrintable(lastXmlDir) + "' " + "LastXMLFile="
                + "'" + StringUtil.toPrintable(lastXmlFile) + "'";
            throw new SAXException(warnMsg);
        }

    }

    public final Iterator iterateChildren()
    {
        return fileTable.keyIterator(dirName);
    }

    public final String getPath()
    {
        return parentPath;
    }

    public final String getDisplayName()
    {
        return extType;
    }

    public final void setDisplayName(String displayName)
    {
        extType = displayName;
    }

    public final long getSize()
    {
        return sizeMin;
    }

    public final long getModifiedTime()
    {
        return sizeMax;
    }

    // static accessors for the tree's state
    static final boolean setParsed(RemoteFileTree tree, boolean parsed)
    {
        // Like each setter below, this returns the value it stored, so a caller can assign and
        // test in one expression.
        tree.parsed = parsed;
        return parsed;
    }

    static final boolean isParsed(RemoteFileTree tree)
    {
        return tree.parsed;
    }

    static final String setLastXmlFile(RemoteFileTree tree, String lastXmlFile)
    {
        tree.lastXmlFile = lastXmlFile;
        return lastXmlFile;
    }

    static final BackupSetEvent getEventSource(RemoteFileTree tree)
    {
        return tree.eventSource;
    }

    static final boolean setLocked(RemoteFileTree tree, boolean locked)
    {
        tree.locked = locked;
        return locked;
    }

    static final SftIndexFile getFileTable(RemoteFileTree tree)
    {
        return tree.fileTable;
    }

    static final String setLastXmlDir(RemoteFileTree tree, String lastXmlDir)
    {
        tree.lastXmlDir = lastXmlDir;
        return lastXmlDir;
    }

    static final boolean isLocked(RemoteFileTree tree)
    {
        return tree.locked;
    }

}
