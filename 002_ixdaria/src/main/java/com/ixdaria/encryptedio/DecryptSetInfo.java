/*
 * Stores and loads a backup set description in an info.xml file at
 * <bsetsPath>/files/<bsetID>/info.xml; for example, bsetsPath "/data" with id "7" gives
 * /data/files/7/info.xml. readInfo opens the file, and parseInfo checks for the DecryptSet root
 * and converts its first child through parseBackupSet. writeInfo goes the other way, writing a
 * DecryptSet element with one BackupSet child as UTF-8. A missing file yields a default entry of
 * type "FILE" instead of an error.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ObcLog;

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

public class DecryptSetInfo
{
    /**
     * Platform line separator, so written files use "\r\n" on Windows and "\n" elsewhere.
     */
    public static final String lineSeparator = System.getProperty( "line.separator" );

    public static File getFilesDir( String bsetsPath )
    {
        return new File( bsetsPath, "files" );
    }

    public static File getSetDir( String bsetsPath, String bsetID )
    {
        File filesDir = getFilesDir( bsetsPath );
        return new File( filesDir, bsetID );
    }

    public static File getInfoFile( String bsetsPath, String bsetID )
    {
        File setDir = getSetDir( bsetsPath, bsetID );
        return new File( setDir, "info.xml" );
    }

    public static BackupSetEntry2 readInfo( String bsetsPath, String bsetID )
        throws BackupException, DecryptSetException, IOException
    {
        File infoFile = getInfoFile( bsetsPath, bsetID );

        // The default entry has an empty name and version, the files directory's absolute path,
        // the requested id and type "FILE".
        if( infoFile.exists() == false )
        {
            return new BackupSetEntry2( "", getFilesDir( bsetsPath ).getAbsolutePath(), bsetID, "FILE", "" );
        }

        InputStream stream = null;
        try
        {
            stream = new BufferedInputStream( new FileInputStream( infoFile ) );
                        
            if( stream == null )
                return new BackupSetEntry2( "", getFilesDir( bsetsPath ).getAbsolutePath(), bsetID, "FILE", "" );

            // parseInfo receives the absolute files directory rather than bsetsPath itself, and
            // that directory becomes the path argument of the returned entry.
            return parseInfo( getFilesDir( bsetsPath ).getAbsolutePath(), stream );
        }
        finally
        {
            // Closed in finally so the file handle is released even when parsing throws.
            if( stream != null )
                stream.close();
        }
    }
    
    protected static BackupSetEntry2 parseInfo( String bsetsPath, InputStream stream )
        throws BackupException, DecryptSetException
    {
        XmlParser parser = new XmlParser();
        XmlDocument document = parser.parse( stream );
        // Takes the first top-level element, which checkTagName then requires to be DecryptSet.
        XmlElement element = (XmlElement) document.elements().nextElement();
        XmlParser.checkTagName( element, "DecryptSet" );

        // Only the first child is converted and returned, and later children are ignored. A
        // DecryptSet with no children gives null.
        for( Enumeration e = element.elements(); e.hasMoreElements(); )
        {
            element = (XmlElement) e.nextElement();
            return parseBackupSet( bsetsPath, element );
        }
        return null;
    }

    private static BackupSetEntry2 parseBackupSet( String bsetsPath, XmlElement element )
        throws DecryptSetException
    {
        String tagName = element.getTagName();
        // Any child tag other than BackupSet raises DecryptSetException naming the tag found.
        if( "BackupSet".equals( tagName ) == false )
        {
            throw new DecryptSetException( "[DecryptSetInfo.add] " +
                                           "Tag='" + tagName + "' encountered." );
        }
        String name = element.getAttribute( "name" );
        String id = element.getAttribute( "id" );
        String type = element.getAttribute( "type" );
        String version = element.getAttribute( "version" );

        return new BackupSetEntry2( name, bsetsPath, id, type, version );
    }
    
    public static void writeInfo( BackupSet backupSet, String bsetsPath )
        throws IOException
    {
        File infoFile = getInfoFile( bsetsPath, backupSet.getId() );
        ObcLog.log( "[DecryptSetInfo.write]", infoFile.getAbsolutePath() );
        // The FileOutputStream below replaces any existing content either way; createNewFile only
        // matters when the file is missing.
        if( FileOps.exists( infoFile ) == false )
        {
            ObcLog.log( "[DecryptSetInfo.write create new file]", infoFile.getAbsolutePath() );
            infoFile.createNewFile();
        }

        OutputStream stream = new BufferedOutputStream( new FileOutputStream( infoFile ) );
        try
        {
            // The overload closes the stream through its writer. The finally here still closes the
            // stream if that overload fails before the writer exists.
            writeInfo( backupSet, stream );
        }
        finally
        {
            stream.close();
        }
    }

    public static void writeInfo( BackupSet backupSet, OutputStream stream )
        throws IOException
    {
        // Closing the writer flushes the buffered XML and also closes the caller's stream.
        Writer writer = new BufferedWriter( new OutputStreamWriter( stream, "UTF8" ) );
        try
        {
            writeInfoXml( backupSet, writer );
        }
        finally
        {
            writer.close();
        }
    }

    protected static void writeInfoXml( BackupSet backupSet, Writer writer )
        throws IOException
    {
        // Writes name, id and type only; for name "A&B", id "7" and type "FILE" the child line is
        // <BackupSet name="A&amp;B" id="7" type="FILE"/>.
        writer.write( "<DecryptSet>" );
        writer.write( lineSeparator );
        writer.write( "<" );
        writer.write( "BackupSet" );
        writer.write( attribute( "name", backupSet.getName() ) );
        writer.write( attribute( "id", backupSet.getId() ) );
        writer.write( attribute( "type", backupSet.getType() ) );
        writer.write( "/>" );
        writer.write( lineSeparator );
        writer.write( "</DecryptSet>" );
        writer.write( lineSeparator );
    }

    private static String attribute( Object name, Object text )
    {
        // A null name yields no attribute text at all, while a null value yields an empty one such
        // as name="".
        if( name == null )
            return "";

        StringBuffer buffer = new StringBuffer( 100 );
        buffer.append( " " ).append( name.toString() ).append( "=\"" );
        if( text != null )
            buffer.append( StringUtil.escapeXml( text.toString() ) );
        buffer.append( "\"" );
        return buffer.toString();
    }
}
