package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ScheduleDayPanelTest
{
	/** The panel's texts come from the screens' bundle, not as their keys. */
	@Test
	void textsComeFromTheBundle()
	{
		ScheduleDayPanel panel = new ScheduleDayPanel();
		assertEquals("Monthly day :", panel.monthlyDayLabel.getText());
		assertEquals("Delete backup set \"Daily\"?", UIRes.res.getMessage("CONFIRM_BSET_DEL_MSG", "Daily"));
	}
}
