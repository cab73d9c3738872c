/*
 * Checked exception whose no-argument form takes its message from the shared Settings text stored
 * under KEY_DEFAULT.
 */
package com.ixdaria.obc;

public class LocalizedException
    extends Exception {
  private final static Settings settings = new Settings();

  public LocalizedException() {
    this(settings.getText(Settings.KEY_DEFAULT));
  }

  public LocalizedException(String detail) {
    super(detail);
  }

  static final Settings getSettings() {
    return settings;
  }
}
