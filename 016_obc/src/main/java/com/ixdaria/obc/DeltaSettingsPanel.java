/*
 * Swing options panel for in-file delta settings: an enable checkbox, the block size, the minimum
 * file size, the default delta type, and the delta count and ratio at which a full file is
 * uploaded instead. The constructor builds the layout, fills the combo models and then attaches
 * item listeners to the three checkboxes. loadSettings copies values from the inherited settings
 * object into the controls, applying defaults and snapping unknown values to a fallback entry.
 * saveSettings reads and checks the editable combos and writes back; when delta is disabled it
 * writes only the enabled flag. Static access methods expose the private enable and warning
 * helpers to other classes in the package.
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
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class DeltaSettingsPanel extends OptionsPanel
{
  private static final Icon applyToFilesIcon = new ImageIcon(DeltaSettingsPanel.class.getResource("/images/subtitle_applytofile.png"));
  
  private static final Icon deltaIcon = new ImageIcon(DeltaSettingsPanel.class.getResource("/images/subtitle_delta.png"));
  
  private static final Icon fullOverridingIcon = new ImageIcon(DeltaSettingsPanel.class.getResource("/images/subtitle_fulloverriding.png"));
  
  private static final Icon rightArrowIcon = new ImageIcon(DeltaSettingsPanel.class.getResource("/images/ico-b_rightarrow.png"));
  
  /**
   * Block sizes in bytes, doubling from 1 KB up to 1 MB, with -1 for Auto. loadBlockSize falls
   * back to the -1 entry when the stored size is not listed.
   */
  protected IntOption[] blockSizeOptions = 
  {
    new IntOption(-1, Messages.bundle.getString("AUTO")), new IntOption(1024, Messages.bundle.format("UNIT_KILO", "1")), 
    new IntOption(2048, Messages.bundle.format("UNIT_KILO", "2")), new IntOption(4096, Messages.bundle.format("UNIT_KILO", "4")), 
    new IntOption(8192, Messages.bundle.format("UNIT_KILO", "8")), new IntOption(16384, Messages.bundle.format("UNIT_KILO", "16")), 
    new IntOption(32768, Messages.bundle.format("UNIT_KILO", "32")), new IntOption(65536, Messages.bundle.format("UNIT_KILO", "64")), 
    new IntOption(131072, Messages.bundle.format("UNIT_KILO", "128")), new IntOption(262144, Messages.bundle.format("UNIT_KILO", "256")), 
    new IntOption(524288, Messages.bundle.format("UNIT_KILO", "512")), new IntOption(1048576, Messages.bundle.format("UNIT_MEGA", "1"))
  };
  
  /**
   * Preset minimum sizes in bytes with their megabyte labels, for example 26214400 = 25 * 1024 *
   * 1024. The 25 MB entry matches the default that loadMinimumFileSize and saveSettings use.
   */
  protected BlockSizeOption[] fileSizeOptions = 
  {
    new BlockSizeOption(26214400L, "25"), new BlockSizeOption(52428800L, "50"), 
    new BlockSizeOption(104857600L, "100"), new BlockSizeOption(524288000L, "500"), 
    new BlockSizeOption(1048576000L, "1000")
  };
  
  /**
   * Delta type codes stored in settings, "D" and "I". loadDeltaType falls back to "I" when
   * settings are absent or the stored code matches neither entry.
   */
  protected CommandItem[] deltaTypes = 
  {
    new CommandItem("D", Messages.bundle.getString("DELTATYPE_DIFFERENTIAL")), 
    new CommandItem("I", Messages.bundle.getString("DELTATYPE_INCREMENTAL"))
  };
  
  /**
   * Preset maximum delta counts. The combo is editable, so getDeltaCount also accepts typed values
   * that are not in this list.
   */
  protected IntOption[] deltaCountOptions = 
  {
    new IntOption(10), new IntOption(20), new IntOption(30), 
    new IntOption(50), new IntOption(100)
  };
  
  /**
   * Filled by initModels with 5, 10, ... 100. loadRatio rounds stored values onto this grid so
   * that one of these entries always matches.
   */
  protected IntOption[] ratioOptions;
  
  protected Color grayColor = ColorUtil.parseColor("CECECE");
  
  BorderLayout mainLayout = new BorderLayout(0, 2);
  
  CheckBox enableDeltaBox = new CheckBox(Messages.bundle.getString("ENABLE_INFILE_DELTA"));
  
  JPanel blockSizePanel = new JPanel();
  
  FlowLayout blockSizeLayout = new FlowLayout(0, 4, 0);
  
  EmptyBorder panelBorder = new InsetBorder(this, 11, 17, 11, 17);
  
  JPanel bottomPanel = new JPanel();
  
  BorderLayout bottomLayout = new BorderLayout(0, 4);
  
  JIxdariaLabel blockSizeLabel = new JIxdariaLabel(Messages.bundle.getString("BLOCK_SIZE") + " :");
  
  StyledComboBox blockSizeCombo = new StyledComboBox();
  
  JIxdariaLabel bytesLabel = new JIxdariaLabel(Messages.bundle.getString("BYTES"));
  
  JDefaultTitledLineBorderPanel applyToFilesBox = new JDefaultTitledLineBorderPanel(Messages.bundle.getString("APPLY_TO_FILES"), applyToFilesIcon);
  
  BorderLayout applyLayout = new BorderLayout();
  
  JPanel minimumSizePanel = new JPanel();
  
  FlowLayout minimumSizeLayout = new FlowLayout(0, 4, 0);
  
  JIxdariaLabel minimumSizeLabel = new JIxdariaLabel(Messages.bundle.getString("MINIMUM_SIZE") + " :");
  
  EditableComboBox fileSizeCombo = new EditableComboBox();
  
  JIxdariaLabel mbytesLabel = new JIxdariaLabel(Messages.bundle.getString("MBYTES"));
  
  JDefaultTitledLineBorderPanel deltaTypeBox = new JDefaultTitledLineBorderPanel(Messages.bundle.getString("SUBTITLE_DELTA_TYPE"), deltaIcon);
  
  BorderLayout deltaTypeLayout = new BorderLayout();
  
  JPanel deltaTypeDetailPanel = new JPanel();
  
  GridBagLayout deltaDetailLayout = new GridBagLayout();
  
  JIxdariaLabel defaultLabel = new JIxdariaLabel(Messages.bundle.getString("DEFAULT") + " :");
  
  StyledComboBox deltaTypeCombo = new StyledComboBox();
  
  ActionButton advancedButton = new AdvancedButton(this, Messages.bundle.getString("ADVANCED"), rightArrowIcon);
  
  JDefaultTitledLineBorderPanel uploadFullFileBox = new JDefaultTitledLineBorderPanel(Messages.bundle.getString("UPLOAD_FULL_FILE_WHEN"), fullOverridingIcon);
  
  BorderLayout uploadLayout = new BorderLayout();
  
  JPanel deltaOptionsPanel = new JPanel();
  
  GridBagLayout deltaOptionsLayout = new GridBagLayout();
  
  JPanel deltaCountPanel = new JPanel();
  
  FlowLayout deltaCountLayout = new FlowLayout(0, 4, 0);
  
  CheckBox deltaCountBox = new CheckBox();
  
  JIxdariaLabel deltaCountLabel = new JIxdariaLabel(Messages.bundle.getString("NO_OF_DELTA") + " >");
  
  EditableComboBox deltaCountCombo = new EditableComboBox();
  
  JIxdariaLabel orLabel = new JIxdariaLabel(Messages.bundle.getString("OR"));
  
  JPanel ratioPanel = new JPanel();
  
  FlowLayout ratioLayout = new FlowLayout(0, 4, 0);
  
  CheckBox ratioBox = new CheckBox();
  
  JIxdariaLabel ratioLabel = new JIxdariaLabel(Messages.bundle.getString("DELTA_RATIO") + " * >");
  
  StyledComboBox ratioCombo = new StyledComboBox();
  
  JIxdariaLabel percentLabel = new JIxdariaLabel("%");
  
  JIxdariaLabel ratioEquationLabel = new JIxdariaLabel("* " + Messages.bundle.getString("DELTA_RATIO_EQUATION"));
  
  /**
   * Listeners go on last. The checkboxes are given their starting state in layoutComponents before
   * any listener exists, so those setSelected calls notify nobody. Any exception is printed and
   * swallowed, which can leave the panel partly built.
   */
  public DeltaSettingsPanel()
  {
    try
    {
      layoutComponents();
      initModels();
      
      addListeners();
    }
    catch (Exception ie)
    {
      ie.printStackTrace();
    }
  }
  
  /**
   * Nesting: the enable checkbox goes north, the block size row in the center, and a bottom panel
   * south. The bottom panel stacks the apply-to-files box, the delta type box and the full-upload
   * box north, center and south.
   */
  private final void layoutComponents()
  {
    setLayout(this.mainLayout);
    this.bottomPanel.setLayout(this.bottomLayout);
    this.uploadFullFileBox.setLayout(this.uploadLayout);
    this.blockSizePanel.setBorder(this.panelBorder);
    this.blockSizePanel.setOpaque(false);
    this.blockSizePanel.setLayout(this.blockSizeLayout);
    setOpaque(false);
    
    this.bottomPanel.setOpaque(false);
    this.blockSizeLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
    
    this.applyToFilesBox.setLayout(this.applyLayout);
    this.minimumSizePanel.setLayout(this.minimumSizeLayout);
    this.minimumSizePanel.setBorder(BorderFactory.createEmptyBorder(2, 16, 10, 16));
    
    this.minimumSizePanel.setOpaque(false);
    this.minimumSizeLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
    this.deltaTypeBox.setLayout(this.deltaTypeLayout);
    this.deltaTypeDetailPanel.setLayout(this.deltaDetailLayout);
    this.deltaTypeDetailPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    
    this.deltaTypeDetailPanel.setOpaque(false);
    this.deltaOptionsPanel.setLayout(this.deltaOptionsLayout);
    this.deltaCountPanel.setLayout(this.deltaCountLayout);
    this.ratioPanel.setLayout(this.ratioLayout);
    this.deltaOptionsPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    this.deltaOptionsPanel.setOpaque(false);
    this.deltaCountPanel.setOpaque(false);
    this.ratioPanel.setOpaque(false);
    
    // Only the delta count and file size combos are editable. Their getters read the editor item,
    // which can be typed text rather than a listed option.
    this.deltaCountCombo.setEditable(true);
    // All three checkboxes start selected. loadSettings later sets enableDeltaBox and
    // deltaCountBox from settings, but nothing loads ratioBox, and showDeselectWarning keeps it
    // selected.
    this.ratioBox.setSelected(true);
    
    this.enableDeltaBox.setSelected(true);
    this.deltaCountBox.setSelected(true);
    
    this.fileSizeCombo.setEditable(true);
    
    this.minimumSizePanel.add(this.minimumSizeLabel);
    this.minimumSizePanel.add(this.fileSizeCombo);
    this.minimumSizePanel.add(this.mbytesLabel);
    
    this.deltaTypeBox.add(this.deltaTypeDetailPanel, "North");
    
    this.blockSizePanel.add(this.blockSizeLabel);
    this.blockSizePanel.add(this.blockSizeCombo);
    this.blockSizePanel.add(this.bytesLabel);
    
    this.uploadFullFileBox.add(this.deltaOptionsPanel, "North");
    // Column 1 holds the delta type combo, which stretches horizontally (weightx 1, fill
    // HORIZONTAL). Below it the Advanced button spans both columns, anchored east.
    this.deltaTypeDetailPanel.add(this.deltaTypeCombo, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    
    this.deltaTypeDetailPanel.add(this.advancedButton, new GridBagConstraints(0, 1, 2, 1, 0.0D, 0.0D, 13, 0, new Insets(2, 0, 0, 0), 0, 0));
    
    this.deltaTypeDetailPanel.add(this.defaultLabel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 8), 0, 0));
    
    this.deltaCountPanel.add(this.deltaCountBox);
    this.deltaCountPanel.add(this.deltaCountLabel);
    this.deltaCountPanel.add(this.deltaCountCombo);
    
    this.ratioPanel.add(this.ratioBox);
    this.ratioPanel.add(this.ratioLabel);
    this.ratioPanel.add(this.ratioCombo);
    this.ratioPanel.add(this.percentLabel);
    
    // The "or" label spans two rows in column 0 so it sits between the count and ratio rows. The
    // equation note spans both columns below them, anchored west.
    this.deltaOptionsPanel.add(this.orLabel, new GridBagConstraints(0, 0, 1, 2, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    
    this.deltaOptionsPanel.add(this.deltaCountPanel, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    
    this.deltaOptionsPanel.add(this.ratioPanel, new GridBagConstraints(1, 1, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(2, 0, 0, 0), 0, 0));
    
    this.deltaOptionsPanel.add(this.ratioEquationLabel, new GridBagConstraints(0, 2, 2, 1, 0.0D, 0.0D, 17, 0, new Insets(2, 0, 0, 0), 0, 0));
    
    this.applyToFilesBox.add(this.minimumSizePanel, "North");
    
    add(this.enableDeltaBox, "North");
    add(this.bottomPanel, "South");
    add(this.blockSizePanel, "Center");
    
    this.bottomPanel.add(this.applyToFilesBox, "North");
    
    this.bottomPanel.add(this.uploadFullFileBox, "South");
    
    this.bottomPanel.add(this.deltaTypeBox, "Center");
  }
  
  private final void initModels()
  {
    this.blockSizeCombo.setModel(new DefaultComboBoxModel(this.blockSizeOptions));
    this.fileSizeCombo.setModel(new DefaultComboBoxModel(this.fileSizeOptions));
    this.deltaTypeCombo.setModel(new DefaultComboBoxModel(this.deltaTypes));
    this.deltaCountCombo.setModel(new DefaultComboBoxModel(this.deltaCountOptions));
    // The slots hold 5, 10, ..., 100: value starts at 5 and grows by 5 per slot, so slot 19 holds
    // 100.
    this.ratioOptions = new IntOption[20];
    for (int i = 0, value = 5; i < this.ratioOptions.length; i++)
    {
      this.ratioOptions[i] = new IntOption(value);
      value += 5;
    }
    this.ratioCombo.setModel(new DefaultComboBoxModel(this.ratioOptions));
  }
  
  private final void addListeners()
  {
    this.enableDeltaBox.addItemListener(new EnableDeltaListener(this));
    this.deltaCountBox.addItemListener(new DeltaCountListener(this));
    this.ratioBox.addItemListener(new RatioListener(this));
  }
  
  /**
   * Switches every control below the enable checkbox. The count and ratio inputs turn on only when
   * the panel is enabled and their own checkbox is also selected. This way, re-enabling the panel
   * does not activate an input whose checkbox is cleared.
   */
  private final void setComponentsEnabled(boolean enabled)
  {
    this.blockSizeLabel.setEnabled(enabled);
    this.blockSizeCombo.setEnabled(enabled);
    this.bytesLabel.setEnabled(enabled);
    
    this.applyToFilesBox.setEnabled(enabled);
    this.minimumSizeLabel.setEnabled(enabled);
    this.fileSizeCombo.setEnabled(enabled);
    this.mbytesLabel.setEnabled(enabled);
    
    this.deltaTypeBox.setEnabled(enabled);
    this.defaultLabel.setEnabled(enabled);
    this.deltaTypeCombo.setEnabled(enabled);
    this.advancedButton.setEnabled(enabled);
    
    this.uploadFullFileBox.setEnabled(enabled);
    this.deltaCountBox.setEnabled(enabled);
    if ((enabled) && (this.deltaCountBox.isSelected())) {
      setDeltaCountEnabled(true);
    } else {
      setDeltaCountEnabled(false);
    }
    this.orLabel.setEnabled(enabled);
    this.ratioBox.setEnabled(enabled);
    if ((enabled) && (this.ratioBox.isSelected())) {
      setRatioEnabled(true);
    } else {
      setRatioEnabled(false);
    }
    this.ratioEquationLabel.setEnabled(enabled);
  }
  
  private final void setDeltaCountEnabled(boolean enabled)
  {
    this.deltaCountLabel.setEnabled(enabled);
    this.deltaCountCombo.setEnabled(enabled);
  }
  
  private final void setRatioEnabled(boolean enabled)
  {
    this.ratioLabel.setEnabled(enabled);
    this.ratioCombo.setEnabled(enabled);
    this.percentLabel.setEnabled(enabled);
  }
  
  /**
   * Re-selects ratioBox before the error appears, so the ratio condition cannot be switched off.
   * The dialog is owned by the top-level Dialog or Frame; if the ancestor is neither, no message
   * is shown.
   */
  private final void showDeselectWarning()
  {
    this.ratioBox.setSelected(true);
    String msg = Messages.bundle.getString("YOU_CANNOT_DESELECT_THIS_OPTION");
    Container parent = getTopLevelAncestor();
    if ((parent instanceof Dialog)) {
      new ErrorDialog((Dialog)parent, msg, 0).setVisible(true);
    } else if ((parent instanceof Frame)) {
      new ErrorDialog((Frame)parent, msg, 0).setVisible(true);
    }
  }
  
  /**
   * Opens AdvancedDialog on the shared settings object, owned by the enclosing Dialog or Frame. If
   * the panel has neither kind of ancestor, nothing opens.
   */
  protected final void showAdvancedDialog()
  {
    Container parent = getTopLevelAncestor();
    if ((parent instanceof Dialog)) {
      new AdvancedDialog((Dialog)parent, this.settings).setVisible(true);
    } else if ((parent instanceof Frame)) {
      new AdvancedDialog((Frame)parent, this.settings).setVisible(true);
    }
  }
  
  // Reads the minimum file size entered in megabytes and returns it in bytes
  protected final long getMinimumFileSize()
    throws Exception
  {
    // A preset option already holds bytes and is returned as it is. Anything else is read as text
    // giving whole megabytes.
    Object item = this.fileSizeCombo.getEditor().getItem();
    if ((item instanceof BlockSizeOption)) {
      return ((BlockSizeOption)item).getValue();
    }
    String text = item.toString().trim();
    long minimumSize;
    try
    {
      // For example, "200" becomes 200 * 1024 * 1024 = 209715200 bytes. Non-numeric text throws an
      // exception with a localized message that names the section and the text.
      minimumSize = Long.parseLong(text) * 1024L * 1024L;
    }
    catch (Exception e)
    {
      throw new Exception(Messages.bundle.format("INVALID_FILE_SIZE", Messages.bundle.getString("APPLY_TO_FILES"), text));
    }
    // Negative values are rejected, and zero is accepted.
    if (minimumSize < 0L) {
      throw new Exception(Messages.bundle.format("INVALID_FILE_SIZE", Messages.bundle.getString("APPLY_TO_FILES"), text));
    }
    return minimumSize;
  }
  
  protected final void setMinimumFileSize(long size)
  {
    if (this.settings != null) {
      this.settings.setDeltaMinFileSize(size);
    }
  }
  
  /**
   * Defaults to 25 MB when there are no settings. A size that matches a preset selects that entry.
   * Otherwise the size is shown as truncated megabytes: for example, 30000000 bytes becomes 29296
   * KB and then "28".
   */
  protected final void loadMinimumFileSize()
  {
    long fileSize = 26214400L;
    if (this.settings != null) {
      fileSize = this.settings.getDeltaMinFileSize();
    }
    if (this.fileSizeOptions != null)
    {
      int index = BlockSizeOption.indexOf(this.fileSizeOptions, fileSize);
      if (index != -1)
      {
        this.fileSizeCombo.setSelectedIndex(index);
        return;
      }
    }
    fileSize /= 1024L;
    long mbs = fileSize / 1024L;
    this.fileSizeCombo.setSelectedItem(Long.toString(mbs));
  }
  
  /**
   * Writes only when the selection is an IntOption. Auto is saved as -1.
   */
  protected final void saveBlockSize()
  {
    if (this.settings == null) {
      return;
    }
    Object item = this.blockSizeCombo.getSelectedItem();
    if ((item instanceof IntOption)) {
      this.settings.setDeltaBlockSize(((IntOption)item).getValue());
    }
  }
  
  /**
   * Defaults to Auto without settings. A stored size with no preset, such as 3000, selects the
   * Auto (-1) entry instead.
   */
  protected final void loadBlockSize()
  {
    int blockSize = -1;
    if (this.settings != null) {
      blockSize = this.settings.getDeltaBlockSize();
    }
    if (this.blockSizeOptions != null)
    {
      int index = IntOption.indexOf(this.blockSizeOptions, blockSize);
      if (index == -1) {
        index = IntOption.indexOf(this.blockSizeOptions, -1);
      }
      this.blockSizeCombo.setSelectedIndex(index);
    }
  }
  
  /**
   * Does not check settings for null. saveSettings returns before calling this when settings is
   * null.
   */
  protected final void saveDeltaType()
  {
    Object item = this.deltaTypeCombo.getSelectedItem();
    if ((item instanceof CommandItem)) {
      this.settings.setDeltaType(((CommandItem)item).getValue());
    }
  }
  
  /**
   * Defaults to "I" without settings, and also selects "I" when the stored code matches neither
   * preset.
   */
  protected final void loadDeltaType()
  {
    String type = "I";
    if (this.settings != null) {
      type = this.settings.getDeltaType();
    }
    if (this.deltaTypes != null)
    {
      int index = CommandItem.indexOf(this.deltaTypes, type);
      if (index == -1) {
        index = CommandItem.indexOf(this.deltaTypes, "I");
      }
      this.deltaTypeCombo.setSelectedIndex(index);
    }
  }
  
  /**
   * The count comes from the caller, already checked by getDeltaCount, and is -1 when the limit is
   * off. The ratio is read directly from its combo.
   */
  protected final void saveDeltaCountAndRatio(int deltaCount)
  {
    setDeltaCount(deltaCount);
    saveRatio();
  }
  
  protected final void loadDeltaCountAndRatio()
  {
    loadDeltaCount();
    loadRatio();
  }
  
  // Returns -1 when the delta count limit is not used
  protected final int getDeltaCount()
    throws Exception
  {
    if (!this.deltaCountBox.isSelected()) {
      return -1;
    }
    // As with the file size, a listed option gives its value directly, and other input is parsed
    // as text.
    Object item = this.deltaCountCombo.getEditor().getItem();
    if ((item instanceof IntOption)) {
      return ((IntOption)item).getValue();
    }
    String text = item.toString().trim();
    int deltaCount;
    try
    {
      deltaCount = Integer.parseInt(text);
    }
    catch (Exception e)
    {
      throw new Exception(Messages.bundle.format("INVALID_DELTA_NUMBER", Messages.bundle.getString("UPLOAD_FULL_FILE_WHEN"), text));
    }
    // Zero is allowed. Only negative numbers and non-integer text such as "-3" or "ten" throw,
    // with a localized message naming the section.
    if (deltaCount < 0) {
      throw new Exception(Messages.bundle.format("INVALID_DELTA_NUMBER", Messages.bundle.getString("UPLOAD_FULL_FILE_WHEN"), text));
    }
    return deltaCount;
  }
  
  protected final void setDeltaCount(int deltaCount)
  {
    if (this.settings != null) {
      this.settings.setMaxDeltaCount(deltaCount);
    }
  }
  
  /**
   * A stored -1 means the count limit is off. In that case the checkbox is cleared, but the combo
   * still shows 100 so there is a value ready if the limit is turned back on. Values with no
   * preset, such as 25, are placed into the editable combo as text.
   */
  protected final void loadDeltaCount()
  {
    int deltaCount = 100;
    if (this.settings != null) {
      deltaCount = this.settings.getMaxDeltaCount();
    }
    boolean ignored = 
    
      -1 == deltaCount;
    this.deltaCountBox.setSelected(!ignored);
    if (ignored) {
      deltaCount = 100;
    }
    if (this.deltaCountOptions != null)
    {
      int index = IntOption.indexOf(this.deltaCountOptions, deltaCount);
      if (index != -1)
      {
        this.deltaCountCombo.setSelectedIndex(index);
        return;
      }
    }
    this.deltaCountCombo.setSelectedItem(Integer.toString(deltaCount));
  }
  
  /**
   * Writes only when the selection is an IntOption, so nothing is saved if the combo holds
   * something else.
   */
  protected final void saveRatio()
  {
    if (this.settings == null) {
      return;
    }
    Object item = this.ratioCombo.getSelectedItem();
    if ((item instanceof IntOption)) {
      this.settings.setDeltaRatio(((IntOption)item).getValue());
    }
  }
  
  /**
   * Defaults to 50 without settings. For example, 37 becomes 35, 3 becomes 5 and 250 becomes 100,
   * so the result always matches an entry in ratioOptions.
   */
  protected final void loadRatio()
  {
    int ratio = 50;
    if (this.settings != null) {
      ratio = this.settings.getDeltaRatio();
    }
    // Clamp to 5..100 and round down to a multiple of 5
    if (ratio < 5) {
      ratio = 5;
    } else if (ratio > 100) {
      ratio = 100;
    } else {
      ratio -= ratio % 5;
    }
    if (this.ratioOptions != null)
    {
      int index = IntOption.indexOf(this.ratioOptions, ratio);
      if (index != -1) {
        this.ratioCombo.setSelectedIndex(index);
      }
    }
  }
  
  public static final OptionsPanel create()
  {
    return new DeltaSettingsPanel();
  }
  
  /**
   * Returns without writing anything when there are no settings. A bad size only matters while
   * delta is enabled, and a bad count only while both delta and the count limit are on. In the
   * other cases the defaults below are kept instead of throwing.
   */
  public final void saveSettings()
    throws Exception
  {
    long minimumFileSize = 26214400L;
    int deltaCount = 100;
    if (this.settings == null) {
      return;
    }
    try
    {
      minimumFileSize = getMinimumFileSize();
    }
    catch (Exception e)
    {
      if (this.enableDeltaBox.isSelected()) {
        throw e;
      }
    }
    try
    {
      deltaCount = getDeltaCount();
    }
    catch (Exception e)
    {
      if ((this.enableDeltaBox.isSelected()) && (this.deltaCountBox.isSelected())) {
        throw e;
      }
    }
    // With delta off, only the flag is written, and every other stored delta value keeps its
    // previous setting.
    boolean enableDelta = this.enableDeltaBox.isSelected();
    this.settings.setInFileDeltaEnabled(enableDelta);
    if (!enableDelta) {
      return;
    }
    saveBlockSize();
    setMinimumFileSize(minimumFileSize);
    saveDeltaType();
    saveDeltaCountAndRatio(deltaCount);
  }
  
  /**
   * Without settings, delta is shown as disabled and each load helper applies its own default.
   */
  protected final void loadSettings()
  {
    boolean enableDelta = false;
    if (this.settings != null) {
      enableDelta = this.settings.isInFileDeltaEnabled();
    }
    this.enableDeltaBox.setSelected(enableDelta);
    
    loadBlockSize();
    loadMinimumFileSize();
    loadDeltaType();
    loadDeltaCountAndRatio();
  }
  
  /**
   * Static entry points to private helpers, callable from other classes in the same package.
   */
  static final void accessSetComponentsEnabled(DeltaSettingsPanel deltasettingspanel, boolean flag)
  {
    deltasettingspanel.setComponentsEnabled(flag);
  }
  
  static final void accessSetDeltaCountEnabled(DeltaSettingsPanel deltasettingspanel, boolean flag)
  {
    deltasettingspanel.setDeltaCountEnabled(flag);
  }
  
  static final void accessShowDeselectWarning(DeltaSettingsPanel deltasettingspanel)
  {
    deltasettingspanel.showDeselectWarning();
  }
}
