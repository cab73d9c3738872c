/*
 * Edits the notes.ini path of a backup set in a titled panel that holds a label above a path
 * field. setSettings remembers the set and loads its path into the field. applyToSettings writes
 * the field back to that same set, so setSettings has to be called first; without a set,
 * applyToSettings does nothing.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.JNotesIniPathItem;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class JLotusPanel extends JDefaultTitledLineBorderPanel
{
	// Titled bar icon
	private final static Icon titleIcon =
	  new ImageIcon(   JLotusPanel.class.getResource("/images/subtitle_app_lotus.gif"));
  
  protected BackupSet settings = null;

  BorderLayout thisBorderLayout = new BorderLayout();

  JPanel jNotesIniPanel = new JPanel();

  BorderLayout notesIniBorderLayout = new BorderLayout(0, 2);

  JIxdariaLabel jNotesIniLabel = new JIxdariaLabel(
          Messages.bundle.getMessage("PATH_TO_FILE", "notes.ini") + " :");

  JNotesIniPathItem notesIniItem = new JNotesIniPathItem();

  public JLotusPanel()
  {
    super(null, titleIcon);

    // A layout Exception is printed rather than thrown, so the constructor still returns a panel
    // even if it ends up only partly built.
    try
    {
      initLayout();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void initLayout()
  {
    this.setLayout(thisBorderLayout);
    
    jNotesIniPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    
    jNotesIniPanel.setOpaque(false);
    jNotesIniPanel.setLayout(notesIniBorderLayout);
    this.add(jNotesIniPanel, BorderLayout.NORTH);
    jNotesIniPanel.add(jNotesIniLabel, BorderLayout.NORTH);
    jNotesIniPanel.add(notesIniItem, BorderLayout.CENTER);
  }

  public void applyToSettings()
  {
    if (settings == null)
    {
      return;
    }

    settings.setNotesIniPath(notesIniItem.getPath());
  }

  public void setSettings(BackupSet settings)
  {
    // With a null set the field is reset to this empty string instead of keeping the previous
    // set's path.
    String notesIni = "";

    this.settings = settings;

    if (settings != null)
    {
      notesIni = settings.getNotesIniPath();
    }

    notesIniItem.setPath(notesIni);
  }
}
