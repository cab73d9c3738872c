/*
 * Mouse listener that drives a JImgLabel's visual states, calling each state method only when the
 * label's type bitmask contains the matching MouseActionFlags bit.
 */
package com.ixdaria.obc.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MAction extends MouseAdapter
{
	private JImgLabel label;

	private boolean hasFlag(int flag)
	{
		// A bit counts as set when the masked value is positive; for example type 5 (1|4) enables
		// NOR and SEL only.
		if ((this.label.type & flag) > 0) {
			return true;
		}

		return false;
	}


	public MAction(JImgLabel lab)
	{
		this.label = lab;
	}


	public void mouseEntered(MouseEvent e)
	{
		if (hasFlag(MouseActionFlags.HOV)) this.label.setHov();
	}


	public void mouseExited(MouseEvent e)
	{
		if (hasFlag(MouseActionFlags.NOR)) this.label.setNor();
	}


	public void mousePressed(MouseEvent e)
	{
		if (hasFlag(MouseActionFlags.SEL)) this.label.setSel();
	}


	public void mouseClicked(MouseEvent evt) {}


	public void mouseReleased(MouseEvent e)
	{
		// With both REL and CLK set, the release state is applied before the click action runs.
		if (hasFlag(MouseActionFlags.REL)) this.label.setRel();
		if (hasFlag(MouseActionFlags.CLK)) this.label.JClinck();
	}
}
