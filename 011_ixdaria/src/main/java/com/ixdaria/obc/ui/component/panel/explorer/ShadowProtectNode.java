package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.vmhost.BackupJobContext;
import com.ixdaria.vmhost.ResourceTypes;

import javax.swing.Icon;

/**
 * Backup object node that marks root and machine entries with their own icon. Root entries also
 * get a drive suffix in their text.
 */
public class ShadowProtectNode extends BackupObjectNode
{
	/**
	 * ShadowProtectNode
	 *
	 */
	public ShadowProtectNode( BackupFile obj )
	{
		super( obj );
		// Applied after the superclass constructor so the text it set can be extended.
		applyTypeIcon( obj );
	} /* End of ShadowProtectNode() */


	/**
	 * ShadowProtectNode
	 *
	 * @param obj
	 * @param session
	 * @param text
	 */
	public ShadowProtectNode( BackupFile obj, BackupJobContext session, String text )
	{
		super( obj, session, text );
		applyTypeIcon( obj );
	} /* End of ShadowProtectNode() */


	/**
	 * ShadowProtectNode
	 *
	 * @param obj
	 * @param session
	 * @param icon
	 * @param text
	 * @param folder
	 * @param enabled
	 * @param expandable
	 */
	public ShadowProtectNode( BackupFile obj, BackupJobContext session, Icon icon, String text, boolean folder,
								boolean enabled, boolean expandable )
	{
		super( obj, session, icon, text, folder, enabled, expandable );
		applyTypeIcon( obj );
	} /* End of ShadowProtectNode() */


	/**
	 * ShadowProtectNode
	 *
	 * @param obj
	 * @param session
	 * @param icon
	 * @param text
	 * @param folder
	 * @param enabled
	 * @param expandable
	 * @param visible
	 */
	public ShadowProtectNode( BackupFile obj, BackupJobContext session, Icon icon, String text, boolean folder,
							boolean enabled, boolean expandable, boolean visible )
	{
		super( obj, session, icon, text, folder, enabled, expandable, visible );
		applyTypeIcon( obj );
	} /* End of ShadowProtectNode() */


	/**
	 * applyTypeIcon()
	 *
	 * @param bfObj
	 */
	private void applyTypeIcon( BackupFile bfObj )
	{
		if( bfObj == null )
			return;

		String extType = bfObj.getExtType();
		if( extType != null )
		{
			if( ResourceTypes.ROOT_TYPE.equals( extType ) )
			{
				// Appends a drive suffix, so "C" becomes "C:\".
				text = new StringBuffer().append( text ).append( ":\\" ).toString();
				icon = IconFactory.ROOT_ICON;
			}
			else if( "SHADOW_PROTECT_NODE_MACHINE".equals( extType ) )
			{
				icon = IconFactory.COMPUTER_ICON;
			}
		}
	} /* End of applyTypeIcon() */


	/**
	 * createFileNode()
	 *
	 * @param bfObj
	 * @return a <code>FileObjectNode</code>
	 */
	protected FileObjectNode createFileNode( BackupFile bfObj )
	{
		// Returns null when the session is not a BackupJobContext. Otherwise the child's text is
		// this node's full path.
		if( !( session instanceof BackupJobContext ) )
			return null;

		String path = "";
		if( userObject instanceof BackupFile )
			path = ( (BackupFile)userObject ).getFullPath();

		return new ShadowProtectNode( bfObj, (BackupJobContext)session, path );
	} /* End of createFileNode() */
} /* End of ShadowProtectNode */
