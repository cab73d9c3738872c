package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * Button that removes an extension from the owning panel when clicked.
 */
class ClickHandler extends IconButton3
{

  // ===============================================================================================
  // = Fields ======================================================================================
  // ===============================================================================================

  private final ExtensionFilterPanel owner;  // Outer instance

  // ===============================================================================================
  // = Lifecycle ===================================================================================
  // ===============================================================================================

  /**
   * Constructor.
   *
   * @param owner The list panel instance
   * @param str The button text
   * @param ico The button icon
   */
  ClickHandler (ExtensionFilterPanel owner, String str, Icon ico)
  {
    // The text and icon go to the button superclass before the owner is stored.
    super(str, ico);
    this.owner = owner;
  }

  // ===============================================================================================
  // = Methods =====================================================================================
  // ===============================================================================================

  /**
   * Called when the button is clicked.
   *
   * @param me Mouse event.
   */
  public final void handleMouse(MouseEvent me)
  {
    // The owner is passed explicitly to a static method, so this button works on exactly the panel
    // it was created for. The mouse event itself is not used.
    ExtensionFilterPanel.removeExtensionFor(owner);
  }

}
