/*
 * Reads and writes a list of job settings as a UTF-8 XML file. load empties the list and has a
 * SettingsXmlHandler, built on this store, parse the file. save has the same handler write to a
 * .tmp file beside the target and then renames that file over the target. Parse and I/O failures
 * surface as ConfigException in both methods.
 */
package com.ixdaria.obc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlFileStore
{
  private File file;
  private FileBackedSession settings;
  /**
   * This is the live list returned by getItems and appended to by addItem, so callers see later
   * loads and additions.
   */
  private ArrayList items = new ArrayList(64);

  public XmlFileStore(File paramFile, FileBackedSession paramFileBackedSession)
  {
    this.file = paramFile;
    this.settings = paramFileBackedSession;
  }

  public final void load()
    throws ConfigException
  {
    // The list is cleared before parsing, so after a failed load the previous contents are gone.
    this.items.clear();
    try
    {
      InputStreamReader localInputStreamReader = new InputStreamReader(new FileInputStream(this.file), "UTF-8");
      InputSource localInputSource = new InputSource(localInputStreamReader);
      try
      {
        SettingsXmlHandler local1 = new SettingsXmlHandler(this);
        SAXParserFactory localSAXParserFactory = SAXParserFactory.newInstance();
        // External general and parameter entities are turned off before the parser is created.
        localSAXParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        localSAXParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        localSAXParserFactory.newSAXParser().parse(localInputSource, local1);
      }
      finally
      {
        // Closing in finally releases the file even when parsing throws.
        localInputStreamReader.close();
      }
    }
    catch (ParserConfigurationException localParserConfigurationException)
    {
      throw new ConfigException(localParserConfigurationException.getMessage());
    }
    catch (SAXException localSAXException)
    {
      throw new ConfigException(localSAXException.getMessage());
    }
    catch (IOException localIOException)
    {
      throw new ConfigException(localIOException.getMessage());
    }
  }

  public final void save()
  {
    try
    {
      try
      {
        // Parent directories are created only when the target does not exist yet.
        if (!this.file.exists())
        {
          File localFile = this.file.getParentFile();
          if (localFile != null)
            localFile.mkdirs();
        }
        // Writing to path + ".tmp" leaves the existing file untouched until the new content has
        // been fully written and closed.
        File localFile = new File(this.file.getPath() + ".tmp");
        FileOutputStream localFileOutputStream = new FileOutputStream(localFile.getPath(), false);
        BufferedWriter localBufferedWriter = new BufferedWriter(new OutputStreamWriter(localFileOutputStream, "UTF8"));
        try
        {
          SettingsXmlHandler local1 = new SettingsXmlHandler(this);
          local1.writeTo(localBufferedWriter);
        }
        finally
        {
          localBufferedWriter.close();
        }
        FileUtil.prepareForReplace(this.file, 10);
        localFile.renameTo(this.file);
      }
      catch (IOException localIOException)
      {
        throw new ConfigException(localIOException.getMessage());
      }
    }
    catch (Throwable localThrowable)
    {
      // ConfigException leaves this method without being declared
      throw rethrow(localThrowable);
    }
  }

  public final Collection getItems()
  {
    return this.items;
  }

  public final void addItem(AbstractJobSetting paramAbstractJobSetting)
  {
    this.items.add(paramAbstractJobSetting);
  }

  /**
   * Throws its argument unchanged. The unchecked cast to T lets a checked Throwable pass without a
   * throws clause. The declared RuntimeException is never returned; it only lets callers write
   * "throw rethrow(t)".
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable)
    throws T
  {
    throw (T)paramThrowable;
  }
}
