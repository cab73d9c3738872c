/*
 * Shows a backup set's encryption algorithm, mode, key length and key, or a single no-encryption
 * label when the set has no algorithm. The key is held in encryptingKey and shown either masked or
 * in full as the mask check box toggles. The key text field is never editable. setBackupSet
 * refreshes the values and masks the key again. setDetailsHidden hides every row except the key
 * and the mask check box. The constructor lays out the components, binds help ids according to
 * AppContext.isObm(), and then adds the listener.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.afc.ui.JIxdariaCheckBoxPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaTextField;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.BackupSetting;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.HelpIdBinder;
import com.ixdaria.obc.ui.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Display the encryption settings.
 */
public class JEncryptionPanel extends JPanel
{
  /**
   * The current set's unmasked key, empty when there is none. onMaskChanged reads it when the mask
   * is cleared.
   */
  protected String encryptingKey = "";
  
  BorderLayout thisBorderLayout = new BorderLayout(8, 0);
  /**
   * Shown in the north only when the set has no algorithm; the name and value panels are hidden at
   * that time.
   */
  JIxdariaLabel jNoEncryptionLabel = new JIxdariaLabel(
      Messages.messages.getMessage("DO_NOT_USE_ENCRYPTION"));

  // Label Panel reference
  JPanel jNamePanel = new JPanel();
  BorderLayout nameBorderLayout = new BorderLayout();

  // Parameter Panel namely name and value
  JPanel jNonKeyNamePanel = new JPanel();
  JIxdariaLabel jAlgorithmLabel = new JIxdariaLabel(Messages.messages.getMessage("ALGORITHM") + " :");
  JIxdariaLabel jModeLabel = new JIxdariaLabel(Messages.messages.getMessage("MODE") + " :");
  JIxdariaLabel jKeyLabel = new JIxdariaLabel(Messages.messages.getMessage("ENCRYPTING_KEY") + " :");
  
  // Value Panel reference
  JPanel jValuePanel = new JPanel();
  BorderLayout valueBorderLayout = new BorderLayout();

  // Parameter Panel namely name and value
  JPanel jNonKeyValuePanel = new JPanel();
  JIxdariaLabel jAlgorithmValueLabel = new JIxdariaLabel();
  JIxdariaLabel jModeValueLabel = new JIxdariaLabel();
  /**
   * Starts with the mask text, which matches the check box's initially selected state.
   */
  JIxdariaTextField jKeyValueTextField = new JIxdariaTextField("******");

  JPanel jMaskKeyPanel = new JPanel();
  FlowLayout maskKeyFlowLayout = new FlowLayout(FlowLayout.LEFT, 0, 0);
  JIxdariaCheckBoxPanel jMaskKeyCheckBox = new JIxdariaCheckBoxPanel(Messages.messages.getMessage("MASK_ENCRYPTING_KEY"));

  GridLayout nonKeyNameGridLayout = new GridLayout(0, 1, 0, 2);
  JIxdariaLabel jKeyLengthLabel = new JIxdariaLabel(Messages.messages.getMessage("KEY_LENGTH") + " :");
  GridLayout nonKeyValueGridLayout = new GridLayout(0, 1, 0, 2);
  JLabel jKeyLengthValueLabel = new JLabel();
  /**
   * A 2-pixel spacer between the value rows and the mask check box.
   */
  Component maskComponent = Box.createVerticalStrut(2);

  JPanel jNNamePanel = new JPanel();
  BorderLayout nNameBorderLayout = new BorderLayout();
  Component nameComponent = Box.createVerticalStrut(2);

  JPanel jNValuePanel = new JPanel();
  BorderLayout nValueBorderLayout = new BorderLayout();
  Component valueComponent = Box.createVerticalStrut(2);

  /**
   * Constructor
   */
  public JEncryptionPanel()
  {
    try
    {
      layoutComponents();
  
      initHelp();
      
      addListeners();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void layoutComponents()
  {
    // Set Layout
    setLayout(thisBorderLayout);

    jNamePanel.setLayout(nameBorderLayout);
    jValuePanel.setLayout(valueBorderLayout);

    // Set Opaque
    setOpaque(false);
    jNamePanel.setOpaque(false);
    jValuePanel.setOpaque(false);

    // Set Layout Here
    jNonKeyNamePanel.setLayout(nonKeyNameGridLayout);
    jNonKeyValuePanel.setLayout(nonKeyValueGridLayout);
    
    // Transparent for things
    jNonKeyValuePanel.setOpaque(false);
    jNonKeyNamePanel.setOpaque(false);
    // Preferred look for things
    jMaskKeyCheckBox.setSelected(true);
    jKeyValueTextField.setEditable(false);

    jMaskKeyPanel.setLayout(maskKeyFlowLayout);
    jMaskKeyPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
    jMaskKeyPanel.setOpaque(false);

    jAlgorithmLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
    jModeLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));

    jAlgorithmValueLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
    jModeValueLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
    
    // Each column nests the non-key rows at north, a spacer in the centre and the key row at
    // south, so the two key rows stay aligned when the details are hidden.
    jNNamePanel.setLayout(nNameBorderLayout);
    jNNamePanel.setOpaque(false);
    jNValuePanel.setLayout(nValueBorderLayout);
    jNValuePanel.setOpaque(false);

    // Add Separately
    add(jNamePanel, BorderLayout.WEST);
    add(jValuePanel, BorderLayout.CENTER);
    add(jNoEncryptionLabel, BorderLayout.NORTH);

    // Add those components
    jMaskKeyPanel.add(jMaskKeyCheckBox);
    jNonKeyNamePanel.add(jAlgorithmLabel); // Add Algorithm Label
    jNonKeyNamePanel.add(jModeLabel); // Add Mode Label
    jNonKeyNamePanel.add(jKeyLengthLabel); // Add Length Label
    
    jNamePanel.add(jNNamePanel, BorderLayout.NORTH);

    jNonKeyValuePanel.add(jAlgorithmValueLabel); // Add Algorithm Value Label
    jNonKeyValuePanel.add(jModeValueLabel); // Add Mode Value Label
    jNonKeyValuePanel.add(jKeyLengthValueLabel); // Add Length Value

    // The mask check box sits under the value column only, so it has no label beside it.
    jValuePanel.add(jMaskKeyPanel, BorderLayout.SOUTH);
    jValuePanel.add(maskComponent, BorderLayout.CENTER);
    jValuePanel.add(jNValuePanel, BorderLayout.NORTH);

    jNNamePanel.add(jKeyLabel, BorderLayout.SOUTH);

    jNNamePanel.add(jNonKeyNamePanel, BorderLayout.NORTH);
    jNNamePanel.add(nameComponent, BorderLayout.CENTER);

    // Add encryption key text field in South
    jNValuePanel.add(jKeyValueTextField, BorderLayout.SOUTH);
    jNValuePanel.add(valueComponent, BorderLayout.CENTER);
    jNValuePanel.add(jNonKeyValuePanel, BorderLayout.NORTH);
  }
  
