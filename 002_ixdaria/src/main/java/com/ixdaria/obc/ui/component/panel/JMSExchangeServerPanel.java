/*
 * Shows the Exchange Server backup-set version, chosen from MSExchangeBackupManager.backupEvents.
 * setSettings picks the mode: a stored version found in that array is shown as fixed text in
 * jBSetVersionVLabel, otherwise the combo box is shown so a version can be chosen. applyToSettings
 * writes the selected event's key only while the combo is visible, so a version that is already
 * recognised is never changed from this panel.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.encryptedio.BackupEvent;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.Messages;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class JMSExchangeServerPanel extends JDefaultTitledLineBorderPanel
{
	// Titled bar icon
	private static Icon msexTitleIcon =
	  new ImageIcon(JMSExchangeServerPanel.class.getResource("/images/subtitle_app_msex.gif"));

  protected BackupSet settings = null;

  BorderLayout thisBorderLayout = new BorderLayout();

  JPanel jSettingPanel = new JPanel();

  BorderLayout settingBorderLayout = new BorderLayout(8, 0);

  JIxdariaLabel jBSetVersionLabel = new JIxdariaLabel(
          Messages.bundle.getMessage("BSET_VERSION") + " :");

  JIxdariaComboBox jBSetVersionComboBox = new JIxdariaComboBox();
  JPanel jBSetVersionPanel = new JPanel();

  BorderLayout bSetVersionBorderLayout = new BorderLayout();

  JIxdariaLabel jBSetVersionVLabel = new JIxdariaLabel();

  public JMSExchangeServerPanel()
  {
    super(Messages.bundle.getMessage("MICROSOFT_EXCHANGE_SERVER"), msexTitleIcon);

    // The combo is filled once here; later setSettings calls only switch visibility and label
    // text.
    try
    {
      initLayout();
      populateVersions();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void initLayout()
  {
    this.setLayout(thisBorderLayout);
    
    jSettingPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    
    jSettingPanel.setOpaque(false);
    jSettingPanel.setLayout(settingBorderLayout);
    jBSetVersionPanel.setLayout(bSetVersionBorderLayout);
    jBSetVersionPanel.setOpaque(false);

    this.add(jSettingPanel, BorderLayout.NORTH);
    jSettingPanel.add(jBSetVersionLabel, BorderLayout.WEST);
    // Label on top and combo filling the rest share one panel; setSettings keeps exactly one of
    // the two visible.
    jBSetVersionPanel.add(jBSetVersionVLabel, BorderLayout.NORTH);
    jSettingPanel.add(jBSetVersionPanel, BorderLayout.CENTER);
    jBSetVersionPanel.add(jBSetVersionComboBox, BorderLayout.CENTER);
  }

  private void populateVersions()
  {
    // The combo items are the BackupEvent objects of the shared array, which applyToSettings casts
    // back and setSettings indexes into.
    DefaultComboBoxModel model = new DefaultComboBoxModel(
            MSExchangeBackupManager.backupEvents);
    jBSetVersionComboBox.setModel(model);
  }

  public void applyToSettings()
  {
    if (settings == null)
    {
      return;
    }

    if (jBSetVersionComboBox.isVisible())
    {
      Object obj = jBSetVersionComboBox.getSelectedItem();

      // A null or non-BackupEvent selection, such as no selection at all, leaves the stored
      // version as it was.
      if (!(obj instanceof BackupEvent))
      {
        return;
      }

      settings.setBackupSetVersion(((BackupEvent) obj).getKey());
    }
  }

  public void setSettings(BackupSet settings)
  {
    String strBsetVer = "";

    this.settings = settings;

    if (settings != null)
    {
      strBsetVer = settings.getBackupSetVersion();
    }

    int index = BackupEvent.indexOf(MSExchangeBackupManager.backupEvents, strBsetVer);

    // An unknown version stays selectable; a known one is shown read-only
    if (index < 0)
    {
      jBSetVersionVLabel.setVisible(false);
      jBSetVersionComboBox.setVisible(true);
    }
    else
    {
      jBSetVersionVLabel.setVisible(true);
      jBSetVersionComboBox.setVisible(false);

      // The index found above picks the event whose display name goes into the read-only label.
      BackupEvent backupEvent = MSExchangeBackupManager.backupEvents[index];
      jBSetVersionVLabel.setText(backupEvent.getName());
    }
  }
}
