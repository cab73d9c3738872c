/*
 * Shows a checkbox, a label and a combo box that offers the delta types F, D and I, each with a
 * localized name. The constructor lays out the parts, fills the combo, disables the label and
 * combo, and then hooks a listener to the checkbox. Callers read the chosen code with getDeltaType
 * and switch the items on or off through setItemsEnabled.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaComboBox;

public class DeltaTypePanel extends JPanel
{
  protected NamedValue[] deltaTypes = 
    {
      new NamedValue("F", UIRes.res.getMessage("DELTATYPE_FULL")), 
      new NamedValue("D", UIRes.res.getMessage("DELTATYPE_DIFFERENTIAL")), 
      new NamedValue("I", UIRes.res.getMessage("DELTATYPE_INCREMENTAL")) };

  /**
   * Holds the SelectionListener3 instances added through addFilterListener.
   */
  protected ListenerList typeFilter = new ListenerList();
  BorderLayout layout = new BorderLayout(4, 0);
  LnfCheckBox checkBox = new LnfCheckBox();
  JIxdariaLabel label = new JIxdariaLabel("Delta Type Item");
  JIxdariaComboBox typeCombo = new JIxdariaComboBox();

  public DeltaTypePanel()
  {
    // Setup failures are only printed, so construction still succeeds with a partly built panel.
    try {
      layoutComponents();
      populateCombo();
      addListeners();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public DeltaTypePanel(String label)
  {
    this();
    setLabelText(label);
  }

  private final void layoutComponents() {
    setLayout(this.layout);
    setOpaque(false);
    // Checkbox on the left, combo on the right and label filling the middle, with a horizontal gap
    // of 4.
    add(this.checkBox, "West");
    add(this.typeCombo, "East");
    add(this.label, "Center");
  }

  private final void populateCombo()
  {
    this.typeCombo.setModel(new DefaultComboBoxModel(this.deltaTypes));
    // Label and combo start disabled until setItemsEnabled(true) is called.
    setItemsEnabled(false);
  }

  private final void addListeners()
  {
    this.checkBox.addItemListener(new DeltaTypeCheckListener(this));
  }

  public final void addFilterListener(SelectionListener3 listener)
  {
    this.typeFilter.addListener(listener);
  }

  public final String getDeltaType()
  {
    Object item = this.typeCombo.getSelectedItem();
    if ((item instanceof NamedValue)) {
      return ((NamedValue)item).getName();
    }
    // Falls back to F when the selection is not a NamedValue, for example when nothing is
    // selected.
    return "F";
  }

  public final void setDeltaType(String name)
  {
    int index = NamedValue.indexOfName(this.deltaTypes, name);
    // An unknown name selects index 0, the F entry.
    if (index == -1)
      index = 0;
    this.typeCombo.setSelectedIndex(index);
  }

  public final boolean isChecked()
  {
    return this.checkBox.isSelected();
  }

  public final void setItemsEnabled(boolean enabled)
  {
    this.label.setEnabled(enabled);
    this.typeCombo.setEnabled(enabled);
  }

  public final void setChecked(boolean checked)
  {
    this.checkBox.setSelected(checked);
  }

  public final void setLabelText(String text)
  {
    this.label.setText(text);
  }
}
