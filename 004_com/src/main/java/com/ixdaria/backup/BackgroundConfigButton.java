/*
 * An icon button whose click only asks its BackgroundConfig owner to show its configuration.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class BackgroundConfigButton extends AbstractIconButton
{  
	private final BackgroundConfig owner;
	
	BackgroundConfigButton(BackgroundConfig owner, Icon icon, String label)
	{
		super(icon, label);
		
		this.owner = owner;
	}
	
	public final void onClick(MouseEvent evt)
	{
		owner.showConfig();
	}
}
