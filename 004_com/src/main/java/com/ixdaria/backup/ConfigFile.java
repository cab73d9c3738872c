/*
 * Holds string settings as name-value pairs in one map, seeded with defaults and optionally
 * overlaid by load from a file of name=value lines. The typed helpers read and write fixed keys in
 * that same map, and passing null to setAttribute deletes a key instead of storing it.
 */
package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class ConfigFile {

  private HashMap attributes;
  public File file;

  /**
   * The defaults are in place before any load, so getters return them when load is never called or
   * the file omits a key.
   */
  public ConfigFile(File file) {
    this.file = file;

    attributes = new HashMap();

    attributes.put("app.system.ui.vm.opt.xms", "32");
    attributes.put("app.system.ui.vm.opt.xmx", "384");
    attributes.put("app.system.common.format.datetime.hourinday", "true");
    attributes.put("app.system.product.name", "acb");
  }

  public final void setAttribute(String name, String value) {
    if (value == null) {
      removeAttribute(name);
      return;
    }

    attributes.put(name, value);
  }
  
  public final String getAttribute(String name) {
    return (String) attributes.get(name);
  }

  public final Object removeAttribute(String name) {
    return (String) attributes.remove(name);
  }

  /**
   * Loading adds to the map without clearing it: file entries replace defaults or earlier values
   * with the same name.
   */
  public final void load() throws IOException {
    readFile();
  }

  /**
   * Each line splits at its first '=', so "a=b=c" gives name "a" and value "b=c", with no
   * trimming. A line with no '=', including an empty one, ends the load with an IOException, and
   * the entries read before it stay in the map.
   */
  private final void readFile() throws IOException {
    if (!file.exists()) {
      throw new IOException("File \"" + file.getName() + "\" does not exist.");
    }

    FileInputStream fis = new FileInputStream(file);
    try {
      // No charset is given, so the platform default charset is used.
      BufferedReader br = new BufferedReader(new InputStreamReader(fis));
      String line;

      while ((line = br.readLine()) != null) { // read by line
        int p = line.indexOf("=");
        if (p == -1) {
          throw new IOException("[ConfigFile.readAttrib] Character '=' not found ");
        }

        String name = line.substring(0, p);
        String value = line.substring(p + 1);

        try {
          putAttribute(name, value);
        } catch (Exception e) { // skip an attribute that cannot be stored
        }
      }
    } finally {
      fis.close(); // close fis
    }
  }

  private final void putAttribute(String name, String value) throws IOException {
    if (name == null) {
      throw new IOException("[ConfigFile.readAttrib] Attribute is null.");
    }
    attributes.put(name, value);
  }

  public final void setVmMinHeap(String minHeap) {
    setAttribute("app.system.ui.vm.opt.xms", minHeap);
  }

  public final void setVmMaxHeap(String maxHeap) {
    setAttribute("app.system.ui.vm.opt.xmx", maxHeap);
  }

  public final boolean isHourInDayFormat() {
    // return true to use Hour in Day
    return "true".equalsIgnoreCase(getAttribute("app.system.common.format.datetime.hourinday"));
  }

  public final String getProductName() {
    return getAttribute("app.system.product.name");
  }

}
