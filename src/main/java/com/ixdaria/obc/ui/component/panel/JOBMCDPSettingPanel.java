package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.encryptedio.FileFilter;
import com.ixdaria.obc.ui.UIResources;

import javax.swing.JTextField;

/**
 * The continuous data protection page: whether CDP is on, how many minutes apart it backs a
 * changed file up, and its filters, which can be added, changed and removed.
 */
public class JOBMCDPSettingPanel extends JOBMAttributeSettingPanel
{
	private final JTextField jIntervalTextField;

	public JOBMCDPSettingPanel()
	{
		super();
		addFlag("CDP", "ENABLE_CONTINUOUS_DATA_PROTECTION");
		jIntervalTextField = addText("CDP_INTERVAL", "CDP_TIME_MARK_INTERVAL");
		addList("CDP_FILTER", "CDP_FILTER", true);
	}

	public static JOBMSettingPanel create()
	{
		return new JOBMCDPSettingPanel();
	}

	/**
	 * The filter of that name among those of the page whose filter dialog is open; null when none.
	 */
	public static FileFilter findFilter(String name)
	{
		return findOpenFilter(name);
	}

	public void save() throws Exception
	{
		String interval = jIntervalTextField.getText().trim();
		if (backupSet != null && interval.length() > 0 && !interval.matches("[0-9]+"))
			throw new Exception(UIResources.resources.getMessage("CDP_TIME_MARK_INTERVAL") + ": " + interval);
		super.save();
	}
}
