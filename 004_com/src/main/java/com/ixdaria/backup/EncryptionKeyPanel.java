package com.ixdaria.backup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import com.ixdaria.obc.LnfCheckBox;

/**
 * Provides information about the user selected encryption settings for a single
 * backup set. This panel basically describes the encryption method used for
 * encrypting the files stored on the backup server. Currently, this panel
 * provides information regarding the algorithm, the mode and the key length
 * used. The panel will also display the exact encryption key inputted by the
 * user in the clear if requested.
 *
 */
public class EncryptionKeyPanel extends JPanel
{
	/**
	 * Used for storing the current backup set's encrypting key.
	 */
	protected String originalKey = "";

	BorderLayout mainLayout = new BorderLayout(8, 0);

	HeightLabel noEncryptionLabel = new HeightLabel(Messages.UI.getText("DO_NOT_USE_ENCRYPTION"));

	JPanel westPanel = new JPanel();

	BorderLayout westLayout = new BorderLayout();

	JPanel keyInfoPanel = new JPanel();

	HeightLabel algorithmLabel = new HeightLabel(Messages.UI.getText("ALGORITHM") + " :");

	HeightLabel modeLabel = new HeightLabel(Messages.UI.getText("MODE") + " :");

	HeightLabel keyLabel = new HeightLabel(Messages.UI.getText("ENCRYPTING_KEY") + " :");

	JPanel centerPanel = new JPanel();

	BorderLayout centerLayout = new BorderLayout();

	JPanel northPanel = new JPanel();

	HeightLabel algorithmValue = new HeightLabel();

	HeightLabel modeValue = new HeightLabel();

	/**
	 * The field starts masked, matching the text written when the mask check box is selected.
	 */
	GradientTextField keyField = new GradientTextField("******");

	JPanel maskPanel = new JPanel();

	FlowLayout maskLayout = new FlowLayout(FlowLayout.LEFT, 0, 0);

	LnfCheckBox maskCheckBox = new LnfCheckBox(Messages.UI.getText("MASK_ENCRYPTING_KEY"));

	/**
	 * Static and set once at class load, so every panel shares it; while true the mask check box
	 * is hidden.
	 */
	protected static boolean hideKeyMask = false;

	GridLayout keyInfoLayout = new GridLayout(0, 1, 0, 2);

	HeightLabel keyLengthLabel = new HeightLabel(Messages.UI.getText("KEY_LENGTH") + " :");

	GridLayout bitsLayout = new GridLayout(0, 1, 0, 2);

	JLabel bitsLabel = new JLabel();

	Component centerStrut = Box.createVerticalStrut(2);

	JPanel keyPanel = new JPanel();

	BorderLayout keyLayout = new BorderLayout();

	Component keyStrut = Box.createVerticalStrut(2);

	JPanel southPanel = new JPanel();

	BorderLayout southLayout = new BorderLayout();

	Component southStrut = Box.createVerticalStrut(2);

	static
	{
		hideKeyMask = BackupSources.isTrialEnabled();
	}

	/**
	 * Order matters: buildLayout selects the check box before addListeners runs, so no toggle
	 * event fires during construction. Exceptions are printed, not rethrown.
	 */
	public EncryptionKeyPanel()
	{
		try
		{
			buildLayout();
			updateMaskVisibility();
			addListeners();
		}
		catch (Exception _ex)
		{
			_ex.printStackTrace();
		}
	}

