/*
 * Same flag-gated mouse handling as MAction but for JHoverLabel; on release only the click action
 * can fire, since this class never checks REL.
 */
package com.ixdaria.obc.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseAct extends MouseAdapter
{
	private JHoverLabel label;

	private boolean hasFlag(int flag)
	{
		if ((this.label.type & flag) > 0) {
			return true;
		}

		return false;
	}


	public MouseAct(JHoverLabel lab)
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
		// Tied to release rather than mouseClicked, so JClinck fires even when the pointer moved
		// between press and release.
		if (hasFlag(MouseActionFlags.CLK)) this.label.JClinck();
	}
}
