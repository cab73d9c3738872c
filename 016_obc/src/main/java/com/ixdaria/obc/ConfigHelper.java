package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

public class ConfigHelper {

  /**
   * Returns null when there is no current session; otherwise returns that session's config store.
   */
  public final static ConfigStore getConfig() {
    AppContext context = SessionHolder.getCurrent();
    if (context != null) {
      return context.getConfigStore();
    }
    else {
      return null;
    }
  }
}
