/*
 * Panel for choosing how long deleted files are kept, as a count of days or of jobs. The editable
 * day combo offers preset counts but also accepts typed numbers, and getDays parses whatever its
 * editor holds. The unit combo's selected index also picks the invalid-number message that getDays
 * reports. setDays and setUnit select a matching preset; otherwise setDays falls back to typed
 * text and setUnit to the first unit.
 */
package com.ixdaria.backup;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

public class RetentionPanel extends JPanel {
	/**
	 * Preset counts; setDays selects one by index when the value matches.
	 */
	protected IntegerChoice dayOptions[] = { new IntegerChoice(1), new IntegerChoice(2), new IntegerChoice(3), new IntegerChoice(4), new IntegerChoice(5), new IntegerChoice(6),
		new IntegerChoice(7), new IntegerChoice(8), new IntegerChoice(9), new IntegerChoice(10), new IntegerChoice(14), new IntegerChoice(21), new IntegerChoice(28),
		new IntegerChoice(100), new IntegerChoice(365) };
	protected ScheduleTypeItem unitOptions[] = { new ScheduleTypeItem("DAYS", Messages.UI.getString("DAY_S")), new ScheduleTypeItem("JOBS", Messages.UI.getString("JOB_S")) };
	/**
	 * Parallel to unitOptions: index 0 is for days and index 1 for jobs. setInvalidMessages
	 * ignores null.
	 */
	protected String[] invalidMessages = { Messages.UI.getString("INVALID_DAY_NUMBER"), Messages.UI.getString("INVALID_JOB_NUMBER") };

	FlowLayout layout = new FlowLayout(FlowLayout.LEFT, 4, 0);

	HeightLabel keepDeletedLabel = new HeightLabel(Messages.UI.getString("KEEP_DELETED_FILES_FOR") + " :");

	DayComboBox dayCombo = new DayComboBox();
	GradientComboBox unitCombo = new GradientComboBox();

	public RetentionPanel() {
		init();
	}

	private final void init() {
		try {
			layoutComponents();
			loadModels();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final void layoutComponents() {
		setLayout(layout);
		// The negative side insets cancel the 4-pixel gap that FlowLayout leaves at each edge.
		setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
		setOpaque(false);
		// Editable, so counts outside the presets can be typed in.
		dayCombo.setEditable(true);

		add(keepDeletedLabel);
		add(dayCombo);
		add(unitCombo);
	}

	private final void loadModels() {
		dayCombo.setModel(new DefaultComboBoxModel(dayOptions));
		unitCombo.setModel(new DefaultComboBoxModel(unitOptions));
	}

	public final void setInvalidMessages(String[] set) {
		if(set != null) {
			invalidMessages = set;
		}
	}

	public final int getDays() {
		try {
			// Reads the editor's item, so text that has been typed but not yet committed as a
			// selection is still seen.
			Object obj = dayCombo.getEditor().getItem();

			if(obj instanceof IntegerChoice) {
				IntegerChoice day = (IntegerChoice) obj;
				return day.getValue();
			}
			else {
				// For example, " 45 " gives 45 and "0" gives 0. "abc" or "-3" throws, with the
				// DAYS message followed by - "abc" when DAYS is selected.
				String sVal = obj.toString().trim();

				int nVal = -1;

				try {
					nVal = Integer.parseInt(sVal);
				}
				catch(Exception e) {
					throw new Exception(buildInvalidMessage(sVal));
				}

				if(nVal < 0) {
					throw new Exception(buildInvalidMessage(sVal));
				}

				return nVal;
			}
		}
		catch(Throwable t) {
			// The checked Exception built above reaches the caller unchanged, even though getDays
			// declares no throws clause.
			throw sneakyThrow(t);
		}
	}

	private final String buildInvalidMessage(String nVal) {
		int nIdx = unitCombo.getSelectedIndex();

		// An index past the end of the array falls back to the generic INVALID_NUMBER text.
		if(invalidMessages == null || invalidMessages.length <= nIdx) {
			return Messages.UI.getString("INVALID_NUMBER");
		}
		else {
			return invalidMessages[nIdx] + " - \"" + nVal + "\"";
		}
	}

	public final void setDays(int days) {
		// For example, 14 selects preset index 10, while 30 matches no preset and is placed in the
		// editable combo as text.
		int nIdx = IntegerChoice.indexOfValue(dayOptions, days);

		if(nIdx == -1) {
			dayCombo.setSelectedItem(Integer.toString(days));
		}
		else {
			dayCombo.setSelectedIndex(nIdx);
		}
	}

	public final String getUnit() {
		Object obj = unitCombo.getSelectedItem();

		if(obj instanceof ScheduleTypeItem) {
			return ((ScheduleTypeItem) obj).getKey();
		}

		// When no ScheduleTypeItem is selected, the first unit's key is returned; "" is returned
		// only when there are no units.
		if(unitOptions != null && unitOptions.length > 0) {
			return unitOptions[0].getKey();
		}

		return "";
	}

	public final void setUnit(String unit) {
		int nIdx = ScheduleTypeItem.indexOfKey(unitOptions, unit);

		if(nIdx == -1) {
			// An unknown unit selects the first option.
			nIdx = 0;
		}

		unitCombo.setSelectedIndex(nIdx);
	}

	public final void setEnabled(boolean set) {
		super.setEnabled(set);

		// The children are disabled explicitly, because setEnabled on a container does not pass
		// down to them.
		keepDeletedLabel.setEnabled(set);
		dayCombo.setEnabled(set);;
		unitCombo.setEnabled(set);
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
