/*
 * Oracle explorer tree node that keeps a reference to its JOracleTreeExplorer and hands the
 * target, backup set, icon, name and three flags to ExplorerNode2, adding false as the last
 * argument.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet;

import javax.swing.Icon;

public class OracleExplorerNode extends ExplorerNode2
{
	private final JOracleTreeExplorer jOracleExplorer;

	public OracleExplorerNode (
		JOracleTreeExplorer a,
		Object aTarget,
		BackupSet aJobed,
		Icon aIcon,
		String aName,
		boolean aChecked,
		boolean aLoaded,
		boolean aLeaf
		)
	{
		super(aTarget, aJobed, aIcon, aName, aChecked, aLoaded, aLeaf, false);

		jOracleExplorer 		= a;
 	}

	protected void populate()
	{
	}

	protected ExplorerNode2 createChild(Object aObj, boolean aLoaded)
	{
		return null;
	}
}
