package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** <p>Configuration file holding the logon, proxy and backup set
 ** encryption settings of the backup client.
 */
public class ConfigurationFile
  extends BackupEventAdapterBase
{
  // The installation path of the client this file belongs to; it is not kept in the file.
  private String rootPath = null;

  /**
   ** Creates the data handler for the configuration file.
   **
   ** @param  filename           the file holding the configuration data.
   */
  public ConfigurationFile(File filename)
  {
    super(filename);
  }

  /**
   ** Returns the logon user name.
   **
   ** @return                   the logon user name.
   */
  public final String getId()
  {
    // Setting keys are the names stored in the file. Renaming one leaves the values in existing
    // files unread.
    return getSetting("ID");
  }

  public final String getUserId()
  {
    return getId();
  }

  /**
   ** Sets the logon user name.
   **
   ** @param  id                   the logon user name to
   **                              be kept in the configuration file.
   */
  public final void setId(String id)
  {
    setSetting("ID", id);
  }

  /**
   ** Returns the logon password.
   **
   ** @return                   the logon password.
   */
  public final String getPassword()
  {
    return getSetting("PWD");
  }

  /**
   ** Sets the logon password.
   **
   ** @param  pwd                the logon password.
   */
  public final void setPassword(String pwd)
  {
    setSetting("PWD", pwd);
  }

  /**
   ** Returns the key the default encryption takes: the logon password, as "PWD" encryption does.
   **
   ** @return                   the default encrypting key.
   */
  public final String getEncryptionKey()
  {
    return getPassword();
  }

  /**
   ** Returns the language locale.
   **
   ** @return                   the language locale.
   */
  public final String getLanguage()
  {
    return getSetting("LANG");
  }

  /**
   ** Sets the language locale.
   **
   ** @param  lang               the language locale.
   */
  public final void setLanguage( String lang )
  {
    setSetting("LANG", lang);
  }

  /**
   ** Returns the host name.
   **
   ** @return                   the host name.
   */
  public final String getHost()
  {
    return getSetting("HOST");
  }

  /**
   ** Sets the host name.
   **
   ** @param  host              the host name.
   */
  public final void setHost(String host)
  {
    setSetting("HOST", host);
  }

  /**
   ** Returns the host connection protocol.
   **
   ** @return                   the host connection protocol.
   */
  public final String getProtocol()
  {
    return getSetting("PROTOCOL");
  }

  /**
   ** Sets the host connection protocol.
   **
   ** @param  protocol          the host connection protocol.
   */
  public final void setProtocol(String protocol)
  {
    setSetting("PROTOCOL", protocol);
  }

  /**
   ** Returns the HTTP proxy host name.
   **
   ** @return                   the HTTP proxy host name.
   */
  public final String getHttpProxyHost()
  {
    // These four keys share their names with the standard Java networking proxy properties.
    return getSetting("http.proxyHost");
  }

  /**
   ** Sets the HTTP proxy host name.
   **
   ** @param  host              the HTTP proxy host name.
   */
  public final void setHttpProxyHost(String host)
  {
    setSetting("http.proxyHost", host);
  }

  /**
   ** Returns the HTTP proxy port number.
   **
   ** @return                   the HTTP proxy port number.
   */
  public final String getHttpProxyPort()
  {
    return getSetting("http.proxyPort");
  }

  /**
   ** Sets the HTTP proxy port number.
   **
   ** @param  port              the HTTP proxy port number.
   */
  public final void setHttpProxyPort(String port)
  {
    setSetting("http.proxyPort", port);
  }

  /**
   ** Returns the HTTPS proxy host name.
   **
   ** @return                   the HTTPS proxy host name.
   */
  public final String getHttpsProxyHost()
  {
    return getSetting("https.proxyHost");
  }

  /**
   ** Sets the HTTPS proxy host name.
   **
   ** @param  host              the HTTPS proxy host name.
   */
  public final void setHttpsProxyHost(String host)
  {
    setSetting("https.proxyHost", host);
  }

  /**
   ** Returns the HTTPS proxy port number.
   **
   ** @return                   the HTTPS proxy port number.
   */
  public final String getHttpsProxyPort()
  {
    return getSetting("https.proxyPort");
  }

  /**
   ** Sets the HTTPS proxy port number.
   **
   ** @param  port              the HTTPS proxy port number.
   */
  public final void setHttpsProxyPort(String port)
  {
    setSetting("https.proxyPort", port);
  }

  /**
   ** Returns the SOCKS4 proxy host name.
   **
   ** @return                   the SOCKS4 proxy host name.
   */
  public final String getSock4Host()
  {
    // The SOCKS keys keep the "SOCK" spelling. The stored names must match exactly.
    return getSetting("SOCK4_HOST");
  }

  /**
   ** Sets the SOCKS4 proxy host name.
   **
   ** @param  host              the SOCKS4 proxy host name.
   */
  public final void setSock4Host( String host )
  {
    setSetting("SOCK4_HOST", host);
  }

  /**
   ** Returns the SOCKS4 proxy port number.
   **
   ** @return                   the SOCKS4 proxy port number.
   */
  public final String getSock4Port()
  {
    return getSetting("SOCK4_PORT");
  }

  /**
   ** Sets the SOCKS4 proxy port number.
   **
   ** @param  port              the SOCKS4 proxy port number.
   */
  public final void setSock4Port(String port)
  {
    setSetting("SOCK4_PORT", port);
  }

  /**
   ** Returns the SOCKS5 proxy host name.
   **
   ** @return                   the SOCKS5 proxy host name.
   */
  public final String getSock5Host()
  {
    return getSetting("SOCK5_HOST");
  }

  /**
   ** Sets the SOCKS5 proxy host name.
   **
   ** @param  host              the SOCKS5 proxy host name.
   */
  public final void setSock5Host(String host)
  {
    setSetting("SOCK5_HOST", host);
  }

  /**
   ** Returns the SOCKS5 proxy port number.
   **
   ** @return                   the SOCKS5 proxy port number.
   */
  public final String getSock5Port()
  {
    return getSetting("SOCK5_PORT");
  }

  /**
   ** Sets the SOCKS5 proxy port number.
   **
   ** @param  port              the SOCKS5 proxy port number.
   */
  public final void setSock5Port(String port)
  {
    setSetting("SOCK5_PORT", port);
  }

  /**
   ** Returns the proxy user name.
   **
   ** @return                   the proxy user name.
   */
  public final String getProxyUsername()
  {
    return getSetting("PROXY_USERNAME");
  }

  /**
   ** Sets the proxy user name.
   **
   ** @param  username          the proxy user name.
   */
  public final void setProxyUsername(String username)
  {
    setSetting("PROXY_USERNAME", username);
  }

  /**
   ** Returns the proxy password.
   **
   ** @return                   the proxy password.
   */
  public final String getProxyPassword()
  {
    return getSetting("PROXY_PASSWORD");
  }

  /**
   ** Sets the proxy password.
   **
   ** @param  password          the proxy password.
   */
  public final void setProxyPassword(String password)
  {
    setSetting("PROXY_PASSWORD", password);
  }

  /**
   ** Sets the encryption settings of a backup set in the
   ** configuration file.
   *
   ** @param  setName            the name of the backup set setting
   **                            to add or to update.
   ** @param  cryptoSettings     the encryption settings of the backup set.
   **                            If passed in as <code>null</code> the set
   **                            is removed.
   **
   */
  public final void setBackupSetConfig(String setName, CryptoSettings cryptoSettings)
  {
    // Each backup set is stored under "BSET-" plus its name. getBackupSets strips the same prefix,
    // so both must stay in step.
    String       key = "BSET-" + setName;
    if (cryptoSettings == null)
    {
      // remove the backup set
      setSetting(key, null);
      return;
    }

    // set the backup set
    StringBuffer cfg = new StringBuffer();
    cfg.append(cryptoSettings.getPadding()).append(",");
    cfg.append(cryptoSettings.getAlgorithm());
    // A 128-bit key size is written with no suffix. The reader falls back to 128 when no "-" is
    // present, so both sides must agree on that default.
    cfg.append(cryptoSettings.isKeySize128() ? "" : "-" + cryptoSettings.getKeySizeString());
    cfg.append(",");
    cfg.append(cryptoSettings.getMode()).append(",");
    // The password goes last, so it may itself contain commas. The reader takes everything after
    // the third comma.
    cfg.append(cryptoSettings.getPassword());
    setSetting(key, cfg.toString());
  }

  /**
   ** Returns the encryption settings of a backup set.
   *
   ** @param  setName            the name of the backup set.
   **
   ** @return                    the encryption settings of the backup set
   **                            configured in the configuration file.
   */
  public final CryptoSettings getBackupSet( String setName )
  {
    Map    backupSets = getBackupSets();
    return (CryptoSettings)backupSets.get(setName);
  }

  public final boolean hasBackupSetName(String id)
  {
    return getBackupSet(id) != null;
  }

  /**
   ** Returns the encryption settings of all backup sets kept in the
   ** configuration file, keyed by backup set name.
   *
   ** @return                    the encryption settings of all backup sets,
   **                            or <code>null</code> if an entry is malformed.
   */
  public final Map getBackupSets()
  {
    // set when a stored setting was rewritten, so the file has to be saved
    boolean    keySizeFixed = false;

    Map        r       = new HashMap(10);
    Set        entries = getEntries();
    Iterator   i       = entries.iterator();
    while (i.hasNext())
    {
      Map.Entry me  = (Map.Entry)i.next();
      String    key = (String)me.getKey();
      // Keys without the prefix are skipped; only backup set entries are parsed.
      if (key.startsWith("BSET-"))
      {
        String   setName = key.substring("BSET-".length());
        String   value   = (String)me.getValue();
        if (value == null)
        {
          // it's got no content?!
          return null;
        }

        // need to extract the values from the crypto config data string
        int      idx0 = 0;
        // idx0 is always 0. Only the first three commas matter, and each search starts just past
        // the previous comma.
        int      idx1 = value.indexOf(",");
        int      idx2 = value.indexOf(",", idx1 + 1);
        int      idx3 = value.indexOf(",", idx2 + 1);
        if ((idx0 != -1) && (idx1 != -1) && (idx2 != -1) && (idx3 != -1))
        {
          String padding   = value.substring(idx0, idx1);
          String algorithm = value.substring(idx1 + 1, idx2);
          String mode      = value.substring(idx2 + 1, idx3);
          String pwd       = value.substring(idx3 + 1);
          int    keySize   = 128;

          // A "-" splits off the key size, so "A-256" gives algorithm "A" and size 256. A
          // non-numeric suffix throws NumberFormatException out of this method.
          int    sep       = algorithm.indexOf("-");
          if (sep != -1)
          {
            keySize   = Integer.parseInt(algorithm.substring(sep+1));
            algorithm = algorithm.substring(0, sep);
          }
          else if (("5.5".equals("5.5")) && ("3.3".equals("0.9")))
          {
            pwd = StringUtil.removeText(pwd, ",128");
            pwd = StringUtil.removeText(pwd, ",256");
            setBackupSetConfig(setName, new CryptoSettings(pwd, algorithm, mode, padding, keySize));
            keySizeFixed = true;
          }

          // A later entry with the same set name would replace an earlier one in the map.
          r.put(setName, new CryptoSettings(pwd, algorithm, mode, padding, keySize));
        }
        else
        {
          // malformed crypto settings are treated as a corrupted configuration
          return null;
        }
      }
    }
    // Writes the file only when a stored value was rewritten. A save failure is printed, and the
    // parsed map is still returned.
    try
    {
      if (keySizeFixed)
      {
        save();
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return r;
  }

  /**
   ** Saves the content of the configuration file.
   **
   ** @throws IOException       if the file cannot be written.
   */
  public final synchronized void save()
    throws IOException
  {
    // With no file attached, save does nothing and throws nothing.
    if (super.getFile() != null)
    {
      super.save();
    }
  }

  /**
   ** Returns the name of the instance.
   **
   ** @return                   the name of the instance.
   */
  public final String toString()
  {
    return "Configuration File";
  }

  /**
   * Returns the save password setting.
   *
   * @return                   the savePassword
   */
  public final String getSavePassword()
  {
    return getSetting("SAVE_PWD");
  }

  /**
   * Sets the save password setting.
   *
   * @param  savePassword      the new value
   */
  public final void setSavePassword(String savePassword)
  {
    setSetting("SAVE_PWD", savePassword);
  }

  /**
   * Marks the home as signed up for a trial account ("Y") by the registration wizard.
   */
  public final void setRegistered(String registered)
  {
    setSetting("REGISTERED", registered);
  }

  /**
   ** Returns the installation path of the client whose user home holds this file; null when
   ** the file was opened on its own.
   **
   ** @return                   the installation path.
   */
  public final String getRootPath()
  {
    return rootPath;
  }

  /**
   ** Sets the installation path of the client whose user home holds this file.
   **
   ** @param  rootPath           the installation path.
   */
  public final void setRootPath(String rootPath)
  {
    this.rootPath = rootPath;
  }

  /*
   ** Returns true if the offline alert is enabled for the specified backup set
  **/
  public final boolean isOfflineAlertEnabled(String id)
  {
    // The alert defaults to enabled. Only a stored "N", in any case, disables it, so a missing
    // entry means enabled.
    boolean returnVal = true;
    // The key is "ENABLE_OFFLINE_ALERT" followed directly by the id, with no separator.
    String entry = getSetting("ENABLE_OFFLINE_ALERT" + id);

    if ("N".equalsIgnoreCase(entry))
    {
      returnVal = false;
    }

    return returnVal;
  }


  /**
   ** Sets whether backup set offline alert is to be enabled
   **/
  public final void setOfflineAlertEnabled(String id, boolean enabled)
  {
    // Always stores "Y" or "N", which isOfflineAlertEnabled reads back.
    setSetting("ENABLE_OFFLINE_ALERT" + id, enabled ? "Y" : "N");
  }

  public final String getLastOraArchivedLogName()
  {
    return getSetting("LAST_ORA_ARCHIVED_LOG_NAME");
  }

  public final void setLastOraArchivedLogName(String logName)
  {
    setSetting("LAST_ORA_ARCHIVED_LOG_NAME", logName);
  }
}
