package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet;

import javax.swing.Icon;

/**
 * Node with no lazy loading: loadChildren does nothing and createChild returns null. Children must
 * be added directly.
 */
public class SystemStateNode extends ExplorerNode2
{
	private final JSystemStateTreeExplorer explorer;

	/**
	 * SystemStateNode
	 *
	 */
	public SystemStateNode( final JSystemStateTreeExplorer explorer )
	{
		super();
		this.explorer = explorer;
	} /* End of SystemStateNode() */


	/**
	 * SystemStateNode
	 *
	 */
	public SystemStateNode( final JSystemStateTreeExplorer explorer, Object uObject, BackupSet jbSet,
					  Icon icon, String text, boolean folder, boolean enabled, boolean expandable, boolean visible )
	{
		super( uObject, jbSet, icon, text, folder, enabled, expandable, visible );
		this.explorer = explorer;
	} /* End of SystemStateNode() */


	/**
	 * loadChildren()
	 *
	 */
	protected void loadChildren()
	{
	} /* End of loadChildren() */


	/**
	 * createChild()
	 *
	 * @param uObject
	 * @param enabled
	 * @return an <code>ExplorerNode2</code>
	 */
	protected ExplorerNode2 createChild( Object uObject, boolean enabled )
	{
		return null;
	} /* End of createChild() */
} /* End of SystemStateNode */
