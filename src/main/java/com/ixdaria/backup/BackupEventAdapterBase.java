package com.ixdaria.backup;

import com.ixdaria.encryptedio.ConfigFile;
import com.ixdaria.encryptedio.ObcException;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Named settings kept in a file of the config.sys format; the records are read and written by
 * com.ixdaria.encryptedio.ConfigFile.
 */
public class BackupEventAdapterBase
{
  private final ConfigFile store;

  public BackupEventAdapterBase(File file)
  {
    store = new ConfigFile(file);
  }

  /**
   * Replaces the settings in memory by those of the file.
   */
  public synchronized void load()
    throws IOException, ObcException
  {
    store.load();
  }

  public synchronized void save()
    throws IOException
  {
    store.save();
  }

  public final File getFile()
  {
    return store.getFile();
  }

  public final String getSetting(String key)
  {
    return store.getAttribute(key);
  }

  /**
   * A null value removes the setting.
   */
  public final void setSetting(String key, String value)
  {
    store.setAttribute(key, value);
  }

  public final void setValue(String key, String value)
  {
    setSetting(key, value);
  }

  /**
   * The settings as Map.Entry of key and value.
   */
  public final Set getEntries()
  {
    return store.getAttributeEntries();
  }
}
