package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.encryptedio.BackupFileSystem2;
import com.ixdaria.encryptedio.BfsCopyException;
import com.ixdaria.encryptedio.BfsDeleteException;
import com.ixdaria.encryptedio.ChecksumInputStream;
import com.ixdaria.encryptedio.ConfigException;
import com.ixdaria.encryptedio.FileEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class VirtualMachineFile extends BackupFileSystem2 {

	public VirtualMachineFile(String root, String backupSetName, String backupSetId, String dstPath, EventHandler event)
			throws BfsCopyException, ConfigException {
		super(root, backupSetName, backupSetId, false, null, dstPath, event);
	}



	/**
	 * Wraps the entry's stream in a checksum stream. If that throws an IOException, the raw stream
	 * is closed before rethrowing.
	 */
	public final InputStream getInputStream(FileEntry fi) throws IOException {
		InputStream in = null;
		try {
			in = fi.getInputStream();
			return new ChecksumInputStream(in);
		} catch (IOException th) {
			if (in != null) {
				in.close();
			}
			throw th;
		}
	}



	/**
	 * Parses the VM details, given as "key=value" pairs separated by '|', into a map.
	 * @throws ConfigException if a pair has no key or no value
	 */
	public static Map deleteJobDir(String szVMDetail ) throws ConfigException
	{
		try
		{
			Map rtMap = new LinkedHashMap( 10 );

			// Empty pairs such as "||" are skipped. Empty input gives an empty map.
			StringTokenizer stTok = new StringTokenizer( szVMDetail, "|" );
			while( stTok.hasMoreTokens() )
			{
				String fData = stTok.nextToken();
				// For example, "vmName=A|uuid=B" gives {vmName=A, uuid=B}, and "a=b=c" keeps b=c.
				// Both "k=" and "=v" throw.
				StringTokenizer stFData = new StringTokenizer( fData, "=" );
				if( stFData.hasMoreTokens() )
				{
					String key = stFData.nextToken();
					if( stFData.hasMoreTokens() )
					{
						// Insertion order is kept, and a repeated key keeps its last value.
						rtMap.put( key, stFData.nextToken( "" ).replaceFirst( "^=+", "" ) );
					}
					else
					{
						throw new ConfigException( "Broken meta of VM (" + szVMDetail + ")" );
					}
				}
				else
				{
					throw new ConfigException( "Broken meta of VM (" + szVMDetail + ")" );
				}
			}

			return rtMap;
		}
		catch( Exception e )
		{
			throw e;
		}
	}

	/**
	 * Writes a file's data, read from the counter, into the local copy under the given job.
	 */
	public void upload(String runInJob, String path, FileEntry entry, com.ixdaria.encryptedio.ByteCounter data, String parentPath,
		String fileType, String message, com.ixdaria.afc.event.StatusInfo status) throws IOException
	{
		writeBackupFile(runInJob, path, entry, data, parentPath, fileType, fileType, null);
	}

	/**
	 * A file's checksum is written anew: its delta count starts again.
	 */
	public void completeFile(String runInJob, String path) throws IOException
	{
		resetDeltaCount(runInJob, path);
	}

	/**
	 * The index of the local copy must be built from its folders when it holds no entry yet.
	 */
	public boolean isRebuildRequired() throws BfsCopyException, BfsDeleteException
	{
		return isIndexBdbEmpty();
	}

	/**
	 * The index can be listed: it holds entries, so it need not be rebuilt first.
	 */
	public boolean isReady() throws BfsCopyException, BfsDeleteException
	{
		return !isRebuildRequired();
	}

	/**
	 * A later version of the entry's file was backed up: the latest version at "Current" is from
	 * another backup job.
	 */
	public boolean hasNewerVersion(FileEntry entry)
	{
		FileEntry latest = findLatestBackupFile("Current", entry.getFullPath(), entry.getType());
		return latest != null && !latest.getBackupJob().equals(entry.getBackupJob());
	}

	/**
	 * The entries the walk of the folders put in the index are committed.
	 */
	public void completeRebuild() throws BfsCopyException, BfsDeleteException
	{
		commit();
	}

	/**
	 * The named index file ("index" for index.bdb) of the local copy.
	 */
	public InputStream openInputStream(String name, boolean compressed)
	{
		return getInputStream(name, compressed);
	}
}
