/*
 * Loads settings XML into a collection of items by SAX parsing a file or a stream with a
 * SettingsXmlHandler that is given this loader. Both entry points go through parseStream. Any
 * parser setup or parse failure is rethrown as an IOException that carries only the message.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxLoader
{
  private List entries;
  private List names;
  private Collection items;

  public SaxLoader()
  {
    this.entries = new ArrayList(16);
    this.names = new ArrayList(16);
    this.items = new ArrayList();
  }

  public SaxLoader(File file)
    throws IOException
  {
    this();
    // Parsing happens during construction, so a bad file makes the constructor throw.
    loadFile(file);
  }

  public final Collection getItems()
  {
    // Returns the collection itself, not a copy.
    return this.items;
  }

  public final void parseStream(InputStream input)
    throws IOException
  {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try
    {
      // External entities are not resolved while parsing
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser saxParser = factory.newSAXParser();
      DefaultHandler handler = new SettingsXmlHandler(this, null);
      saxParser.parse(input, handler);
    }
    catch (SAXException ex)
    {
      // The original exception is not chained, so only its message survives.
      throw new IOException(ex.getMessage());
    }
    catch (Exception ex) {
      throw new IOException(ex.getMessage());
    }
  }

  public final void loadFile(File file)
    throws IOException
  {
    InputStream input = null;
    try
    {
      // The stream is closed in finally whether parsing succeeds or fails.
      input = new FileInputStream(file);
      parseStream(input);
    }
    finally
    {
      if (input != null)
        input.close();
    }
  }

  /**
   * Static accessor that returns the same collection as getItems.
   */
  static final Collection itemsOf(SaxLoader loader)
  {
    return loader.items;
  }
}
