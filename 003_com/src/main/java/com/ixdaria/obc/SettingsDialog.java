package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A separate dialog box that lets the user customize the settings of a backup set.
 */
public class SettingsDialog
    extends OkCancelDialog
{

  ///////////
  // Components
  ///////////
  
  WindowsAuthPanel settingsPanel;
  JPanel wrapperPanel;
  BorderLayout wrapperLayout;

  ////////////////
  // Constructors
  ////////////////

  public SettingsDialog()
  {
    // The no-argument constructor never calls loadSource, so the settings panel starts with no
    // backup set.
    settingsPanel = new WindowsAuthPanel();
    wrapperPanel = new JPanel();
    wrapperLayout = new BorderLayout();
    
    init();
  }

  public SettingsDialog(Frame frame, BackupSet bset)
  {
    super(frame);
    settingsPanel = new WindowsAuthPanel();
    wrapperPanel = new JPanel();
    wrapperLayout = new BorderLayout();
    init();
    loadSource(bset);
  }

  public SettingsDialog(Dialog dialog, BackupSet bset)
  {
    super(dialog);
    settingsPanel = new WindowsAuthPanel();
    wrapperPanel = new JPanel();
    wrapperLayout = new BorderLayout();
    
    init();
    loadSource(bset);
  }

  ///////////////////
  // Initialisation //
  ///////////////////

  /**
   * Initializes the backup set dialog box.
   */
  private final void init()
  {
    // Failures are printed and swallowed; the dialog can open without its settings panel.
    try
    {
      jbInit();
      addWrapperPanel();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Initializes the components on the backup set dialog.
   */
  private final void jbInit()
  {
    wrapperPanel.setLayout(wrapperLayout);
    wrapperPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    wrapperPanel.setOpaque(false);

    wrapperPanel.add(settingsPanel, BorderLayout.CENTER);
  }
  
  private final void addWrapperPanel()
  {
    // Added NORTH, so the settings keep their preferred height instead of filling the dialog.
    this.getCenterPanel().add(wrapperPanel, BorderLayout.NORTH);
  }

  ////////////
  // Dilaog Handling
  ////////////

  /**
   * Wrapper method to check if the backup set information is valid then pass it to the actual system.
   */
  protected final void doOK()
  {
    try
    {
      // If saving throws, the message is shown and the dialog stays open; super.doOK() runs only
      // after a successful save.
      settingsPanel.saveValues();
    }
    catch (Exception ex)
    {
      ActionHandler4.showInfoDialog(this, ex.getMessage());
      return;
    }

    super.doOK();
  }

  /**
   * Displays all details about the backup set on the settings panel.
   */
  protected final void loadSource(BackupSet source)
  {
    settingsPanel.setBackupSet(source);
  }
}
