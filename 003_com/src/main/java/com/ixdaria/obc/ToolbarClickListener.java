package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * Button that removes the selected pattern from the owning panel when clicked.
 */
class ToolbarClickListener extends IconButton3
{

  // ===============================================================================================
  // = Fields ======================================================================================
  // ===============================================================================================

  private final FilterPanel owner;  // Outer instance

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
  ToolbarClickListener (FilterPanel owner, String str, Icon ico)
  {
    // The text and icon go to the button superclass before the owner is stored.
    super(str, ico);
    this.owner = owner;
  }

  // ===============================================================================================
  // = Methods =====================================================================================
  // ===============================================================================================

  /**
   * Called to remove the selected pattern.
   *
   * @param me Mouse event.
   */
  public final void handleMouse(MouseEvent me)
  {
    // The removal is left to the owner, so this button holds no state of its own.
    owner.removeSelectedPattern();
  }

}
