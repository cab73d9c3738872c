/*
 * A Swing panel for a backup set's in-file delta settings: an enable checkbox, block size, minimum
 * file size, default delta type, and the delta count and ratio limits for a full upload.
 * onBackupSetChanged copies values from backupSet into the combos, and each load method maps a
 * stored value to a list entry or to typed text. refreshContent reads the combos back, validating
 * the two editable ones before it writes anything. The combo models are built once in the
 * constructor, and they are the lists the load methods search.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;

public class DeltaSettingsPanel extends BackupSetPanel
{
	private static final Icon applyToFilesIcon =
			new ImageIcon(DeltaSettingsPanel.class.getResource("/images/subtitle_applytofile.png"));
	private static final Icon deltaTypeIcon =
			new ImageIcon(DeltaSettingsPanel.class.getResource("/images/subtitle_delta.png"));
	private static final Icon fullOverridingIcon =
			new ImageIcon(DeltaSettingsPanel.class.getResource("/images/subtitle_fulloverriding.png"));
	private static final Icon advancedIcon       =
			new ImageIcon(DeltaSettingsPanel.class.getResource("/images/ico-b_rightarrow.png"));
	
	/**
	 * Block size choices in bytes. The -1 entry is AUTO, which loadBlockSize also uses when a
	 * stored size is not listed; the rest run in powers of two from 1024 (1 KB) to 1048576 (1 MB).
	 */
	protected NumberItem[]    blockSizeItems           = {
			new NumberItem(-1, UIRes.res.getMessage("AUTO")),
			new NumberItem(1024, UIRes.res.getMessage("UNIT_KILO", "1")),
			new NumberItem(2048, UIRes.res.getMessage("UNIT_KILO", "2")),
			new NumberItem(4096, UIRes.res.getMessage("UNIT_KILO", "4")),
			new NumberItem(8192, UIRes.res.getMessage("UNIT_KILO", "8")),
			new NumberItem(16384, UIRes.res.getMessage("UNIT_KILO", "16")),
			new NumberItem(32768, UIRes.res.getMessage("UNIT_KILO", "32")),
			new NumberItem(
					65536, UIRes.res.getMessage("UNIT_KILO", "64")), new NumberItem(
					131072, UIRes.res.getMessage(
							"UNIT_KILO", "128")),
			new NumberItem(262144, UIRes.res.getMessage(
					"UNIT_KILO", "256")), new NumberItem(524288, UIRes.res.getMessage(
					"UNIT_KILO", "512")), new NumberItem(1048576, UIRes.res.getMessage(
					"UNIT_MEGA", "1")) };
	/**
	 * Minimum file size choices: each id is a byte count and each label is in megabytes, e.g.
	 * 26214400 = 25 × 1024 × 1024. This matches the MB scale used by getMinFileSize and
	 * showFileSize.
	 */
	protected IdName[]        fileSizeItems            = {
			new IdName(26214400L, "25"), new IdName(52428800L, "50"), new IdName(
					104857600L, "100"),
			new IdName(524288000L, "500"), new IdName(1048576000L, "1000") };
	/**
	 * Delta type choices keyed by the code saved to the backup set; "I" is the fallback when no
	 * set is loaded or the stored code is unknown.
	 */
	protected NamedValue[]    deltaTypeItems           = {
			new NamedValue("D",
							UIRes.res.getMessage(
									"DELTATYPE_DIFFERENTIAL")),
			new NamedValue("I",
							UIRes.res.getMessage(
									"DELTATYPE_INCREMENTAL")) };
	/**
	 * Delta count thresholds. The -1 entry is UNLIMITED and can only be picked from the list,
	 * because getDeltaNumber rejects a typed negative number.
	 */
	protected NumberItem[]    deltaCountItems          = { new NumberItem(10), new NumberItem(
			20), new NumberItem(30),
			new NumberItem(
					50), new NumberItem(100), new NumberItem(
							-1, UIRes.res.getMessage(
							"UNLIMITED")) };
	/**
	 * initModels fills this with the 20 values 5, 10, …, 100, and loadDeltaRatio selects only
	 * among these.
	 */
	protected NumberItem[]    deltaRatioItems;
	protected Color           borderColor              = ColorUtil.parseColor("CECECE");
	BorderLayout              mainLayout               = new BorderLayout(0, 2);
	LnfCheckBox               enableDeltaCheck         = new LnfCheckBox(
			UIRes.res.getMessage(
					"ENABLE_INFILE_DELTA"));
	JPanel                    blockSizePanel           = new JPanel();
	FlowLayout                blockSizeLayout          = new FlowLayout(0, 4, 0);
	EmptyBorder               panelBorder              = new PanelBorder(this,
			11, 17, 11, 17);
	JPanel                    bottomPanel              = new JPanel();
	BorderLayout              bottomLayout             = new BorderLayout(0, 4);
	JIxdariaLabel                 blockSizeLabel           = new JIxdariaLabel(UIRes.res
			.getMessage("BLOCK_SIZE")
			+ " :");
	JIxdariaComboBox                  blockSizeCombo           = new JIxdariaComboBox();
	JIxdariaLabel                 bytesLabel               = new JIxdariaLabel(
			UIRes.res.getMessage("BYTES"));
	JDefaultTitledLineBorderPanel               applyToFilesPanel        = new JDefaultTitledLineBorderPanel(
			UIRes.res.getMessage("APPLY_TO_FILES"),
			applyToFilesIcon);
	BorderLayout              applyLayout              = new BorderLayout();
	JPanel                    minSizePanel             = new JPanel();
	FlowLayout                minSizeLayout            = new FlowLayout(0, 4, 0);
	JIxdariaLabel                 minSizeLabel             = new JIxdariaLabel(
			UIRes.res.getMessage("MINIMUM_SIZE")
			+ " :");
	DaysComboBox              minSizeCombo             = new DaysComboBox();
	JIxdariaLabel                 mbytesLabel              = new JIxdariaLabel(
			UIRes.res.getMessage("MBYTES"));
	JDefaultTitledLineBorderPanel               deltaTypePanel           = new JDefaultTitledLineBorderPanel(
			UIRes.res.getMessage(
					"SUBTITLE_DELTA_TYPE"), deltaTypeIcon);
	BorderLayout              deltaTypeLayout          = new BorderLayout();
	JPanel                    defaultPanel             = new JPanel();
	GridBagLayout             defaultLayout            = new GridBagLayout();
	JIxdariaLabel                 defaultLabel             = new JIxdariaLabel(UIRes.res
			.getMessage("DEFAULT") + " :");
	JIxdariaComboBox                  deltaTypeCombo           = new JIxdariaComboBox();
	IconButton3            advancedButton           = new AdvancedButton(this,
			UIRes.res.getMessage(
					"ADVANCED"), advancedIcon);
	JDefaultTitledLineBorderPanel               fullUploadPanel          = new JDefaultTitledLineBorderPanel(
			UIRes.res.getMessage(
					"UPLOAD_FULL_FILE_WHEN"), fullOverridingIcon);
	BorderLayout              fullUploadLayout         = new BorderLayout();
	JPanel                    deltaPanel               = new JPanel();
	GridBagLayout             deltaLayout              = new GridBagLayout();
	JPanel                    deltaCountPanel          = new JPanel();
	FlowLayout                deltaCountLayout         = new FlowLayout(0, 4, 0);
	JIxdariaLabel                 deltaCountLabel          = new JIxdariaLabel(
			UIRes.res.getMessage(
					"NO_OF_DELTA") + " >");
	DaysComboBox              deltaCountCombo          = new DaysComboBox();
	JIxdariaLabel                 orLabel                  = new JIxdariaLabel(
			UIRes.res.getMessage("OR"));
	JPanel                    ratioPanel               = new JPanel();
	FlowLayout                ratioLayout              = new FlowLayout(0, 4, 0);
	JIxdariaLabel                 deltaRatioLabel          = new JIxdariaLabel(
			UIRes.res.getMessage(
					"DELTA_RATIO") + " * >");
	JIxdariaComboBox                  deltaRatioCombo          = new JIxdariaComboBox();
	JIxdariaLabel                 percentLabel             = new JIxdariaLabel("%");
	JIxdariaLabel                 ratioEquationLabel       = new JIxdariaLabel(
			"* " + UIRes.res.getMessage(
					"DELTA_RATIO_EQUATION"));

	/**
	 * Builds the widgets, then the models, then the listeners; listeners come last, so the initial
	 * setSelected(true) in buildLayout reaches no listener. Any exception is printed and
	 * swallowed, which can leave the panel partly built.
	 */
	public DeltaSettingsPanel()
	{
		try
		{
			buildLayout();
			initModels();
			addListeners();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Fixed layout: the checkbox goes north and the block size row in the centre. Below them, the
	 * apply-to-files, delta-type and full-upload boxes are stacked north, centre and south.
	 */
	private final void buildLayout()
	{
		setLayout(mainLayout);
		bottomPanel.setLayout(bottomLayout);
		fullUploadPanel.setLayout(fullUploadLayout);
		blockSizePanel.setBorder(panelBorder);
		blockSizePanel.setOpaque(false);
		blockSizePanel.setLayout(blockSizeLayout);
		setOpaque(false);
		bottomPanel.setOpaque(false);
		blockSizeLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
		applyToFilesPanel.setLayout(applyLayout);
		minSizePanel.setLayout(minSizeLayout);
		minSizePanel.setBorder(BorderFactory.createEmptyBorder(2, 16, 10, 16));
		minSizePanel.setOpaque(false);
		minSizeLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
		deltaTypePanel.setLayout(deltaTypeLayout);
		defaultPanel.setLayout(defaultLayout);
		defaultPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		defaultPanel.setOpaque(false);
		deltaPanel.setLayout(deltaLayout);
		deltaCountPanel.setLayout(deltaCountLayout);
		ratioPanel.setLayout(ratioLayout);
		deltaPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		deltaPanel.setOpaque(false);
		deltaCountPanel.setOpaque(false);
		ratioPanel.setOpaque(false);
		// The count and minimum-size combos are editable so that a value not in their lists can be
		// typed; getDeltaNumber and getMinFileSize parse that text.
		deltaCountCombo.setEditable(true);
		enableDeltaCheck.setSelected(true);
		minSizeCombo.setEditable(true);
		minSizePanel.add(minSizeLabel);
		minSizePanel.add(minSizeCombo);
		minSizePanel.add(mbytesLabel);
		deltaTypePanel.add(defaultPanel, "North");
		blockSizePanel.add(blockSizeLabel);
		blockSizePanel.add(blockSizeCombo);
		blockSizePanel.add(bytesLabel);
		fullUploadPanel.add(deltaPanel, "North");
		// Grid anchors are 10 CENTER, 13 EAST and 17 WEST, and fill 2 is HORIZONTAL. The type
		// combo takes the extra width beside its label, and the advanced button spans both columns
		// on the row below, aligned right.
		defaultPanel.add(deltaTypeCombo, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(
				0, 0, 0, 0), 0, 0));
		defaultPanel.add(advancedButton, new GridBagConstraints(0, 1, 2, 1, 0.0D, 0.0D, 13, 0, new Insets(
				2, 0, 0, 0), 0, 0));
		defaultPanel.add(defaultLabel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(
				0, 0, 0, 8), 0, 0));
		deltaCountPanel.add(deltaCountLabel);
		deltaCountPanel.add(deltaCountCombo);
		ratioPanel.add(deltaRatioLabel);
		ratioPanel.add(deltaRatioCombo);
		ratioPanel.add(percentLabel);
		// The OR label spans the count and ratio rows in column 0, so it sits between the two
		// full-upload conditions; the equation note spans both columns underneath.
		deltaPanel.add(orLabel, new GridBagConstraints(0, 0, 1, 2, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0),
				0, 0));
		deltaPanel.add(deltaCountPanel, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0,
				0, 0, 0), 0, 0));
		deltaPanel.add(ratioPanel, new GridBagConstraints(1, 1, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(2, 0, 0,
				0), 0, 0));
		deltaPanel.add(ratioEquationLabel, new GridBagConstraints(0, 2, 2, 1, 0.0D, 0.0D, 17, 0, new Insets(2,
				0, 0, 0), 0, 0));
		applyToFilesPanel.add(minSizePanel, "North");
		add(enableDeltaCheck, "North");
		add(bottomPanel, "South");
		add(blockSizePanel, "Center");
		bottomPanel.add(applyToFilesPanel, "North");
		bottomPanel.add(fullUploadPanel, "South");
		bottomPanel.add(deltaTypePanel, "Center");
	}

	private final void initModels()
	{
		blockSizeCombo.setModel(new DefaultComboBoxModel<>(blockSizeItems));
		minSizeCombo.setModel(new DefaultComboBoxModel<>(fileSizeItems));
		deltaTypeCombo.setModel(new DefaultComboBoxModel<>(deltaTypeItems));
		deltaCountCombo.setModel(new DefaultComboBoxModel<>(deltaCountItems));
		// Ratio entries are 5, 10, …, 100: value starts at 5 and grows by 5 for each of the 20
		// slots.
		deltaRatioItems = new NumberItem[20];
		int value = 5;
		for (int k = 0; k < deltaRatioItems.length; k++)
		{
			deltaRatioItems[k] = new NumberItem(value);
			value += 5;
		}

		deltaRatioCombo.setModel(new DefaultComboBoxModel<>(deltaRatioItems));
	}

	private final void addListeners()
	{
		enableDeltaCheck.addItemListener(new CheckBoxStateListener(this));
		deltaCountCombo.addItemListener(new EditableStateListener(this));
	}

	/**
	 * Every delta control is toggled except enableDeltaCheck itself, so the user can always switch
	 * delta back on.
	 */
	private final void setControlsEnabled(boolean enabled)
	{
		blockSizeLabel.setEnabled(enabled);
		blockSizeCombo.setEnabled(enabled);
		bytesLabel.setEnabled(enabled);
		applyToFilesPanel.setEnabled(enabled);
		minSizeLabel.setEnabled(enabled);
		minSizeCombo.setEnabled(enabled);
		mbytesLabel.setEnabled(enabled);
		deltaTypePanel.setEnabled(enabled);
		defaultLabel.setEnabled(enabled);
		deltaTypeCombo.setEnabled(enabled);
		advancedButton.setEnabled(enabled);
		fullUploadPanel.setEnabled(enabled);
		setDeltaCountEnabled(enabled);
		orLabel.setEnabled(enabled);
		setDeltaRatioEnabled(enabled);
		ratioEquationLabel.setEnabled(enabled);
	}

	private final void setDeltaCountEnabled(boolean enabled)
	{
		deltaCountLabel.setEnabled(enabled);
		deltaCountCombo.setEnabled(enabled);
	}

	private final void setDeltaRatioEnabled(boolean enabled)
	{
		deltaRatioLabel.setEnabled(enabled);
		deltaRatioCombo.setEnabled(enabled);
		percentLabel.setEnabled(enabled);
	}

	/**
	 * The top-level window becomes the owner of the advanced dialog. If the panel is not inside a
	 * Dialog or Frame, for example before it is added to a window, nothing is shown.
	 */
	protected final void showDialog()
	{
		Container parent = getTopLevelAncestor();
		if (parent instanceof Dialog)
		{
			new AdvancedDeltaTypeDialog((Dialog) parent, backupSet).setVisible(true);
		}
		else if (parent instanceof Frame)
		{
			new AdvancedDeltaTypeDialog((Frame) parent, backupSet).setVisible(true);
		}
	}

	/**
	 * Reads the editor's current item rather than the selected item, so text that is typed but not
	 * yet committed counts. A listed IdName gives its byte id directly, while typed text is whole
	 * megabytes, so "30" gives 31457280. Non-numeric or negative text raises an Exception with a
	 * localized message, passed out through rethrow.
	 */
	protected final long getMinFileSize()
	{
		try
		{
			Object item = minSizeCombo.getEditor().getItem();
			if (item instanceof IdName)
			{
				return ((IdName) item).getId();
			}

			String sizeText = item.toString().trim();
			long fileSize = 0L;
			try
			{
				fileSize = Long.parseLong(sizeText) * 1024L * 1024L;
			}
			catch (Exception e)
			{
				throw new Exception(UIRes.res.getMessage("INVALID_FILE_SIZE",
						UIRes.res.getMessage("APPLY_TO_FILES"), sizeText));
			}
			if (fileSize < 0L)
			{
				throw new Exception(UIRes.res.getMessage("INVALID_FILE_SIZE",
						UIRes.res.getMessage("APPLY_TO_FILES"), sizeText));
			}
			return fileSize;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	protected final void setMinFileSize(long fileSize)
	{
		if (backupSet != null)
		{
			backupSet.setDeltaMinFileSize(fileSize);
		}
	}

	/**
	 * Shows the stored minimum size, or 25 MB when no set is loaded. A listed byte value is
	 * selected by index; any other value is shown as whole megabytes with the remainder dropped,
	 * e.g. 31457280 shows "30" and 1572864 shows "1".
	 */
	protected final void showFileSize()
	{
		long fileSize = 26214400L;
		if (backupSet != null)
		{
			fileSize = backupSet.getDeltaMinFileSize();
		}
		if (fileSizeItems != null)
		{
			int index = IdName.indexOfId(fileSizeItems, fileSize);
			if (index != -1)
			{
				minSizeCombo.setSelectedIndex(index);
				return;
			}
		}

		long value = fileSize / 1024L / 1024L;
		minSizeCombo.setSelectedItem(Long.toString(value));
	}

	/**
	 * Saves only a NumberItem selection; a null selection leaves the set's block size unchanged.
	 */
	protected final void saveBlockSize()
	{
		if (backupSet == null)
		{
			return;
		}
		Object item = blockSizeCombo.getSelectedItem();
		if (item instanceof NumberItem)
		{
			backupSet.setDeltaBlockSize(((NumberItem) item).getValue());
		}
	}

	/**
	 * Selects the stored block size, falling back to the AUTO (-1) entry when the value is not
	 * listed, e.g. a stored 3000 selects AUTO.
	 */
	protected final void loadBlockSize()
	{
		int value = -1;
		if (backupSet != null)
		{
			value = backupSet.getDeltaBlockSize();
		}
		if (blockSizeItems != null)
		{
			int index = NumberItem.indexOfValue(blockSizeItems, value);
			if (index == -1)
			{
				index = NumberItem.indexOfValue(blockSizeItems, -1);
			}
			blockSizeCombo.setSelectedIndex(index);
		}
	}

	/**
	 * In this class this runs only from refreshContent, after that method has already returned on
	 * a null backupSet.
	 */
	protected final void saveDeltaType()
	{
		Object item = deltaTypeCombo.getSelectedItem();
		if (item instanceof NamedValue)
		{
			backupSet.setDeltaType(((NamedValue) item).getName());
		}
	}

	/**
	 * Selects the stored delta type code; an unlisted code, or a missing set, falls back to "I".
	 */
	protected final void loadDeltaType()
	{
		String value = "I";
		if (backupSet != null)
		{
			value = backupSet.getDeltaType();
		}
		if (deltaTypeItems != null)
		{
			int index = NamedValue.indexOfName(deltaTypeItems, value);
			if (index == -1)
			{
				index = NamedValue.indexOfName(deltaTypeItems, "I");
			}
			deltaTypeCombo.setSelectedIndex(index);
		}
	}

	/**
	 * Writes the count first, then the ratio. The count is passed in because refreshContent has
	 * already parsed and validated it.
	 */
	protected final void saveDeltaSettings(int deltaCount)
	{
		setDeltaNumber(deltaCount);
		saveDeltaRatio();
	}

	protected final void loadDeltaSettings()
	{
		loadDeltaCount();
		loadDeltaRatio();
	}

	/**
	 * Reads the editor while the combo is editable, so typed text is included. A listed NumberItem
	 * gives its value, which may be -1 for UNLIMITED. Typed text must be a non-negative integer:
	 * "25" gives 25, while "-1" or "ten" raise an Exception with a localized message.
	 */
	protected final int getDeltaNumber()
	{
		try
		{
			Object item = (deltaCountCombo.isEditable() ? deltaCountCombo.getEditor()
					.getItem() : deltaCountCombo.getSelectedItem());
			int deltaCount;
			if (item instanceof NumberItem)
			{
				return ((NumberItem) item).getValue();
			}

			String countText = item.toString().trim();
			try
			{
				deltaCount = Integer.parseInt(countText);
			}
			catch (Exception e)
			{
				throw new Exception(UIRes.res.getMessage("INVALID_DELTA_NUMBER",
						UIRes.res.getMessage("UPLOAD_FULL_FILE_WHEN"), countText));
			}
			if (deltaCount < 0)
			{
				throw new Exception(UIRes.res.getMessage("INVALID_DELTA_NUMBER",
						UIRes.res.getMessage("UPLOAD_FULL_FILE_WHEN"), countText));
			}
			return deltaCount;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	protected final void setDeltaNumber(int deltaCount)
	{
		if (backupSet != null)
		{
			backupSet.setMaxDeltaCount(deltaCount);
		}
	}

	/**
	 * Selects the stored count, or 100 when no set is loaded. A count not in the list, e.g. 75, is
	 * placed in the editable combo as the text "75".
	 */
	protected final void loadDeltaCount()
	{
		int count = 100;
		if (backupSet != null)
		{
			count = backupSet.getMaxDeltaCount();
		}
		if (deltaCountItems != null)
		{
			int index = NumberItem.indexOfValue(deltaCountItems, count);
			if (index != -1)
			{
				deltaCountCombo.setSelectedIndex(index);
				return;
			}
		}

		deltaCountCombo.setSelectedItem(Integer.toString(count));
	}

	/**
	 * The ratio combo is not editable, so only a selected NumberItem is saved.
	 */
	protected final void saveDeltaRatio()
	{
		if (backupSet == null)
		{
			return;
		}
		Object item = deltaRatioCombo.getSelectedItem();
		if (item instanceof NumberItem)
		{
			backupSet.setMaxDeltaRatio(((NumberItem) item).getValue());
		}
	}

	/**
	 * Clamps the stored ratio to 5..100 and rounds it down to a multiple of 5 so that it matches
	 * one of deltaRatioItems: 3 becomes 5, 120 becomes 100, and 47 becomes 45.
	 */
	protected final void loadDeltaRatio()
	{
		int ratio = 50;
		if (backupSet != null)
		{
			ratio = backupSet.getMaxDeltaRatio();
		}
		if (ratio < 5)
		{
			ratio = 5;
		}
		else if (ratio > 100)
		{
			ratio = 100;
		}
		else
		{
			ratio -= ratio % 5;
		}
		if (deltaRatioItems != null)
		{
			int index = NumberItem.indexOfValue(deltaRatioItems, ratio);
			if (index != -1)
			{
				deltaRatioCombo.setSelectedIndex(index);
			}
		}
	}

	public static final BackupSetPanel create()
	{
		return new DeltaSettingsPanel();
	}

	/**
	 * Both typed values are validated before anything is written, so a bad entry leaves backupSet
	 * unchanged. A bad minimum size is ignored while delta is off, but a bad count is thrown even
	 * then. When delta is off, only the flag is saved and the other settings keep their previous
	 * values.
	 */
	public final void refreshContent()
	{
		long fileSize = 26214400L;
		int deltaCount = 100;
		if (backupSet == null)
		{
			return;
		}
		try
		{
			fileSize = getMinFileSize();
		}
		catch (Exception e)
		{
			// The minimum size matters only when delta is on. Otherwise its error is dropped and
			// fileSize keeps 25 MB, which is then never saved.
			if (enableDeltaCheck.isSelected())
			{
				throw e;
			}
		}
		try
		{
			deltaCount = getDeltaNumber();
		}
		catch (Exception e)
		{
			throw e;
		}

		boolean enabled = enableDeltaCheck.isSelected();
		backupSet.setInFileDeltaEnabled(enabled);
		if (!enabled)
		{
			return;
		}
		else
		{
			saveBlockSize();
			setMinFileSize(fileSize);
			saveDeltaType();
			saveDeltaSettings(deltaCount);
			return;
		}
	}

	/**
	 * Copies the set's settings into the controls. With no set, delta shows as off and each load
	 * method uses its own default.
	 */
	protected final void onBackupSetChanged()
	{
		boolean enabled = false;
		if (backupSet != null)
		{
			enabled = backupSet.isInFileDeltaEnabled();
		}
		// The listeners are attached by now, so a change of checkbox state here fires
		// CheckBoxStateListener.
		enableDeltaCheck.setSelected(enabled);
		loadBlockSize();
		showFileSize();
		loadDeltaType();
		loadDeltaSettings();
	}

	// Lets the listener classes toggle the delta controls.
	static final void setPanelEnabled(DeltaSettingsPanel deltasettingspanel, boolean flag) {
		deltasettingspanel.setControlsEnabled(flag);
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so the original throwable propagates unchanged. Callers get T
		// inferred as RuntimeException and need no throws clause, and the return type lets them
		// write throw rethrow(t).
		throw (T) thrown;
	}
}
