/*
 * Swing panel for editing a backup set's offline-backup schedule: an enable checkbox above an
 * indented group with interval days and hour, email notification days and an alert checkbox.
 * load(BackupSet) stores the set and copies its values, or defaults when the set is null, into
 * five staging fields and then into the controls. save() goes the other way: readFromControls
 * refreshes the fields from the controls, then each save step writes one field to the set. The
 * alert flag goes to a configuration file, keyed by session. With no set loaded, save only
 * refreshes the fields.
 */
package com.ixdaria.backup;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import com.ixdaria.obc.LnfCheckBox;

public class BackupSchedulePanel
	extends JPanel
{
	/**
	 * Staging fields shared by the load and save steps: each load step fills one from the set and
	 * each save step writes one back, so they hold whatever the last load or readFromControls
	 * produced.
	 */
	protected boolean enabled = false;
	protected int intervalDays = 1;
	protected int hour = 0;
	protected int notificationDays = 7;
	protected boolean showAlert = false;
	protected IntegerChoice[] intervalOptions;
	protected IntegerChoice[] hourOptions;
	protected IntegerChoice[] notificationOptions;
	protected BackupSet backupSet;
	BorderLayout mainLayout;
	LnfCheckBox offlineCheckBox;
	JPanel notificationPanel;
	BorderLayout notificationLayout;
	JPanel intervalPanel;
	FlowLayout intervalLayout;
	DayComboBox intervalCombo;
	HeightLabel intervalLabel;
	HeightLabel intervalUnitLabel;
	GradientComboBox hourCombo;
	HeightLabel hourLabel;
	JPanel emailPanel;
	FlowLayout emailLayout;
	HeightLabel emailLabel;
	DayComboBox emailCombo;
	HeightLabel emailUnitLabel;
	LnfCheckBox alertCheckBox;
	
	public BackupSchedulePanel()
	{
		intervalOptions = IntegerChoice.createRange(0, 7, false);
		hourOptions = IntegerChoice.createRange(0, 23, false);
		notificationOptions = IntegerChoice.createRange(1, 30, false);
		backupSet = null;
		mainLayout = new BorderLayout(0, 2);
		offlineCheckBox = new LnfCheckBox(UIResources.UI.getMessage("ENABLE_OFFLINE_BACKUP"));
		notificationPanel = new JPanel();
		notificationLayout = new BorderLayout(0, 2);
		intervalPanel = new JPanel();
		// Alignment 0 is FlowLayout.LEFT, with a 4-pixel gap between components and no vertical
		// gap.
		intervalLayout = new FlowLayout(0, 4, 0);
		intervalCombo = new DayComboBox();
		intervalLabel = new HeightLabel(new StringBuffer().append(UIResources.UI.getMessage("BACKUP_INTERVAL")).append(" :").toString());
		intervalUnitLabel = new HeightLabel(UIResources.UI.getMessage("DAY_S"));
		hourCombo = new GradientComboBox();
		hourLabel = new HeightLabel(UIResources.UI.getMessage("HOUR_S"));
		emailPanel = new JPanel();
		emailLayout = new FlowLayout(0, 4, 0);
		emailLabel = new HeightLabel(new StringBuffer().append(UIResources.UI.getMessage("EMAIL_NOTIFICATION")).append(" :").toString());
		emailCombo = new DayComboBox();
		emailUnitLabel = new HeightLabel(UIResources.UI.getMessage("DAY_S"));
		alertCheckBox = new LnfCheckBox(UIResources.UI.getMessage("SHOW_BACKUP_ALERT"));
		// Setup failures are only printed, so the constructor still returns a panel, possibly
		// without its models or listener.
		try
		{
			initLayout();
			initModels();
			initListeners();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private final void initLayout()
	{
		setLayout(mainLayout);
		notificationPanel.setLayout(notificationLayout);
		setOpaque(false);
		// The 17-pixel left inset indents the schedule group below the enable checkbox, which sits
		// in North.
		notificationPanel.setBorder(BorderFactory.createEmptyBorder(0, 17, 0, 0));
		notificationPanel.setOpaque(false);
		intervalPanel.setLayout(intervalLayout);
		intervalLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
		// FlowLayout also puts its 4-pixel gap before the first and after the last component; the
		// -4 side insets cancel it so the row sits flush with the group edge.
		intervalPanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
		intervalPanel.setOpaque(false);
		emailPanel.setLayout(emailLayout);
		emailPanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
		emailPanel.setOpaque(false);
		emailLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
		// Editable so a day count not among the options can be typed; the getters read the editor
		// item, so typed text counts.
		intervalCombo.setEditable(true);
		emailCombo.setEditable(true);
		// Only the starting state; loadOfflineEnabled replaces it from the backup set.
		offlineCheckBox.setSelected(true);
		notificationPanel.add(emailPanel, "Center");
		emailPanel.add(emailLabel);
		emailPanel.add(emailCombo);
		emailPanel.add(emailUnitLabel);
		notificationPanel.add(alertCheckBox, "South");
		notificationPanel.add(intervalPanel, "North");
		intervalPanel.add(intervalLabel);
		intervalPanel.add(intervalCombo);
		intervalPanel.add(intervalUnitLabel);
		intervalPanel.add(hourCombo);
		intervalPanel.add(hourLabel);
		add(notificationPanel, "Center");
		add(offlineCheckBox, "North");
	}

	private final void initModels()
	{
		if (intervalOptions != null)
		{
			intervalCombo.setModel(new DefaultComboBoxModel(intervalOptions));
		}
		if (hourOptions != null)
		{
			hourCombo.setModel(new DefaultComboBoxModel(hourOptions));
		}
		if (notificationOptions != null)
		{
			emailCombo.setModel(new DefaultComboBoxModel(notificationOptions));
		}
	}

	private final void initListeners()
	{
		offlineCheckBox.addItemListener(new OfflineBackupItemListener(this));
	}

	/**
	 * Leaves offlineCheckBox itself enabled, so the enable checkbox stays usable while the group
	 * below is greyed out.
	 */
	private final void setControlsEnabled(boolean enable)
	{
		intervalCombo.setEnabled(enable);
		intervalLabel.setEnabled(enable);
		intervalUnitLabel.setEnabled(enable);
		hourCombo.setEnabled(enable);
		hourLabel.setEnabled(enable);
		
		emailLabel.setEnabled(enable);
		emailCombo.setEnabled(enable);
		emailUnitLabel.setEnabled(enable);
		alertCheckBox.setEnabled(enable);
	}

	protected final boolean isOfflineEnabled()
	{
		return offlineCheckBox.isSelected();
	}

	protected final void saveOfflineEnabled()
	{
		if (backupSet != null)
		{
			backupSet.setOfflineBackupEnabled(enabled);
		}
	}

	protected final void loadOfflineEnabled()
	{
		enabled = false;
		if (backupSet != null)
		{
			enabled = backupSet.isOfflineBackupEnabled();
		}
		offlineCheckBox.setSelected(enabled);
	}

	/**
	 * An IntegerChoice editor item gives its value; any other item is trimmed and parsed, e.g. "
	 * 10 " gives 10, while "abc" or "-2" raise an Exception carrying the localized message and the
	 * quoted text. Zero passes. The checked exception leaves undeclared through sneakyThrow.
	 */
	protected final int getIntervalDays()
	{
		try
		{
			Object item = intervalCombo.getEditor().getItem();
			if ((item instanceof IntegerChoice))
			{
				IntegerChoice choice = (IntegerChoice)item;
				return choice.getValue();
			}
			int i = 1;
			String str = item.toString().trim();
			try
			{
				i = Integer.parseInt(str);
			}
			catch (Exception e)
			{
				throw new Exception(new StringBuffer().append(UIResources.UI.getMessage("INVALID_DAY_NUMBER_BACKUP_INTERVAL")).append(" - \"").append(str).append("\"").toString());
			}
			if (i < 0)
			{
				throw new Exception(new StringBuffer().append(UIResources.UI.getMessage("INVALID_DAY_NUMBER_BACKUP_INTERVAL")).append(" - \"").append(str).append("\"").toString());
			}
			return i;
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	protected final void saveIntervalDays()
	{
		if (backupSet != null)
		{
			backupSet.setOfflineBackupInterval(intervalDays);
		}
	}

	protected final void loadIntervalDays()
	{
		intervalDays = 1;
		if (backupSet != null)
		{
			intervalDays = backupSet.getOfflineBackupInterval();
		}
		// A stored value found among the options selects that entry; otherwise its digits go into
		// the editable combo, e.g. 10 shows as the text "10", which getIntervalDays parses back.
		int i = IntegerChoice.indexOfValue(intervalOptions, intervalDays);
		if (i != -1)
		{
			intervalCombo.setSelectedIndex(i);
			return;
		}
		intervalCombo.setSelectedItem(Integer.toString(intervalDays));
	}

	protected final int getHour()
	{
		// The hour combo is not made editable, so only listed IntegerChoice entries are expected;
		// anything else reads as hour 0.
		Object selectedItem = hourCombo.getSelectedItem();
		if ((selectedItem instanceof IntegerChoice))
		{
			IntegerChoice choice = (IntegerChoice)selectedItem;
			return choice.getValue();
		}
		return 0;
	}

	protected final void saveHour()
	{
		if (backupSet != null)
		{
			backupSet.setOfflineBackupHour(hour);
		}
	}

	protected final void loadHour()
	{
		hour = 0;
		if (backupSet != null)
		{
			hour = backupSet.getOfflineBackupHour();
		}
		int i = IntegerChoice.indexOfValue(hourOptions, hour);
		if (i != -1)
		{
			hourCombo.setSelectedIndex(i);
			return;
		}
		// An hour with no matching option falls back to the option for 0, and if none exists the
		// selection is left as it was; the hour field keeps the stored value until
		// readFromControls.
		i = IntegerChoice.indexOfValue(hourOptions, 0);
		if (i != -1)
		{
			hourCombo.setSelectedIndex(i);
		}
	}

	/**
	 * Same parsing as getIntervalDays, but on the email combo, and failures report the same
	 * interval message key.
	 */
	protected final int getNotificationDays()
	{
		try
		{
			Object item = emailCombo.getEditor().getItem();
			if ((item instanceof IntegerChoice))
			{
				IntegerChoice choice = (IntegerChoice)item;
				return choice.getValue();
			}
			int i = 7;
			String str = item.toString().trim();
			try
			{
				i = Integer.parseInt(str);
			}
			catch (Exception e)
			{
				throw new Exception(new StringBuffer().append(UIResources.UI.getMessage("INVALID_DAY_NUMBER_BACKUP_INTERVAL")).append(" - \"").append(str).append("\"").toString());
			}
			if (i < 0)
			{
				throw new Exception(new StringBuffer().append(UIResources.UI.getMessage("INVALID_DAY_NUMBER_BACKUP_INTERVAL")).append(" - \"").append(str).append("\"").toString());
			}
			return i;
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	protected final void saveNotificationDays()
	{
		if (backupSet != null)
		{
			backupSet.setOfflineNotificationDays(notificationDays);
		}
	}

	protected final void loadNotificationDays()
	{
		notificationDays = 7;
		if (backupSet != null)
		{
			notificationDays = backupSet.getOfflineNotificationDays();
		}
		int i = IntegerChoice.indexOfValue(notificationOptions, notificationDays);
		if (i != -1)
		{
			emailCombo.setSelectedIndex(i);
			return;
		}
		emailCombo.setSelectedItem(Integer.toString(notificationDays));
	}

	protected final boolean isAlertShown()
	{
		return alertCheckBox.isSelected();
	}

	protected final void saveAlert()
	{
		// Skipped when the alert checkbox is hidden or no set is loaded, so the configuration file
		// is then untouched.
		if ((!alertCheckBox.isVisible()) || (backupSet == null))
			return;

		ConfigurationFile configFile = SessionAccessor.currentContext();
		if (configFile == null)
		{
			return;
		}
		// The flag is stored under the set's session id and the file is saved at once; a save
		// failure is rethrown unchecked.
		configFile.setOfflineAlertEnabled(backupSet.getSessionId(), showAlert);
		try
		{
			configFile.save();
		}
		catch (Exception e)
		{
			throw sneakyThrow(e);
		}
	}

	protected final void loadAlert()
	{
		// A hidden checkbox leaves both showAlert and its selection as they were.
		if (!alertCheckBox.isVisible())
			return;

		showAlert = false;
		// Reads through ClientContext's config store, while saveAlert writes through
		// SessionAccessor.currentContext; a missing set, config or store loads false.
		ObcConfig config = ClientContext.getCurrent();
		if ((backupSet != null) && (config != null))
		{
			ConfigurationFile configFile = config.getConfigStore();
			if (configFile != null)
			{
				showAlert = configFile.isOfflineAlertEnabled(backupSet.getSessionId());
			}
		}
		alertCheckBox.setSelected(showAlert);
	}

	public final void readFromControls()
	{
		// Fields are filled in this order, so if a day count fails to parse, enabled and any
		// earlier fields are already updated and the rest keep their old values.
		enabled = isOfflineEnabled();
		intervalDays = getIntervalDays();
		hour = getHour();
		notificationDays = getNotificationDays();
		showAlert = isAlertShown();
	}

	public final void save()
	{
		// Must come first, since every save step writes from the fields; a parse failure here
		// stops save before anything reaches the set.
		readFromControls();
		saveOfflineEnabled();
		saveIntervalDays();
		saveHour();
		saveNotificationDays();
		saveAlert();
	}

	public final void load(BackupSet backupSet)
	{
		// Assigned before the load steps because each reads it; with null they load disabled, 1
		// day, hour 0 and 7 days.
		this.backupSet = backupSet;
		loadOfflineEnabled();
		loadIntervalDays();
		loadHour();
		loadNotificationDays();
		loadAlert();
	}

	/**
	 * Gives package code static access to the private setControlsEnabled.
	 */
	static final void setPanelEnabled(BackupSchedulePanel panel, boolean enable)
	{
		panel.setControlsEnabled(enable);
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the throwable propagates unchanged; the method
		// never returns, and its RuntimeException return type only lets callers write throw
		// sneakyThrow(...).
		throw (T) thrown;
	}
}
