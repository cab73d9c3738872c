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
 * <code>BackupContext</code> per home, in file order. Blank lines and homes whose settings
 * cannot be read are left out.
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
        if (line.trim().length() == 0) {
          continue;
        }
        try {
          contexts.add(new BackupContext(appHome.getAbsolutePath(), line));
        } catch (Exception e) {
          // a home that cannot be read is left out; the others are still scheduled
          System.err.println("[BackupContextLoader.loadAll] Home '" + line + "' left out. Reason=" + e);
        }
      }
    } finally {
      reader.close();
    }
    return contexts;
  }
}
