/*
 * Filter panel variant that hides the include-others and exclude-others controls in all-volume
 * mode, and skips the parent's validation while those controls are hidden.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.obc.ui.Messages;

public class JCDPFilterPanel extends JOBMFilterPanel
{
  public JCDPFilterPanel()
  {
    try
    {
      initComponents();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * For mode all-volume, the six bracket and others controls are hidden and the include radio
   * button shows the exclude-not-matched caption. Any other mode, null included, shows them with
   * the include-matched caption.
   */
  public void setFilterMode(String mode)
  {
    // the filter will not take effect on the all-volume filter mode
    boolean isEnabled = !"all-volume".equals(mode);
    jIncludeOBracketLabel.setVisible(isEnabled);
    jExcludeOthersCheckBox.setVisible(isEnabled);
    jIncludeCBracketLabel.setVisible(isEnabled);
    jExcludeOBracketLabel.setVisible(isEnabled);
    jIncludeOthersCheckBox.setVisible(isEnabled);
    jExcludeCBracketLabel.setVisible(isEnabled);
    
    String includeMatch = isEnabled ? Messages.messages.getMessage("INCLUDE_MATCHED") : Messages.messages.getMessage("EXCLUDE_NOT_MATCHED");
    jIncludeModeRadioButton.setCaption(includeMatch);
  }
  
  @Override
  protected boolean validateInput()
  {
    // The exclude-others check box's visibility stands for the mode last given to setFilterMode,
    // so while the controls are hidden, validation always passes.
    return jExcludeOthersCheckBox.isVisible() ? super.validateInput() : true;
  }
  
  private void initComponents()
  {
    
  }
}
