/*
 * Returns the current session's configuration store, or null when SessionHolder has no current
 * AppContext.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.backup.ConfigurationFile;

public class ConfigHelper {

  public final static ConfigurationFile getConfig() {
    AppContext context = SessionHolder.getCurrent();
    if (context != null) {
      return context.getConfigStore();
    }
    else {
      return null;
    }
  }
}
