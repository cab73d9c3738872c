/*
 * Right-aligned row holding a language label and a combo box. The constructor lays it out, hides
 * it in server mode, colours the label from the current theme and registers a CancelListener on
 * the shared dialog listeners. refreshLabels re-reads the label text from the resources.
 */
package com.ixdaria.obc;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class LanguagePanel extends JPanel {
  /**
   * Alignment 2 is FlowLayout.RIGHT, with a 5-pixel horizontal gap and no vertical gap.
   */
  FlowLayout flowLayout = new FlowLayout(2, 5, 0);
  
  JIxdariaLabel languageLabel = new JIxdariaLabel((new StringBuffer()).append(UIRes.res.getMessage("LANGUAGE")).append(" :").toString());
  
  ItemComboBox languageField = new ItemComboBox();
  
  public LanguagePanel() {
    // An exception in any step is only printed, and the steps after it are left undone.
    try {
      layoutComponents();
      updateVisibility();
      updateColors();
      registerListeners();
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
  
  private final void layoutComponents() {
    setLayout(this.flowLayout);
    // Negative left and right insets pull the row outward by 5 pixels on each side.
    setBorder(BorderFactory.createEmptyBorder(0, -5, 0, -5));
    setOpaque(false);
    add(this.languageLabel);
    add(this.languageField);
  }
  
  private final void updateVisibility() {
    ModeInfo modeInfo = ContextHolder.getInstance().getMode();
    if (modeInfo != null && modeInfo.isServerMode())
      setVisible(false); 
  }
  
  private final void updateColors() {
    Theme theme = ThemeLoader.getLookAndFeel();
    if (theme != null)
      this.languageLabel.setForeground(theme.getDialogText()); 
  }
  
  private final void registerListeners() {
    DialogResources.listeners.addListener(new CancelListener(this));
  }
  
  protected final void refreshLabels() {
    this.languageLabel.setText((new StringBuffer()).append(UIRes.res.getMessage("LANGUAGE")).append(" :").toString());
  }
}
