package com.ixdaria.obc;

import com.ixdaria.backup.BackupSetInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;

/**
 * BackupSetInfoStore provides methods to load and save the information file of a backup set
 * (<code>info.xml</code>) using the file system.
 */
public class BackupSetInfoStore
{
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Layout is backupSetPath/files/backupSetId/info.xml, e.g. "/data" and "123" give
     * /data/files/123/info.xml.
     */
    public static final File getFilesDir(String backupSetPath)
    {
        return new File(backupSetPath, "files");
    } // getFilesDir

    public static final File getBackupSetDir(String backupSetPath, String backupSetId)
    {
        return new File(getFilesDir(backupSetPath), backupSetId);
    } // getBackupSetDir

    public static final File getInfoFile(String backupSetPath, String backupSetId)
    {
        return new File(getBackupSetDir(backupSetPath, backupSetId), "info.xml");
    }

    /**
     * A missing info file is not an error: it yields a set with an empty name and type "FILE". In
     * both cases the returned path is the absolute files directory, not backupSetPath.
     */
    public static final DecryptSetInfo loadBackupSetInfo(String backupSetPath, String backupSetId)
            throws XmlParseException, BackupSetException, IOException
    {
        InputStream inputStream = null;

        File infoFile = getInfoFile(backupSetPath, backupSetId);
        if (!infoFile.exists())
        {
            return new DecryptSetInfo("", getFilesDir(backupSetPath).getAbsolutePath(), backupSetId, "FILE");
        }
        FileInputStream fileInputStream = new FileInputStream(infoFile);
        inputStream = new BufferedInputStream(fileInputStream);

        // The stream is closed even when parsing throws.
        try
        {
            return inputStream == null ? new DecryptSetInfo("", getFilesDir(backupSetPath)
                    .getAbsolutePath(), backupSetId, "FILE") : parseBackupSetInfo(getFilesDir(
                    backupSetPath).getAbsolutePath(), inputStream);
        } // try
        finally
        {
            // Close the input stream
            if (inputStream != null)
                inputStream.close();
        } // finally
    } // loadBackupSetInfo

    /**
     * The document's first top-level node must be a DecryptSet element. Only its first child is
     * read, and it must be BackupSet. Returns null when DecryptSet has no children.
     */
    protected static final DecryptSetInfo parseBackupSetInfo(String backupSetPath,
            InputStream inputStream) throws XmlParseException, BackupSetException
    {
        new XmlNodeHelper();
        // Parse the XML document from the stream
        XmlElement element = (XmlElement) (XmlNodeHelper.parse(inputStream).getChildren()).nextElement();
        // Expect the DecryptSet root element
        XmlNodeHelper.checkTag(element, "DecryptSet");

        // Parse the children of the root element
        Enumeration nodes = element.getChildren();

        // Only the first child is processed
        while (nodes.hasMoreElements())
        {
            // Extract the next node
            XmlElement node = (XmlElement) nodes.nextElement();

            return parseBackupSetElement(backupSetPath, node);
        } // while  
        return null;
    } // parseBackupSetInfo

    private static final DecryptSetInfo parseBackupSetElement(String backupSetPath, XmlElement element)
            throws BackupSetException
    {
        // Extract the tag and check if it is valid

        String tag = element.getTag();
        // Any other tag fails the whole load rather than being skipped.
        if (!"BackupSet".equals(tag))
        {
            throw new BackupSetException("[DecryptSetInfo.add] Tag='" + tag + "' encountered.");
        } // if

        // Extract the name, id and type of the backup set
        String name = element.getAttribute("name");
        String id = element.getAttribute("id");
        String type = element.getAttribute("type");
        return new DecryptSetInfo(name, backupSetPath, id, type);
    } // parseBackupSetElement 

    /**
     * Creates info.xml if absent; otherwise FileOutputStream truncates it. The parent directory is
     * not created here.
     */
    public static final void saveBackupSetInfo(BackupSetInfo list, String backupSetPath)
            throws IOException
    {
        File infoFile = getInfoFile(backupSetPath, list.getId());

        if (!FileUtil.exists(infoFile))
        {
            infoFile.createNewFile();
        } // if    
        OutputStream outputStream = null;
        FileOutputStream fileOutputStream = new FileOutputStream(infoFile);
        outputStream = new BufferedOutputStream(fileOutputStream);

        try
        {
            writeBackupSetInfo(list, outputStream);
        } // try
        finally
        {
            outputStream.close();
        } // finally 
    } // saveBackupSetInfo

    /**
     * Written as UTF-8. Closing the writer also closes out, so the caller's stream cannot be used
     * afterwards.
     */
    public static final void writeBackupSetInfo(BackupSetInfo list, OutputStream out)
            throws IOException
    {
        // Prepare the output stream
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, "UTF8"));
        try
        {
            // Write the list
            writeBackupSetXml(list, writer);
        } // try
        finally
        {
            writer.close();
        } // finally
    } // writeBackupSetInfo 

    /**
     * Produces the shape parseBackupSetInfo reads: DecryptSet, one empty BackupSet element with
     * name, id and type, then the closing tag. Each is followed by the platform line separator. No
     * XML declaration is written.
     */
    protected static final void writeBackupSetXml(BackupSetInfo list, Writer out)
            throws IOException
    {
        // Write the DecryptSet element

        out.write("<" + "DecryptSet" + ">");

        out.write(LINE_SEPARATOR);

        {
            out.write("<" + "BackupSet" + xmlAttribute("name", list.getName()) +
                    xmlAttribute("id", list.getId()) +
                    xmlAttribute("type", list.getType()) + "/>");
            out.write(LINE_SEPARATOR);

        }

        out.write("</" + "DecryptSet" + ">");
        out.write(LINE_SEPARATOR);
    } // writeBackupSetXml 

    //
    // Helper methods
    //

    /**
     * Returns the xml property of the specified name and value. This should only be used by the
     * write methods to ensure the correctness of the resulting xml.
     * If <code>name</code> is <code>null</code>, then returns an empty buffer so no attribute
     * gets added. If value is <code>null</code>, then it is set to the empty string.
     * <p>
     * Note: This method does not validate if name is a valid XML attribute name.
     */
    private static final String xmlAttribute(Object name, Object value)
    {
        // The result starts with a space so it can follow a tag name directly, e.g. name "id" with
        // a null value gives ` id=""`.
        if (name == null)
        {
            return "";
        }
        StringBuffer buffer = new StringBuffer(100);
        buffer.append(" ");
        buffer.append(name.toString());
        buffer.append("=\"");
        if (value != null)
        {
            buffer.append(StringEscaper.escapeXml(value.toString()));
        }
        buffer.append("\"");

        return buffer.toString();

    }

}
