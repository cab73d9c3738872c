/*
 * Builds the encryption part of a backup settings form and turns its choices into a CryptoSettings
 * object. The constructor lays out the controls, refreshes state, then attaches listeners, and it
 * prints any failure instead of throwing. Checking the no-encryption box disables the key options.
 * Choosing the default key disables the two key fields. Typing in either field marks the form as
 * changed through the shared document listener. createEditor reads the current selections, and
 * isValidInput checks that a custom key has both fields filled.
 */
package com.ixdaria.backup;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import com.ixdaria.obc.LnfCheckBox;
import com.ixdaria.obc.ThemedRadioButton;

public class EncryptionSettingsPanel
    extends BaseSubtitlePanel {
  /**
   * Encryption panel
   */
  IconTabPanel encryptionPanel = new IconTabPanel(UIResources.UI.getString("ENCRYPTION"), encryptionIcon);

  BorderLayout mainLayout = new BorderLayout();

  /**
   * Key panel
   */
  JPanel keyPanel = new JPanel();

  BorderLayout keyLayout = new BorderLayout();

  JPanel optionsPanel = new JPanel();

  ThemedRadioButton defaultOptionRadio = new ThemedRadioButton();

  HeightLabel defaultOptionLabel = new HeightLabel(UIResources.UI.getString("DEFAULT"));

  ThemedRadioButton customKeyRadio = new ThemedRadioButton();

  LnfCheckBox noEncryptionCheckBox = new LnfCheckBox(UIResources.UI.getString("DO_NOT_USE_ENCRYPTION"));

  HeightLabel keyLabel = new HeightLabel(UIResources.UI.getString("ENCRYPTING_KEY") + ":");

  HeightLabel confirmKeyLabel = new HeightLabel(UIResources.UI.getString("CONFIRM_ENCRYPTING_KEY") + ":");

  PasswordField keyField = new PasswordField();

  PasswordField confirmKeyField = new PasswordField();

  ButtonGroup defaultOptionGroup = new ButtonGroup();

  ButtonGroup optionGroup = new ButtonGroup();

  BorderLayout encryptionLayout = new BorderLayout();

  GridBagLayout optionsGridBag = new GridBagLayout();

  public EncryptionSettingsPanel() {
    try {
      // Listeners are attached last, so the setSelected call made during layout fires no handler.
      initLayout();

      initState();

      initListeners();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   *  Initialize the layout of this panel and its components.
   */
  private final void initLayout() {
    this.setLayout(mainLayout);


    keyPanel.setLayout(keyLayout);
    optionsPanel.setLayout(optionsGridBag);

    keyPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    keyPanel.setOpaque(false);
    optionsPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
    optionsPanel.setOpaque(false);

    encryptionPanel.setLayout(encryptionLayout);

    // The default key starts selected, so both key fields start disabled to match it.
    defaultOptionRadio.setSelected(true);

    confirmKeyField.setEnabled(false);
    keyField.setEnabled(false);

    keyPanel.add(noEncryptionCheckBox, BorderLayout.NORTH);

    // Grouping the two radios makes them exclusive, so the listener on the default radio also sees
    // the custom radio being chosen, as its own deselection.
    optionGroup.add(defaultOptionRadio);
    optionGroup.add(customKeyRadio);

    encryptionPanel.add(keyPanel, BorderLayout.NORTH);
    this.add(encryptionPanel, BorderLayout.CENTER);
    keyPanel.add(optionsPanel, BorderLayout.SOUTH);

    optionsPanel.add(defaultOptionRadio,
                     new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 4), 0, 0));
    optionsPanel.add(defaultOptionLabel,
                     new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    optionsPanel.add(customKeyRadio,
                     new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 0, 0, 4), 0, 0));
    optionsPanel.add(keyLabel,
                     new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 8), 0, 0));
    optionsPanel.add(keyField,
                     new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
    optionsPanel.add(confirmKeyLabel,
                     new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 8), 0, 0));
    optionsPanel.add(confirmKeyField,
                     new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
          , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
  }

  /**
   *  Initialize state of this panel and its components.
   */
  private final void initState() {
    this.refreshState();
  }


  private final void initListeners() {
    noEncryptionCheckBox.addItemListener(new ItemStateListener2(this));

    defaultOptionRadio.addItemListener(new KeyOptionItemListener(this));

    keyField.getDocument().addDocumentListener(documentListener);
    confirmKeyField.getDocument().addDocumentListener(documentListener);
  }


  private final void onNoEncryptionChanged(ItemEvent event) {
    // Any state change other than SELECTED, that is, unchecking the box, enables the options, and
    // checking it disables them.
    boolean isSelected = (event.getStateChange() != ItemEvent.SELECTED);
    setOptionsEnabled(isSelected);

    this.refreshState();
  }

  private final void onCustomKeyChanged(ItemEvent event) {
    // The listener sits on the default radio, so a DESELECTED event means the custom key was
    // chosen and the key fields are enabled.
    boolean isSelected = (event.getStateChange() != ItemEvent.SELECTED);

    setKeyFieldsEnabled(isSelected);

    this.refreshState();
  }

  /**
   * Algorithm, mode, padding and block size are fixed, and only the key varies. With encryption
   * off the key stays the empty string. With the default option it is the session password.
   * Otherwise it is the typed key, which must equal the confirmation.
   */
  public final CryptoSettings createEditor() {
    try {
      String key = "";
      String algorithm = "AES";
      String cipherMode = "ECB";
      String cipherPadding = "PKCS7Padding";
      int blockSize = 256;
      CryptoSettings editor = null;

      if (noEncryptionCheckBox.isSelected()) {
        editor = new CryptoSettings(key, algorithm, cipherMode, cipherPadding, blockSize);
      } else {
        if (defaultOptionRadio.isSelected()) {
          key = SessionAccessor.currentContext().getPassword();
        } else {
          key = new String(keyField.getPassword());

          if (!key.equals(new String(confirmKeyField.getPassword()))) {
            // A mismatch becomes an exception with the localized message, and rethrow passes it to
            // the caller unchecked even though createEditor declares no checked exception.
            throw new Exception(UIResources.UI.getString("ENCRYPT_KEY_NOTMATCH"));
          }
        }

        editor = new CryptoSettings(key, algorithm, cipherMode, cipherPadding, blockSize);
      }

      return editor;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }


  protected final void setOptionsEnabled(boolean enabled) {
    defaultOptionRadio.setEnabled(enabled);
    defaultOptionLabel.setEnabled(enabled);

    customKeyRadio.setEnabled(enabled);
    keyLabel.setEnabled(enabled);
    confirmKeyLabel.setEnabled(enabled);

    // Key fields come on only when the options are enabled and the custom radio is selected, so
    // re-enabling the options with the default key chosen leaves them off.
    setKeyFieldsEnabled(enabled && customKeyRadio.isSelected());

  }

  protected final void setKeyFieldsEnabled(boolean enabled) {
    keyField.setEnabled(enabled);
    confirmKeyField.setEnabled(enabled);
  }



  /**
   * Returns false only when a custom key is in use and either field is empty; whether the two
   * fields match is left to createEditor.
   */
  protected final boolean isValidInput() {
    if (noEncryptionCheckBox.isSelected()) {
      return true;
    }

    if (defaultOptionRadio.isSelected()) {
      return true;
    }

    if ( ("".equals(new String(keyField.getPassword())))
        || ("".equals(new String(confirmKeyField.getPassword()))) ) {
      return false;
    }

    return true;
  }

  /**
   * Static bridges through which the item listener classes reach the private handlers.
   */
  static final void handleNoEncryptionEvent(EncryptionSettingsPanel eSP, ItemEvent itemEvent0) {
    eSP.onNoEncryptionChanged(itemEvent0);
  }

  static final void handleCustomKeyEvent(EncryptionSettingsPanel eSP, ItemEvent itemEvent0) {
    eSP.onCustomKeyChanged(itemEvent0);
  }

  // Rethrows the given throwable unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
