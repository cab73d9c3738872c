package com.ixdaria.obc;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * The drop-down list of a StyledComboBox: framed in the combo's border color, with the styled
 * scroll bar.
 */
class StyledComboPopup extends BasicComboPopup
{
	StyledComboPopup(StyledComboBoxUI owner, JComboBox comboBox)
	{
		super(comboBox);
		setBorder(new LineBorder(owner.borderColor, 1));
	}

	protected JScrollPane createScroller()
	{
		JScrollPane scroller = super.createScroller();
		scroller.setVerticalScrollBar(new StyledScrollBar(StyledScrollBar.VERTICAL));
		return scroller;
	}
}
