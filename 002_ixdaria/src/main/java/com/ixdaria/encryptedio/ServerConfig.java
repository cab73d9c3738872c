/*
 * Holds server settings read from an XML config file: protocol, host name and a list of accounts.
 * parse2 streams the file as UTF-8 into a SAX parser. Its ServerConfigHandler writes back through
 * the static setters and the account list accessor. Until then the fields keep their defaults of
 * "HTTPS", an empty host name and an empty list.
 */
package com.ixdaria.encryptedio;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ServerConfig
{
  private File configFile;

  private String language = "en";

  private String protocol = "HTTPS";

  private String hostname = "";

  private ArrayList accounts;

  public ServerConfig(File file)
  {
    accounts = new ArrayList();

    configFile = file;
  }

  public void parse2() throws IOException,
      ParserConfigurationException, SAXException
  {
    BufferedInputStream bis = new BufferedInputStream(
        new FileInputStream(configFile));

    // The finally closes the buffered stream, which also closes the file stream beneath it, even
    // when parsing fails.
    try
    {
      InputStreamReader isr = new InputStreamReader(bis, "UTF8");

      InputSource inputsource = new InputSource(isr);

      ServerConfigHandler conf_handler = new ServerConfigHandler(
          this);

      SAXParserFactory factory = SAXParserFactory.newInstance();

      // Do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      SAXParser sp = factory.newSAXParser();

      sp.parse(inputsource, conf_handler);
    }
    finally
    {
      bis.close();
    }
  }

  static String setProtocol(ServerConfig conf, String s)
  {
    return conf.protocol = s;
  }

  static String setHostname(ServerConfig conf, String s)
  {
    return conf.hostname = s;
  }

  /**
   * Returns the live list, so accounts added by the handler appear in getAccounts.
   */
  static ArrayList getAccountList(ServerConfig conf)
  {
    return conf.accounts;
  }

  public final String getHostname()
  {
    return hostname;
  }

  public final String getProtocol()
  {
    return protocol;
  }

  public ArrayList getAccounts()
  {
    return accounts;
  }
}
