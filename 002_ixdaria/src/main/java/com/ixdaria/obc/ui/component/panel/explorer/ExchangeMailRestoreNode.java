/*
 * Restore-tree node for backed-up mail items. It turns a FileEntry into display text, date text,
 * size text and an icon, builds child nodes on demand, and pages child entries out of the backup
 * through RestoreListCmd. The display fields are filled only when the job's backup type string
 * equals the MAPI mail type. Each child takes the restorer from its parent, and its mailType comes
 * from resolveItemType using the parent's code, so how a date is formatted depends on where the
 * item sits in the hierarchy.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.SizeFormatter;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.BackupSetEntry2;
import com.ixdaria.encryptedio.DecryptOptions;
import com.ixdaria.encryptedio.EntryDates;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.encryptedio.RestoreListCmd;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.UploadBase;
import com.ixdaria.obc.ui.FontDefaults;

import java.util.Date;
import java.util.List;

import javax.swing.Icon;

public class ExchangeMailRestoreNode extends BackupItemNode
{
	// Exchange mail item type, decides which date of a mail item is shown
	protected byte mailType = 0;

	private final JMSExchangeMailTreeRestorer r;

	/**
	 * A bare node with no entry; createChild uses it for any user object that is not a FileEntry.
	 */
	public ExchangeMailRestoreNode( JMSExchangeMailTreeRestorer restorer )
	{
		r = restorer;
	}

	public ExchangeMailRestoreNode( JMSExchangeMailTreeRestorer restorer, FileEntry f, RestoreFileSet rfs, String prefix )
	{
		super( f, rfs, prefix );

		r = restorer;

		BackupSetEntry2 bse = rfs.getJobInfo();
		if ( bse != null && "Microsoft Exchange Mail (MAPI)".equals( bse.getBackupType() ) )
		{
			text = resolveDisplayName( f );
			// This runs while mailType is still 0, so non-document files take the generic
			// EntryDates path. createChildNode computes dateText again once the code is set.
			dateText = getSentDateText( f );
			sizeText = getSizeText( f );

			icon = ( ExchangeIcons.getIconFor( !f.isFile(), f.getExtType(), f.getExMailSubject() ) );
		}

	}

	public ExchangeMailRestoreNode( JMSExchangeMailTreeRestorer restorer, FileEntry f, RestoreFileSet rfs, Icon icon,
			String prefix, boolean selected, boolean populate, boolean leafEnabled )
	{
		super( f, rfs, icon, prefix, selected, populate, leafEnabled );

		r = restorer;
	}

	protected String resolveDisplayName( FileEntry fileEntry )
	{
		if ( fileEntry == null ) return "";

		String result = "";

		// Files are labelled by mail subject, USER_TYPE folders by display name, and all other
		// folders by the last segment of their path.
		if ( fileEntry.isFile() )
		{
			result = fileEntry.getExMailSubject();
		}

		else
		{
			String type = fileEntry.getExtType();
			if ( type != null && "USER_TYPE".equals( type ) )
			{
				result = fileEntry.getDisplayName();
				// A blank or whitespace-only display name falls back to the last segment of the
				// path returned by MAPINodes.getDisplayPath.
				if ( result == null || "".equals( result.trim() ) )
					result = FileOps.getFileName( MAPINodes.getDisplayPath( fileEntry.getFullPath() ) );
			}
			else
			{
				// the path separator token must be converted back to a single \ before display

				result = FileOps.getFileName( fileEntry.getFullPath() );

				if ( result != null
						&& result.indexOf( JMSExchangeMailTreeRestorer.pathSeparator ) != -1 )
					result = StringUtil.replaceAll( result, JMSExchangeMailTreeRestorer.pathSeparator, "\\" );

			}
		}

		return result;
	}

	protected String getSentDateText( FileEntry fileEntry )
	{
		// Folders have no date text.
		if ( !fileEntry.isFile() ) return "";

		String type = fileEntry.getExtType();
		// Documents and contacts always use the fixed pattern with the restorer's locale, or "-"
		// when EntryDates yields no date. They never reach the mailType checks below.
		if ( type != null && ( type.startsWith( "IPM.Document" ) || type.startsWith( "IPM.Contact" ) ) )
		{
			Date date = EntryDates.getDate( fileEntry );
			if ( date != null )
				return DateFormatter.formatWithLocale( date, "EEE M/d/yyyy h:mm a", JMSExchangeMailTreeRestorer.locale );
			else return "-";
		}

		long tmMillis = 0;
		try
		{
			// Codes 52, 57 and 58 read the sent date and codes 53 and 55 the received date, both
			// held as millisecond strings. Any other code uses EntryDates with the application's
			// date-time pattern.
			if ( mailType == 52
					|| mailType == 57
					|| mailType == 58 )
			{
				tmMillis = Long.parseLong( fileEntry.getExMailSentDate() );
			}

			else if ( mailType == 53
					|| mailType == 55 )
			{
				tmMillis = Long.parseLong( fileEntry.getExMailRecievedDate() );
			}
			else
			{
				Date date = EntryDates.getDate( fileEntry );
				if ( date != null ) return DateFormatter.format( date, FontDefaults.getDateTimePattern() );
			}
		}
		catch ( Exception e )
		{}

		Date date = new Date( tmMillis );

		return DateFormatter.formatWithLocale( date, "EEE M/d/yyyy h:mm a", JMSExchangeMailTreeRestorer.locale );

	}

	protected String getSizeText( FileEntry fe )
	{
		// Folders show no size; files show their original size formatted by SizeFormatter.
		if ( !fe.isFile() ) return "";
		return SizeFormatter.format( fe.getActualOrgFileSize(), 0 );
	}

	/**
	 * factory for constructing new nodes for add
	 */
	protected ExplorerNode2 createChild( Object childUserObject, boolean populate )
	{
		if ( childUserObject instanceof FileEntry )
		{
			return createChildNode( (FileEntry) childUserObject );
		}
		else
		{
			return new ExchangeMailRestoreNode( r );
		}
	}

	protected BackupItemNode createChildNode( FileEntry fileEntry )
	{
		// The child's prefix is this node's full path, or empty when this node holds no FileEntry.
		String prefix = "";
		if ( userObject instanceof FileEntry )
		{
			prefix = ( (FileEntry) userObject ).getFullPath();
		}

		ExchangeMailRestoreNode node = new ExchangeMailRestoreNode( r, fileEntry, restoreFileSet, prefix );

		// The backup type is looked up again by job name here, separately from the job info the
		// constructor checks.
		BackupSet backupSet = UploadBase.getBackupSet( restoreFileSet.getJobName() );

		// the item to be checked may not be the same type as its upper hierarchy

		if ( backupSet != null && "Microsoft Exchange Mail (MAPI)".equals( backupSet.getBackupType() ) )
		{
			// The parent's mailType is passed along with the child's type string and folder flag.
			// dateText is then recomputed because the constructor formatted it with mailType 0.
			node.mailType = JMSExchangeMailTreeExplorer.resolveItemType( fileEntry.getExtType(), !fileEntry.isFile(), mailType );
			node.dateText = node.getSentDateText( fileEntry );
		}
		else
		{
			// Other backup types copy the parent's code unchanged.
			node.mailType = mailType;
		}
		return node;
	}

	protected int loadChildrenFromPath( RestoreFileSet fileSet, List target, String path, int startIndex, int maxCount,
			DecryptOptions decryptOption, String jid )
	{
		// A missing set, target or path lists nothing and returns 0.
		if ( fileSet == null || target == null || path == null ) return 0;

		try
		{
			// an empty backup job lists the given job id across "ALL" entries
			boolean isFromExplorer = fileSet.getBackupJob().equals( "" );

			return RestoreListCmd.listBackupFilesPage( AppContext.getContext(), target,
					path, fileSet.getJobName(), isFromExplorer ? jid : fileSet.getBackupJob(), startIndex, maxCount,
					"FILE", decryptOption, isFromExplorer ? "ALL" : "" );
		}
		catch ( Throwable t )
		{
			// Any Throwable is swallowed and reported as 0 entries, the same result as an empty
			// folder.
			return 0;
		}

	}

}
