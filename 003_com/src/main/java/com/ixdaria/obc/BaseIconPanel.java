/*
 * Abstract base for panels whose subclasses build an EncryptionSettings through buildContent; it
 * loads one shared icon from the classpath and routes refreshState to the inherited refreshValid.
 */
package com.ixdaria.obc;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public abstract class BaseIconPanel extends ValidatedPanel {
  public abstract EncryptionSettings buildContent();
  
  protected static final Icon icon = new ImageIcon(((BaseIconPanel.iconClass == null) ? (BaseIconPanel.iconClass = loadClass("com.ixdaria.obc.BaseIconPanel")) : BaseIconPanel.iconClass).getResource("/images/subtitle_encryption.png"));
  
  protected static final Icon groupIcon = icon;
  
  static Class iconClass;
  
  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so the lookup
   * can run inside a static field initializer.
   */
  static final Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException classNotFoundException) {
      throw new NoClassDefFoundError(classNotFoundException.getMessage());
    } 
  }

  protected final void refreshState() {
    refreshValid();
  }
}