  private void initHelp()
  {
    applyHelpIds();
  }
  
  private void applyHelpIds()
  {
    // Only in OBM does each row get its own help id; otherwise only the mask check box gets one.
    if (AppContext.isObm())
    {
      HelpIdBinder.bindHelpId(this, "OBM-BSD-10006");
      
      HelpIdBinder.bindHelpId(jAlgorithmLabel, "OBM-BSDET-10001");
      HelpIdBinder.bindHelpId(jAlgorithmValueLabel, "OBM-BSDET-10001");
      HelpIdBinder.bindHelpId(jModeLabel, "OBM-BSDET-10002");
      HelpIdBinder.bindHelpId(jModeValueLabel, "OBM-BSDET-10002");
      HelpIdBinder.bindHelpId(jKeyLengthLabel, "OBM-BSDET-10003");
      HelpIdBinder.bindHelpId(jKeyLengthValueLabel, "OBM-BSDET-10003");
      HelpIdBinder.bindHelpId(jKeyLabel, "OBM-BSDET-10004");
      HelpIdBinder.bindHelpId(jKeyValueTextField, "OBM-BSDET-10004");
      HelpIdBinder.bindHelpId(jMaskKeyCheckBox, "OBM-BSDET-10005");
    }
    else
    {
      HelpIdBinder.bindHelpId(jMaskKeyCheckBox, "ACB-BSED-10003");
    }
  }

  private void addListeners()
  {
    jMaskKeyCheckBox.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        onMaskChanged(e);
      }
    });
  }
  
  private void onMaskChanged(ItemEvent e)
  {
    // Deselecting shows the stored key. Selecting restores the fixed mask, which has the same
    // length whatever the key's length.
    boolean isSelected = e.getStateChange() == ItemEvent.SELECTED; 
    if(isSelected)
    {
      jKeyValueTextField.setText("******");
    }
    else
    {
      jKeyValueTextField.setText(encryptingKey);
    }
  }
  
  /**
   * Sets the backup set whose encryption settings are to display.
   * @param bSet The backup set whose encryption settings are to display.
   */
  public void setBackupSet(BackupSet bSet)
  {
    // Copy into local data
    String algorithm = "";
    String mode = ""; 
    String keyLength = ""; 
    String key = "";
    
    if (bSet != null)
    {
      // A set with no encryption setting leaves all four values empty, and the algorithm test
      // below treats that as no encryption.
      BackupSetting setting = bSet.getEncryption();
      if (setting != null)
      {
        algorithm = setting.getAlgorithm();
        mode = setting.getMode();
        // The key length is formatted through the BITS message, with the length passed as its
        // argument.
        keyLength = Messages.messages.getMessage("BITS", setting.getKeyLength());
        key = setting.getEncryptionKey();
      }
    }

    // Stored even while the key is masked, so unmasking always shows the latest set's key.
    encryptingKey = key;
    
    // Validate the encryption algorithm has set or not
    if (algorithm == null || "".equals(algorithm))
    {
      jValuePanel.setVisible(false);
      jNamePanel.setVisible(false);
      
      jNoEncryptionLabel.setVisible(true);
    }
    else
    {
      jNoEncryptionLabel.setVisible(false);

      jValuePanel.setVisible(true);
      jNamePanel.setVisible(true);
      
      jAlgorithmValueLabel.setText(algorithm);
      jModeValueLabel.setText(mode);
      jKeyLengthValueLabel.setText(keyLength);
      
      // Masks the key again for each encrypted set. If the box was cleared, this fires the handler
      // that puts the mask text back; if it was already selected, the field already shows the
      // mask.
      jMaskKeyCheckBox.setSelected(true);
    }
  }

  /**
   * true hides the algorithm, mode and key length rows along with their spacers; false shows them
   * again.
   */
  public void setDetailsHidden(boolean onOff)
  {
    // Hide everything except the encrypting key and the mask check box
    jNonKeyValuePanel.setVisible(!onOff);
    valueComponent.setVisible(!onOff);

    jNonKeyNamePanel.setVisible(!onOff);
    nameComponent.setVisible(!onOff);
  }
}
