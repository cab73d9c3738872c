/*
 * A SAX callback that fills a ServerConfig. Attributes on init set the protocol and host name, and
 * each account element adds one Account to the config's list.
 */
package com.ixdaria.encryptedio;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class ServerConfigHandler extends DefaultHandler
{
  private final ServerConfig  config;

  public ServerConfigHandler(ServerConfig conf)
  {
    config = conf;
  }

  public void startElement(String nameSpaceURI, String localName, String qName, Attributes attrs)
  {
    String currentElement = localName;

    // Without namespace awareness the local name is empty, so the qualified name is used instead.
    if ("".equals(currentElement))
    {
      currentElement = qName;
    }

    if ("init".equals(currentElement))
    {
      // Unknown attributes are ignored. If an attribute repeats, the later value wins.
      for (int z = 0; attrs != null && z < attrs.getLength(); z++)
      {
        String current_attr = attrs.getQName(z);

        if ("protocol".equals(current_attr))
        {
          ServerConfig.setProtocol(config, attrs
              .getValue(z));
        }
        else if ("hostname".equals(current_attr))
        {
          ServerConfig.setHostname(config, attrs.getValue(z));
        }
      }
    }
    else if ("account".equals(currentElement))
    {
      // Missing attributes stay as empty strings, so an account element with no attributes still
      // adds an Account with four empty fields. Repeated account elements each add a separate
      // entry.
      String t_login = "";

      String t_password = "";

      String t_bsetid = "";

      String t_src = "";

      for (int z = 0; attrs != null && z < attrs.getLength(); z++)
      {
        String current_attr = attrs.getQName(z);

        if ("login".equals(current_attr))
        {
          t_login = attrs.getValue(z);
        }

        if ("password".equals(current_attr))
        {
          t_password = attrs.getValue(z);
        }

        if ("bsetid".equals(current_attr))
        {
          t_bsetid = attrs.getValue(z);
        }

        if ("src".equals(current_attr))
        {
          t_src = attrs.getValue(z);
        }
      }

      Account new_account = new Account(t_login, t_password,
          t_bsetid, t_src);

      ArrayList acc_list = ServerConfig.getAccountList(config);

      acc_list.add(new_account);
    }
  }
}
