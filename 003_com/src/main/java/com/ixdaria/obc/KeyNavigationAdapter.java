/*
 * Key listener that passes key presses on to the owning dialog's onOk or onCancel; other keys are
 * ignored.
 */
package com.ixdaria.obc;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyNavigationAdapter extends KeyAdapter
	{
		KeyNavigationAdapter(BaseDialog2 abstractdialog)
		{
			owner = abstractdialog;
		}

		public final void keyPressed(KeyEvent keyevent)
		{
			int i = keyevent.getKeyCode();
			// Enter confirms, Escape cancels
			if (i == 10)
			{
				owner.onOk();
				return;
			}
			if (i == 27) owner.onCancel();
		}

		private final BaseDialog2 owner;
	}
