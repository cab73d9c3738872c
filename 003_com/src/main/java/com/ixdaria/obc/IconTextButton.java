package com.ixdaria.obc;

import javax.swing.Icon;

/**
 * A panel whose content is an IconLabel2 built from the given text and icon.
 */
public class IconTextButton extends ContentPanel2
{

	/** gap */
	protected int rowGap = 10;

	protected int colGap = 10;

	/** constructor */
	public IconTextButton(String paramString, Icon paramIcon, int paramInt)
	{
		this.setContentComponent(new IconLabel2(this, paramString, paramIcon), paramInt);

		this.initComponents();
	}

	/** constructor */
	public IconTextButton(String paramString, Icon paramIcon)
	{
		// The third argument defaults to 0.
		this(paramString, paramIcon, 0);
	}

	/** constructor */
	public IconTextButton(String paramString)
	{
		// No icon.
		this(paramString, null);
	}

	/** initialize components */
	private void initComponents()
	{
	}

	/** set text of label */
	public final void setLabelText(String paramString)
	{
		// If the content is not an IconLabel2, the label is left unchanged but the panel still
		// repaints.
		if (super.content instanceof IconLabel2)
		{
			((IconLabel2) super.content).setText(paramString);
		}
		this.repaint();
	}

	/** set icon of label */
	public final void setLabelIcon(Icon paramIcon)
	{
		if (super.content instanceof IconLabel2)
		{
			((IconLabel2) super.content).setIcon(paramIcon);
		}
		this.repaint();
	}

}
