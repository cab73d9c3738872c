package com.ixdaria.obc;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public abstract class ps extends ValidatedPanel {
  public abstract EncryptionSettings buildContent();
  
  /**
   * Loaded once at class initialisation; if the class cannot be found, loadClass raises
   * NoClassDefFoundError.
   */
  protected static final Icon icon = new ImageIcon(((ps.iconClass == null) ? (ps.iconClass = loadClass("com.ixdaria.obc.ps")) : ps.iconClass).getResource("/images/subtitle_encryption.png"));
  
  static Class iconClass;
  
  static final Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException classNotFoundException) {
      throw new NoClassDefFoundError(classNotFoundException.getMessage());
    } 
  }
}