	/**
	 * Sets up the layouts and places all components.
	 */
	private final void buildLayout()
	{
		setLayout(mainLayout);
		westPanel.setLayout(westLayout);
		centerPanel.setLayout(centerLayout);
		// configure panels
		setOpaque(false);
		westPanel.setOpaque(false);
		centerPanel.setOpaque(false);
		keyInfoPanel.setLayout(keyInfoLayout);
		northPanel.setLayout(bitsLayout);
		northPanel.setOpaque(false);
		keyInfoPanel.setOpaque(false);
		maskCheckBox.setSelected(true);
		keyField.setEditable(false);

		// set panel border
		maskPanel.setLayout(maskLayout);
		maskPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
		maskPanel.setOpaque(false);
		algorithmLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
		modeLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
		algorithmValue.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
		modeValue.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));

		// configure all sub-panels
		keyPanel.setLayout(keyLayout);
		keyPanel.setOpaque(false);
		southPanel.setLayout(southLayout);
		southPanel.setOpaque(false);

		// add top-level objects
		add(westPanel, BorderLayout.WEST);
		add(centerPanel, BorderLayout.CENTER);
		add(noEncryptionLabel, BorderLayout.NORTH);

		// now start adding objects to sub-panels
		maskPanel.add(maskCheckBox);

		keyInfoPanel.add(algorithmLabel);
		keyInfoPanel.add(modeLabel);
		keyInfoPanel.add(keyLengthLabel);

		westPanel.add(keyPanel, BorderLayout.NORTH);

		northPanel.add(algorithmValue);
		northPanel.add(modeValue);
		northPanel.add(bitsLabel);

		centerPanel.add(maskPanel, BorderLayout.SOUTH);
		centerPanel.add(centerStrut, BorderLayout.CENTER);
		centerPanel.add(southPanel, BorderLayout.NORTH);

		// and finally, the objects in the third layer
		keyPanel.add(keyLabel, BorderLayout.SOUTH);
		keyPanel.add(keyInfoPanel, BorderLayout.NORTH);
		keyPanel.add(keyStrut, BorderLayout.CENTER);

		southPanel.add(keyField, BorderLayout.SOUTH);
		southPanel.add(southStrut, BorderLayout.CENTER);
		southPanel.add(northPanel, BorderLayout.NORTH);

	}

	/**
	 * This method does the evaluation for which the key mask panel to be set
	 * visible or not.
	 */
	private final void updateMaskVisibility()
	{
		maskPanel.setVisible(!hideKeyMask);
	}

	/**
	 * Registers the listener of the mask check box.
	 */
	private final void addListeners()
	{
		maskCheckBox.addItemListener(new MaskToggleListener(this));
	}

	/**
	 * Masks or shows the encrypting key depending on the check box state.
	 */
	private final void onMaskToggled(ItemEvent _itemEvent)
	{
		// A selected box means the key is masked; any other state change shows it.
		final boolean state = (_itemEvent.getStateChange() == ItemEvent.SELECTED) // to hide
				? true
				: false;
		// The mask is always six asterisks, whatever the key length.
		if (state)
		{
			// to hide
			keyField.setText("******");
		}
		else
		{
			// to show
			keyField.setText(originalKey);
		}
	}

	/**
	 * Given a backup set name, looks up the current configuration and returns
	 * the crypto settings of the located backup set.
	 *
	 * @param _backupSetName The name of the backup set to lookup
	 *
	 * @return com.ixdaria.backup.CryptoSettings The crypto settings object of the
	 *         backup set
	 */
	public static final CryptoSettings lookupBackupSet(String _backupSetName)
	{
		// Null or empty names return null without consulting the session context.
		if (_backupSetName != null && !"".equals(_backupSetName))
		{
			final ConfigurationFile config = SessionAccessor.currentContext();
			if (config != null)
			{
				return config.getBackupSet(_backupSetName);
			}
			else
			{
				// return null on errors
				return null;
			}
		}
		else
		{
			// return null
			return null;
		}
	}

	/**
	 * Shows the encryption settings of the given backup set.
	 *
	 * @param _backupSet com.ixdaria.backup.BackupSet
	 */
	public final void showBackupSet(BackupSet _backupSet)
	{
		String keyAlgorithm = "", keyMode = "", keyLength = "";
		String keyText = "";
		// keyText stays empty unless settings are found, so originalKey below is always replaced
		// and never keeps an earlier set's key.
		if (_backupSet != null)
		{
			final CryptoSettings crypto = lookupBackupSet(_backupSet.getSessionId());
			// set properties
			if (crypto != null)
			{
				keyAlgorithm = crypto.getAlgorithm();
				keyMode = crypto.getMode();
				keyLength = Messages.UI.formatText("BITS", crypto.getKeySizeString());
				keyText = crypto.getPassword();
			}
		}
		// update the original key in this object for storing
		originalKey = keyText;

		// A null or empty algorithm means no encryption, so the key details are hidden. The
		// no-encryption label is shown instead.
		if (keyAlgorithm == null || "".equals(keyAlgorithm))
		{
			// no algorithm defined so hide the key details
			centerPanel.setVisible(false);
			westPanel.setVisible(false);
			noEncryptionLabel.setVisible(true);
		}
		else
		{
			noEncryptionLabel.setVisible(false);
			centerPanel.setVisible(true);
			westPanel.setVisible(true);
			// set the values
			algorithmValue.setText(keyAlgorithm);
			modeValue.setText(keyMode);
			bitsLabel.setText(keyLength);
			// Reselecting masks the field again if the key was being shown. If the box is already
			// selected, no event fires and the field keeps its mask.
			maskCheckBox.setSelected(true);
		}
	}

	/**
	 * Hides or shows the algorithm, mode and key length fields.
	 */
	public final void setFieldsHidden(boolean _newHidden)
	{
		// Only the algorithm, mode and length rows and their struts are toggled; the key label,
		// key field and mask box are not touched.
		northPanel.setVisible(!_newHidden);
		southStrut.setVisible(!_newHidden);
		keyInfoPanel.setVisible(!_newHidden);
		keyStrut.setVisible(!_newHidden);
	}

	// Default accessor methods for inner classes

	static final void handleMaskToggle(EncryptionKeyPanel panel, ItemEvent _itemEvent)
	{
		// Static bridge that lets the item listener reach the private toggle handler.
		panel.onMaskToggled(_itemEvent);
	}

}
