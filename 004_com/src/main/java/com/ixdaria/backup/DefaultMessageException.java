/*
 * Exception whose no-argument constructor takes its message from a shared DefaultSettings
 * instance, looked up under DefaultSettings.defaultName.
 */
package com.ixdaria.backup;

public class DefaultMessageException
    extends ResourceMessageException {

  public DefaultMessageException() {
    super(DefaultMessageException.getResources().getMessage(DefaultSettings.defaultName));
  }

  public DefaultMessageException(String message) {
    super(message);
  }

  private final static DefaultSettings resources = new DefaultSettings();

  final static DefaultSettings getResources() {
    return resources;
  }

}
