/*
 * Counts handleMouse calls on a JHoverButton fed synthetic mouse events, expecting exactly one
 * after the button is disabled and re-enabled while the pointer is over it.
 */
package com.ixdaria.afc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

class JHoverButtonTest
{
	private static void mouse(JHoverButton button, int id)
	{
		// Point (5,5) lies inside the 80 by 20 size set below.
		button.dispatchEvent(new MouseEvent(button, id, 0L, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void aButtonEnabledUnderTheMouseTakesTheClick()
	{
		int[] clicks = new int[1];
		JHoverButton button = new JHoverButton()
		{
			public void handleMouse(MouseEvent e)
			{
				clicks[0]++;
			}
		};
		button.setSize(80, 20);
		mouse(button, MouseEvent.MOUSE_ENTERED);
		button.setEnabled(false);
		button.setEnabled(true);
		mouse(button, MouseEvent.MOUSE_PRESSED);
		mouse(button, MouseEvent.MOUSE_RELEASED);
		assertEquals(1, clicks[0]);
	}
}
