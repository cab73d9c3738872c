/*
 * Holds one folder of a server-side file listing in an SftIndexFile, keyed by the folder path
 * given at construction. parseTree reads UTF-8 XML with a SAX parser and a FileTreeXmlHandler that
 * is handed this tree, then commits the store. addFile and addDirWithAttributes put entries under
 * the same key, and getEntries and iterateChildren read them back. The parsing and closed flags
 * and the last XML folder and file are kept as state, reachable through the static accessors at
 * the end.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.SftIndexFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RemoteFileTree
  implements BackupNode, ReadableUnit
{
  private FileTreeXmlHandler xmlHandler;
  private boolean parsing=false;
  private static ObcRes res = ObcConfig.getRes();
  
  private boolean closed = false;
  private SftIndexFile tree;
  private String dirName;
  private String lastXmlDir;
  private String lastXmlFile;
  private String lastDir;
  private String currentFile;
  private long totalSize;
  private long fileCount;
  private BackupSetEvent event;

  public RemoteFileTree(SftIndexFile sftFileTree, String sDirName, BackupSetEvent ev)
  {
	// With debug logging on, toString is called on both the tree and the event, so neither may be
	// null then.
	if (Log.debugEnabled) {
		Log.debugMethod("FileTreeRemote", "init Tree Name:", sftFileTree.toString());
		Log.debugMethod("FileTreeRemote", "init Dir Name:", sDirName);	
		Log.debugMethod("FileTreeRemote", "init event: ", ev.toString());   
	}
    this.tree = sftFileTree;
    this.dirName = sDirName;
    this.event = ev;
  }
  
  /**
   * Builds an index store in dir named RemoteTree, passing a new FileItem and the number 15
   * straight through to SftIndexFile.
   */
  public static final SftIndexFile createFileTree(File dir)
    throws IOException
  {
	  if (Log.debugEnabled) {
		  Log.debugMethod("FileTreeRemote", "getDfltFileTable", dir.getAbsolutePath());
	 }
    return new SftIndexFile(dir, "RemoteTree", new FileItem(), 15);
  }

  public final SftIndexFile getStore()
  {
    return this.tree;
  }

  public final String getPath()
  {
    return this.dirName;
  }

  /*
   * A folder of the server's file list carries no time, attributes, fork or checksum of its own.
   */
  public final long getModifiedTime()
  {
    return 0L;
  }

  public final String getAttribute()
  {
    return "";
  }

  public final String getForkName()
  {
    return "";
  }

  public final long getChecksum()
  {
    return 0L;
  }

  public final void addFile(FileEntry3 fileEntry)
    throws IOException
  {
    // Every entry goes under this tree's own folder key, not under a key taken from the entry's
    // path.
    this.tree.putEntry(this.dirName, fileEntry);
    if (Log.debugEnabled) {
    	Log.debugMethod("FileTreeRemote", "Add File", fileEntry.getLogString());
    }
  }

  public final void addDir(BackupNode CurrNode)
    throws IOException
  {
    addDirWithAttributes(CurrNode, "", "", "", "", "");
  }

  public final void addDirWithAttributes(BackupNode CurrNode, String sFilePermit, String sExtType, String sLastModified, String sDisplayName, String sSelectList)
    throws IOException
  {    
	// Only the node's path, permission, extension type, modified string, display name and
	// selection list reach the stored FileItem. Sizes, times and the other fields are stored as
	// zero or empty, and addDir passes empty strings for all five attributes.
	String FullPath = CurrNode.getPath();
    int flag = 0;
    int type = 0;
    int permit = 1;
    long sequence = 0L;
    long count = 0L;
    long modTime = 0L;
    long size = 0L;
    long plainSize = 0L;
    long paddingSize = 0L;
    int version = 0;
    
    if (Log.debugEnabled) {
    	Log.debugMethod("FileTreeRemote", "add Dir", " sftFileTree " + this.tree.toString() + " sDirName " + this.dirName + " FullPath " + FullPath + " sFilePermit " + sFilePermit + " sExtType " + sExtType + " sLastModified " + sLastModified + " sDisplayName " + sDisplayName + " sBJob " + sSelectList);    
    }

    FileItem Fentry = new FileItem(FullPath, (short) 0, false, true, 0L, sLastModified, 0L, 0L, 0L, 0L, 0L, "", "", "", "", "",  "", sFilePermit, sExtType, 0L, sDisplayName, sSelectList, false);
    this.tree.putEntry(this.dirName, Fentry);

    if (Log.debugEnabled) {
    	Log.debugMethod("FileTreeRemote", "add Dir", Fentry.getLogString());    
	}
  }

  /**
   * Does nothing, so folders added to the store are not removed through this tree.
   */
  public final void removeDir(BackupNode CurrNode)
  {
  }

  public final Collection getEntries()
    throws IOException
  {
    return this.tree.findByKey(this.dirName);
  }

  public final void close()
    throws IOException
  {
    release();
  }

  public final synchronized void flushTree()
    throws IOException
  {
    this.tree.flush();
  }

  /**
   * Closes the store once and sets it to null, so later calls return at once. close delegates
   * here.
   */
  public final synchronized void release()
    throws IOException
  {
    if (this.tree == null)
      return;
    this.tree.close();
    this.tree = null;
  }

  public final void parseTree(InputStream ins)
    throws IOException, ParserConfigurationException, SAXException
  {
	if (Log.debugEnabled) {  
		Log.debugMethod("FileTreeRemote", "parse tree ", "begin");
    }
	if (this.tree == null) {
		if (Log.debugEnabled) {
		     Log.debugMethod("FileTreeRemote", "parse tree is Empty", "sftFileTree=null");
		}
	}
    // The store is opened on demand before any parsing.
    if (!this.tree.isOpen()) {
         this.tree.open();
    }
    try
    {
      // If a parse is already marked in progress, the call returns without reading the stream.
      if (this.parsing)
      {
        return;
      }

      // Decoding happens here as UTF-8, so the parser receives characters and any encoding named
      // in the XML declaration does not apply.
      BufferedReader reader = new BufferedReader(new InputStreamReader(ins, "UTF8"));

      InputSource input = new InputSource(reader);

      this.xmlHandler = new FileTreeXmlHandler(this, this);

      if (Log.debugEnabled) {    
    	  Log.debugMethod("FileTreeRemote", "parse", "setValidating");
      }
     
      SAXParserFactory factory = SAXParserFactory.newInstance(); 
      factory.setValidating(false);
      
      try
		{
			// Secure processing is switched on by reflection on javax.xml.XMLConstants. Any
			// failure here, or in the feature settings below, is ignored, and parsing goes ahead
			// with the factory defaults.
			Class constantsClass = Class.forName("javax.xml.XMLConstants");
			 
			if(constantsClass != null)
			{
				String FEATURE_SECURE_PROCESSING = (String)constantsClass.getField("FEATURE_SECURE_PROCESSING").get(new String());
				factory.setFeature(FEATURE_SECURE_PROCESSING, true);
			}
		}
		catch(Exception e){e = null;}

      // Keep the parser from resolving external entities and DTDs
      try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch(Exception e){e = null;}
		SAXParser parser = factory.newSAXParser();
      
      // The parsing flag is checked a second time after the parser is built.
      if (this.parsing)
      {
        return;
      }

      if (Log.debugEnabled) {
    	  Log.debugMethod("FileTreeRemote", "parse", "addListener");
      }

      // The listener stays registered on the backup set event only while parse runs, and the
      // finally block removes it even when parsing throws.
      ParseListener listener = new ParseListener(this, null);
      
      this.event.addListener(listener);
      try
      { 
        if (Log.debugEnabled) {
        	Log.debugMethod("FileTreeRemote", "parse", "parse");
        }

        parser.parse(input, this.xmlHandler);
      }
      finally
      {
        this.event.removeListener(listener);
      }
      if (this.tree == null) {
    	  if (Log.debugEnabled) {
    		  Log.debugMethod("FileTreeRemote", "parse tree flush", "sftFileTree =n ull");  
    	  }
      }
      // Entries stored during parsing are committed only after parse returns normally.
      this.tree.commit();
    }
    catch (SAXException saxEx)
    {
      // The SAX error is rethrown with the last XML folder and file, both escaped, appended to its
      // message to show where parsing stopped.
      String errMsg = saxEx.getMessage() + " LastXMLDir='" + StringUtil.escape(this.lastXmlDir) + "'" + " LastXMLFile='" + StringUtil.escape(this.lastXmlFile) + "'";

      throw new SAXException(errMsg);
    }
  }

  public final Iterator iterateChildren()
  {
    return this.tree.keyIterator(this.dirName);
  }

  public final String getLastDir()
  {
    return this.lastDir;
  }

  public final String getCurrentFile()
  {
    return this.currentFile;
  }

  public final void setCurrentFile(String sCurrentFile)
  {
    this.currentFile = sCurrentFile;
  }

  public final long getTotalSize()
  {
    return this.totalSize;
  }

  public final long getFileCount()
  {
    return this.fileCount;
  }

  // Accessors used by the parse listener and the XML handler
  static final boolean setParsing(RemoteFileTree remoteTree, boolean isIt) {
	  remoteTree.parsing = isIt;
	  return isIt;
  }
  
  static final boolean isParsing(RemoteFileTree remoteTree){
	return remoteTree.parsing;  
  }

  static final String setLastXmlDir(RemoteFileTree remoteTree, String sLastXmlDir) {
	remoteTree.lastXmlDir = sLastXmlDir;
	return sLastXmlDir;
  }
  
  static final String setLastXmlFile(RemoteFileTree remoteTree, String sLastXmlFile) {
	remoteTree.lastXmlFile = sLastXmlFile;
	return sLastXmlFile;  
  }
  
  static final BackupSetEvent getEvent(RemoteFileTree remoteTree) {
	  return remoteTree.event;  
	}

  static final SftIndexFile getTree(RemoteFileTree remoteTree) {
	  return remoteTree.tree;  
	}
  
  static final boolean isClosed(RemoteFileTree remoteTree) {
	return remoteTree.closed;  
  }
  
  static final boolean setClosed(RemoteFileTree remoteTree, boolean isClosed) {
	  remoteTree.closed = isClosed;
	  return isClosed;  
  }
}
