/*
 * Parses an XML stream, read as UTF-8, with a non-validating SAX parser and passes events to a new
 * RemoteFileListHandler rooted at "ROOT" on each call. The static accessors let other package code
 * update the reader's last directory, last file and in-element flag while parsing runs. When
 * parsing fails, the last directory and file are appended to the error message to show where it
 * stopped.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlConfigReader {
  protected boolean stopped = false;
  private static ObcRes resources = BackupContext.getResources();
  private boolean inElement = false;
  private String lastXmlDir;
  private String lastXmlFile;
  RemoteFileListHandler handler;

  public final void parse(InputStream dataIn)
      throws IOException, ParserConfigurationException, SAXException {
    try {
      // stopped is checked before setup and again just before parsing, so a stop requested in
      // between returns without reading the stream.
      if (stopped) {
        return;
      }

      BufferedReader reader = new BufferedReader(new InputStreamReader(dataIn, "UTF8"));
      InputSource source = new InputSource(reader);
      handler = new RemoteFileListHandler(this, "ROOT");
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setValidating(false);
      // External general and parameter entities are turned off, so the parser does not fetch
      // entity content from outside the document.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      SAXParser saxParser = factory.newSAXParser();

      if (stopped) {
        return;
      }

      saxParser.parse(source, handler);
      return;
    } catch (org.xml.sax.SAXException e) {
      // The rethrown exception carries the original message followed by LastXMLDir and
      // LastXMLFile, both formatted by FileNames.formatPath.
      String s =
          e.getMessage()
              + " LastXMLDir='"
              + FileNames.formatPath(lastXmlDir)
              + "'"
              + " LastXMLFile='"
              + FileNames.formatPath(lastXmlFile)
              + "'";
      throw new SAXException(s);
    }
  }

  /**
   * These setters return the value they assign, so callers can use them inside an expression.
   */
  static final String setLastXmlFile(XmlConfigReader reader, String s) {
    return reader.lastXmlFile = s;
  }

  static final boolean setInElement(XmlConfigReader reader, boolean b) {
    return reader.inElement = b;
  }

  static final String setLastXmlDir(XmlConfigReader reader, String s) {
    return reader.lastXmlDir = s;
  }

  static final boolean isInElement(XmlConfigReader reader) {
    return reader.inElement;
  }
}
