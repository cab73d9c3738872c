package com.ixdaria.obc.ui.component.panel.editor;

import com.ixdaria.obc.ui.component.panel.JOBMScheduleSettingPanel;

/**
 * The schedule page of the new backup set wizard outside OBM: the set's schedules, as the OBM
 * schedule page shows them.
 */
public class JACBScheduleEditor extends JOBMScheduleSettingPanel
{
	public JACBScheduleEditor()
	{
		super(null);
	}
}
