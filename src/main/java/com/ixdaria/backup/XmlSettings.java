package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The settings of custom.xml in the installation path: each child element of the root holds one
 * setting as its text, for example
 * <pre>
 * &lt;custom&gt;&lt;protocol&gt;https&lt;/protocol&gt;&lt;host&gt;backup.example.com&lt;/host&gt;&lt;port&gt;443&lt;/port&gt;&lt;/custom&gt;
 * </pre>
 * A setting that is not in the file is null.
 */
public class XmlSettings
{
  private final File file;
  private Map settings = new HashMap();

  public XmlSettings(File file)
  {
    this.file = file;
  }

  /**
   * Replaces the settings by those of the file.
   */
  public final void load()
    throws IOException,
    ParserConfigurationException,
    SAXException
  {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    Map loaded = new HashMap();
    for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element)
      {
        loaded.put(n.getNodeName(), n.getTextContent().trim());
      }
    }
    settings = loaded;
  }

  private final String getSetting(String name)
  {
    return (String)settings.get(name);
  }

  public final String getProtocol()
  {
    return getSetting("protocol");
  }

  public final String getHost()
  {
    return getSetting("host");
  }

  public final String getPort()
  {
    return getSetting("port");
  }

  public final String getLanguage()
  {
    return getSetting("language");
  }

  /**
   * Only "Y" turns profiles on.
   */
  public final boolean isProfileEnabled()
  {
    return "Y".equals(getSetting("profileEnabled"));
  }

  public final boolean isLanguageHidden()
  {
    return "Y".equals(getSetting("languageHidden"));
  }
}
