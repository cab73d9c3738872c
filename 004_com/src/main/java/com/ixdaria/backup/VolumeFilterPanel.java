/*
 * Switches the volume-filter controls between two modes. In "all-volume" mode the volume, pattern
 * and button controls are hidden and the exclude caption is shown. Any other mode shows them with
 * the include caption.
 */
package com.ixdaria.backup;

public class VolumeFilterPanel extends CheckOwner
{
	public final void setVolumeMode(String mode)
	{
		final boolean allVolumes = "all-volume".equals(mode);

		volumeCombo.setVisible(!allVolumes);
		filterField.setVisible(!allVolumes);

		volumeLabel.setVisible(!allVolumes);
        clearButton.setVisible(!allVolumes);
		browseButton.setVisible(!allVolumes);
		patternLabel.setVisible(!allVolumes);

		String strModeLabel = "";
		if (allVolumes)
		{
			strModeLabel = UIResources.UI.getString("EXCLUDE_NOT_MATCHED");
		}
		else
		{
			strModeLabel = UIResources.UI.getString("INCLUDE_MATCHED");
		}
		modeLabel.setText(strModeLabel);
	}

	/**
	 * A hidden filter field, as in all-volume mode, passes without running the parent's check.
	 */
	protected final boolean validateFilter()
	{
		if (filterField.isVisible())
		{
			return super.validateFilter();
		}
		else
		{
			return true;
		}
	}
}
