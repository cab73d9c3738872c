package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.vmhost.BackupPathCollector;

/**
 * Decides remote and library status from the full path string, not from the BackupFile itself.
 * Both return false without a session or BackupFile.
 */
public class PathAccessChildNode extends RootMarkingNode
{
	/**
	 * PathAccessChildNode
	 *
	 * @param obj
	 * @param session
	 * @param text
	 */
	public PathAccessChildNode( BackupFile obj, BackupPathCollector session, String text )
	{
		super( obj, session, text );
	} /* End of PathAccessChildNode() */


	/**
	 * isRemote()
	 *
	 * @return a <code>boolean</code>
	 */
	protected boolean isRemote()
	{
		BackupFile bfObj = getBackupItem();
		return session == null || bfObj == null ?
			   false : session.isRemotePath( bfObj.getFullPath() );
	} /* End of isRemote() */


	/**
	 * isLibrary()
	 *
	 * @return a <code>boolean</code>
	 */
	protected boolean isLibrary()
	{
		BackupFile bfObj = getBackupItem();
		return session == null || bfObj == null ?
			false : session.isLibraryPath( bfObj.getFullPath() );
	} /* End of isLibrary() */
} /* End of PathAccessChildNode */
