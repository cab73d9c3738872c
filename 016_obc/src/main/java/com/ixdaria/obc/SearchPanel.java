/*
 * Swing filter bar with a pattern field, a match-type combo, a match-case checkbox and an Apply
 * button that starts disabled. Listeners on the checkbox, the combo and the pattern field are
 * attached after layout and models are set up. refreshFilter notifies registered FilterListeners
 * through a FilterController. buildFilter packs the pattern text, plus a match type that combines
 * the combo choice with match case, into SearchCriteria. Hiding the panel clears a non-empty
 * pattern and fires a refresh.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class SearchPanel extends JPanel
{
  private static final Icon applyIcon = new ImageIcon(SearchPanel.class.getResource("/images/ico-b_apply.png"));
  
  /**
   * Base match type codes. getMatchType turns each one into its "MatchCase" form when the case box
   * is ticked.
   */
  protected CommandItem[] filterTypes = 
  {
    new CommandItem("contains", Messages.bundle.getString("CONTAINS")), 
    new CommandItem("exact", Messages.bundle.getString("EXACT")), 
    new CommandItem("startWith", Messages.bundle.getString("STARTS_WITH")), 
    new CommandItem("endWith", Messages.bundle.getString("ENDS_WITH"))
  };
  
  /**
   * Holds the listeners added through addFilterListener, and is fired by refreshFilter.
   */
  private FilterController filterController = new FilterController();
  
  JIxdariaLabel patternLabel = new JIxdariaLabel(Messages.bundle.getString("PATTERN") + " :");
  
  CheckBox matchCaseBox = new CheckBox(Messages.bundle.getString("MATCH_CASE"));
  
  GradientTextField patternField = new GradientTextField();
  
  StyledComboBox typeCombo = new StyledComboBox();
  
  JIxdariaLabel typeLabel = new JIxdariaLabel(Messages.bundle.getString("TYPE") + " :");
  
  JPanel inputPanel = new JPanel();
  
  BorderLayout mainLayout = new BorderLayout();
  
  JPanel optionsPanel = new JPanel();
  
  JPanel wrapperPanel = new JPanel();
  
  JDefaultTitledLineBorderPanel filterBox = new JDefaultTitledLineBorderPanel(Messages.bundle.getString("FILTER"));
  
  BorderLayout headerLayout = new BorderLayout();
  
  BorderLayout inputLayout = new BorderLayout();
  
  BorderLayout wrapperLayout = new BorderLayout();
  
  FlowLayout optionsLayout = new FlowLayout();
  
  JPanel typePanel = new JPanel();
  
  FlowLayout typeLayout = new FlowLayout();
  
  protected ActionButton applyButton = new ApplyButton(this, Messages.bundle.getString("APPLY"), applyIcon);
  
  JPanel buttonPanel = new JPanel();
  
  FlowLayout buttonLayout = new FlowLayout();
  
  public SearchPanel()
  {
    initialize();
  }
  
  /**
   * Order is layout, then models, then listeners. Any exception is printed and swallowed.
   */
  private final void initialize()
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
   * The pattern label and field fill the center. The type combo, match-case box and Apply button
   * sit to the east, and everything is inside the titled Filter box.
   */
  private final void layoutComponents()
  {
    setOpaque(false);
    setLayout(this.mainLayout);
    this.optionsLayout.setAlignment(FlowLayout.LEFT);
    this.optionsLayout.setHgap(16);
    this.optionsLayout.setVgap(0);
    this.wrapperLayout.setHgap(0);
    this.inputLayout.setHgap(8);
    this.wrapperPanel.setOpaque(false);
    this.wrapperPanel.setLayout(this.wrapperLayout);
    this.inputPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 0));
    this.inputPanel.setOpaque(false);
    this.inputPanel.setLayout(this.inputLayout);
    this.optionsPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 10, 4));
    this.optionsPanel.setOpaque(false);
    this.optionsPanel.setLayout(this.optionsLayout);
    
    this.filterBox.setOpaque(false);
    this.filterBox.setLayout(this.headerLayout);
    
    // Negative side insets of 8 offset the 8-pixel gap that FlowLayout also leaves at both ends of
    // the type row.
    this.typePanel.setBorder(BorderFactory.createEmptyBorder(0, -8, 0, -8));
    this.typePanel.setOpaque(false);
    this.typePanel.setLayout(this.typeLayout);
    this.typeLayout.setHgap(8);
    this.typeLayout.setVgap(0);
    
    this.buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
    this.buttonPanel.setOpaque(false);
    this.buttonPanel.setLayout(this.buttonLayout);
    this.buttonLayout.setHgap(0);
    this.buttonLayout.setVgap(0);
    
    this.buttonPanel.add(this.applyButton);
    
    this.optionsPanel.add(this.typePanel);
    this.typePanel.add(this.typeLabel);
    this.typePanel.add(this.typeCombo);
    this.optionsPanel.add(this.matchCaseBox);
    this.optionsPanel.add(this.buttonPanel);
    
    this.inputPanel.add(this.patternLabel, "West");
    this.inputPanel.add(this.patternField, "Center");
    
    this.wrapperPanel.add(this.optionsPanel, "East");
    this.wrapperPanel.add(this.inputPanel, "Center");
    
    add(this.filterBox, "North");
    this.filterBox.add(this.wrapperPanel, "North");
  }
  
  private final void initModels()
  {
    this.typeCombo.setModel(new DefaultComboBoxModel(this.filterTypes));
    
    // Stays disabled until a caller turns it on through setApplyEnabled.
    this.applyButton.setEnabled(false);
  }
  
  private final void addListeners()
  {
    this.matchCaseBox.addItemListener(new MatchCaseListener(this));
    this.typeCombo.addItemListener(new TypeListener(this));
    this.patternField.addKeyListener(new PatternKeyListener(this));
  }
  
  protected final void refreshFilter()
  {
    this.filterController.fireFilterChanged();
  }
  
  public final void addFilterListener(FilterListener listener)
  {
    this.filterController.addFilterListener(listener);
  }
  
  /**
   * Does the same as refreshFilter, notifying listeners without touching the pattern or options.
   */
  protected final void resetFilter()
  {
    refreshFilter();
  }
  
  // Combines the selected match type with the match-case option
  protected final String getMatchType()
  {
    String type = "contains";
    Object selectedItem = this.typeCombo.getSelectedItem();
    if ((selectedItem instanceof CommandItem)) {
      type = ((CommandItem)selectedItem).getValue();
    }
    // For example, "startWith" becomes "startWithMatchCase". "contains", or any other value,
    // becomes "containsMatchCase".
    if (this.matchCaseBox.isSelected())
    {
      if (type.equals("exact")) {
        type = "exactMatchCase";
      } else if (type.equals("startWith")) {
        type = "startWithMatchCase";
      } else if (type.equals("endWith")) {
        type = "endWithMatchCase";
      } else {
        type = "containsMatchCase";
      }
    }
    return type;
  }
  
  /**
   * Passes the field text untrimmed, the computed match type, and the fixed target "toFile".
   */
  public final SearchCriteria buildFilter()
  {
    SearchCriteria fc = new SearchCriteria(this.patternField.getText(), getMatchType(), "toFile");
    
    return fc;
  }
  
  public final void setApplyEnabled(boolean enabled)
  {
    this.applyButton.setEnabled(enabled);
  }
  
  /**
   * Hiding clears the pattern and notifies listeners only when there was text, so an empty field
   * causes no event. Showing the panel adds nothing beyond the superclass call.
   */
  public final void setVisible(boolean visible)
  {
    super.setVisible(visible);
    if (!visible)
    {
      if (!"".equals(this.patternField.getText()))
      {
        this.patternField.setText("");
        
        refreshFilter();
      }
    }
  }
}
