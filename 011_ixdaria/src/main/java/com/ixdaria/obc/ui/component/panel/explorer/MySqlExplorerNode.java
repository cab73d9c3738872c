package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet;

import javax.swing.Icon;

/**
 * Node with no lazy loading: loadChildren does nothing and createChild returns null.
 */
public class MySqlExplorerNode extends ExplorerNode2
{
	private final JMySQLTreeExplorer explorer;

	/**
	 * MySqlExplorerNode
	 *
	 */
	public MySqlExplorerNode( final JMySQLTreeExplorer explorer, Object uObject, BackupSet set,
							Icon icon, String text, boolean folder, boolean enabled )
	{
		super( uObject, set, icon, text, folder, true, enabled, false );
		this.explorer = explorer;
	} /* End of MySqlExplorerNode() */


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
} /* End of MySqlExplorerNode */
