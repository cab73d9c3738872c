package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet;

import javax.swing.Icon;

/**
 * Node with no lazy loading: loadChildren does nothing and createChild returns null.
 */
public class OracleExplorerNode extends ExplorerNode2
{
	private final JOracleTreeExplorer explorer;

	/**
	 * OracleExplorerNode
	 *
	 */
	public OracleExplorerNode( final JOracleTreeExplorer explorer, Object uObject, BackupSet set, Icon icon, String text, boolean enabled, boolean folder, boolean expandable )
	{
		super( uObject, set, icon, text, enabled, folder, expandable, false );
		this.explorer = explorer;
	} /* End of OracleExplorerNode() */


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
} /* End of OracleExplorerNode */
