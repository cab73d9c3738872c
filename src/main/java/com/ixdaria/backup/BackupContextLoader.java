package com.ixdaria.backup;

import com.ixdaria.obc.core.BackupContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads home.txt of the application home, one user home per line, into one
 * <code>BackupContext</code> per home, in file order.
 */
public class BackupContextLoader
{
  public static final ArrayList loadAll(File appHome)
      throws IOException, ParserConfigurationException, SAXException {
    File homeFile = new File(appHome, "home.txt");
    ArrayList contexts = new ArrayList();
    if (!homeFile.exists()) {
      return contexts;
    }
    BufferedReader reader = new BufferedReader(new FileReader(homeFile));
    try {
      String line = null;
      while ((line = reader.readLine()) != null) {
        contexts.add(new BackupContext(appHome.getAbsolutePath(), line));
      }
    } finally {
      reader.close();
    }
    return contexts;
  }
}
