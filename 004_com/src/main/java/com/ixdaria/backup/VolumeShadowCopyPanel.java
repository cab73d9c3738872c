/*
 * Specializes VolumeShadowBasePanel for the volume shadow copy setting: it sets the check box
 * label and a visible note, writes the check box state to settings in applySetting, and reads it
 * back in refreshCheckBox.
 */
package com.ixdaria.backup;

public class VolumeShadowCopyPanel extends VolumeShadowBasePanel {
	
	public VolumeShadowCopyPanel() {
		try {
			initComponents();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private final void initComponents() {
		enableCheckBox.setText(Messages.UI.getMessage("ENABLE_VOLUME_SHADOW_COPY"));
		noteLabel.setVisible(true);
		noteLabel.setText("* " + Messages.UI.getMessage("VOLUME_SHADOW_COPY_SUPPORTED_OS"));
	}
	
  protected final void applySetting()
  {
    this.settings.setVolumeShadowCopyEnabled(isCheckBoxSelected());
  }

  protected final void refreshCheckBox()
  {
    boolean enabled = false;
    // When there is no settings object, the box is shown cleared.
    if (this.settings != null)
      enabled = this.settings.isVolumeShadowCopyEnabled();
    this.enableCheckBox.setSelected(enabled);
  }
}
