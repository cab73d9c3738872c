/*
 * Clickable panel whose content is an IconLabel2 showing text and an optional icon; the shorter
 * constructors default the icon to null and the gap to 0.
 */
package com.ixdaria.obc;

import javax.swing.Icon;

public class IconTextButton extends ContentPanel2
{

	/** gap */
	protected int rowGap = 10;

	protected int colGap = 10;

	/** constructor */
	public IconTextButton(String text, Icon icon, int gap)
	{
		this.setContentComponent(new IconLabel2(this, text, icon), gap);

		this.initComponents();
	}

	/** constructor */
	public IconTextButton(String text, Icon icon)
	{
		this(text, icon, 0);
	}

	/** constructor */
	public IconTextButton(String text)
	{
		this(text, null);
	}

	/** initialize components */
	private void initComponents()
	{
	}

	/** set text of label */
	public final void setLabelText(String text)
	{
		// The label changes only while the content is an IconLabel2, but the panel repaints either
		// way.
		if (super.content instanceof IconLabel2)
		{
			((IconLabel2) super.content).setText(text);
		}
		this.repaint();
	}

	/** set icon of label */
	public final void setLabelIcon(Icon icon)
	{
		if (super.content instanceof IconLabel2)
		{
			((IconLabel2) super.content).setIcon(icon);
		}
		this.repaint();
	}

}
