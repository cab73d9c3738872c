/*
 * Entry backed by an XML file. load parses the file with SAX through an XmlHandler, which fills
 * the six collections through the static accessors. save has an XmlHandler write the current state
 * as UTF-8 to a ".tmp" file and then renames that file over the real one. The valid flag,
 * description and flags are plain stored values that load and save do not touch directly.
 */
package com.ixdaria.obc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class RpsSendJobImpl
    extends AbstractFileSet
{
    private FileBackedSession session;
    private File file;
    private short flags;
    
    /**
     * Each collection starts empty; the getters return these same instances, so callers and the
     * XML handler change them in place.
     */
    private Collection children = new ArrayList( 10 );
    private Collection items = new ArrayList( 10 );
    private Collection entries = new ArrayList( 10 );
    private Collection records = new ArrayList( 10 );
    private Collection files = new ArrayList( 10 );
    private Collection folders = new ArrayList( 10 );
    
    private boolean valid = false;
    
    private String description = "";
    
    /**
     *  Creates an entry backed by a file.
     *  
     *  @param file       the file holding the entry.
     *  @param session    the session associated with the file.
     */
    public RpsSendJobImpl( File file, FileBackedSession session )
    {
        this.session = session;
        this.file = file;
    }
    
    /**
     * Gets the session of this entry.
     * 
     * @return the session.
     */
    public final FileBackedSession getRoot()
    {
        return session; 
    }
    
    /**
     * Accepts any user name and password.
     * 
     * @param userName  the user name to authenticate against.
     * @param password  the password to authenticate against.
     * @return true
     */
    public final boolean authenticate( String userName, String password )
    {
    	return true;
    }
    
    public final Collection getChildren()
    {
        return children;
    }
    
    public final Collection getItems()
    {
        return items;
    }
    
    public final Collection getEntries()
    {
        return entries;
    }
    
    public final Collection getRecords()
    {
        return records;
    }
    
    public final Collection getFiles()
    {
        return files;
    }
    
    public final Collection getFolders() 
    {
        return folders;
    }
    
    /**
     * Sets a flag to whether this entry is valid or not.
     * 
     * @param valid true if this entry is still valid.
     */
    public final void setValid( boolean valid )
    {
        this.valid = valid;
    }
    
    /**
     * Checks to see if this entry is still valid.
     * 
     * @return true if it is still valid.
     */
    public final boolean isValid()
    {
        return valid;
    }
    
    public final String getDescription()
    {
        return description;
    }
    
    public final void setDescription( String description )
    {
        this.description = description;
    }
    
    public final void load()
        throws LocalizedException2
    {
        try {
            // The reader is closed even if parsing fails. A missing file and other read errors are
            // both wrapped in LocalizedException2 with the original message.
            Reader reader = new FileReader( file );
            try {
                load( reader );
            }
            finally {
                reader.close();
            }
        }
        catch ( FileNotFoundException ex ) {
            throw new LocalizedException2( ex.getMessage() );
        }
        catch ( IOException ex ) {
            throw new LocalizedException2( ex.getMessage() );
        }
    }
    
    public final void load( Reader reader )
        throws LocalizedException2
    {
        try {
            InputSource inputSource = new InputSource( reader );
            XmlHandler xmlHandler = new XmlHandler( this );
            
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Turns off resolution of external general and parameter entities before any parsing
            // starts.
            parserFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            parserFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            // The parse drives the handler's callbacks, which add the parsed content to this
            // entry's collections.
            parserFactory.newSAXParser().parse( inputSource, xmlHandler );
        }
        catch ( ParserConfigurationException ex ) {
            throw new LocalizedException2( ex.getMessage() );
        }
        catch ( SAXException ex ) {
            throw new LocalizedException2( ex.getMessage() );
        }
        catch ( IOException ex ) {
            throw new LocalizedException2( ex.getMessage() );
        }
    }
    
    public final void save()
        throws LocalizedException2
    {
        try {
        	// Parent directories are created only when the target file does not exist yet.
        	if ( !file.exists() ) {
        		File parentDir = file.getParentFile();
        		
        		if ( parentDir != null ) {
        			parentDir.mkdirs();
        		}
        	}

        	// The content goes to a sibling file first; for example, "job.xml" is written as
        	// "job.xml.tmp", and opening with false truncates any earlier temp file.
        	File tmpFile = new File( file.getPath() + ".tmp" );
            FileOutputStream opStream = new FileOutputStream( tmpFile.getPath(), false );
            Writer ouputStreamWriter = new BufferedWriter( new OutputStreamWriter( opStream, "UTF8" ) );
            
            try {
                XmlHandler handler = new XmlHandler( this );
                handler.write( ouputStreamWriter );
            }
            finally {
            	// Closing the buffered writer flushes it and closes the file stream, even if the
            	// handler throws.
            	ouputStreamWriter.close();
            }
            
            FileUtil.setPermissions(file, 10);
            
            // replace the old file with the newly written one
            if ( !tmpFile.renameTo( file ) ) {
                file.delete();
                if ( !tmpFile.renameTo( file ) ) {
                    throw new IOException( "Unable to rename " + tmpFile.getPath() + " to " + file.getPath() );
                }
            }
        }
        catch ( IOException ex ) { 
        	throw new LocalizedException2( ex.getMessage() );
        }
    }
    
    public final void setFlags( short flags )
    {
        this.flags = flags;
    }
    
    public final short getFlags()
    {
        return flags;
    }
    
    // accessors for the XML handler
    
    static final Collection filesOf( RpsSendJobImpl job )
    {
        return job.files;
    }
    
    static final Collection itemsOf( RpsSendJobImpl job )
    {
        return job.items;
    }
    
    static final Collection recordsOf( RpsSendJobImpl job )
    {
        return job.records;
    }
    
    static final Collection childrenOf( RpsSendJobImpl job )
    {
        return job.children;
    }
    
    static final Collection foldersOf( RpsSendJobImpl job )
    {
        return job.folders;
    }
    
    static final Collection entriesOf( RpsSendJobImpl job )
    {
        return job.entries;
    }
    
}
